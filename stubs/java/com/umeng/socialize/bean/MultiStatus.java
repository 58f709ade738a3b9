// Stand-in for the Umeng social SDK's MultiStatus (com.umeng.socialize.bean.MultiStatus), not the SDK: the
// outcome per platform of postShareMulti, shown by the app through toString().
package com.umeng.socialize.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class MultiStatus {
	private final Map<SHARE_MEDIA, Integer> codes = new LinkedHashMap<SHARE_MEDIA, Integer>();

	public void setPlatformCode(SHARE_MEDIA platform, int code) {
		codes.put(platform, code);
	}

	@Override
	public String toString() {
		return codes.toString();
	}
}

// Stand-in for the Umeng social SDK's SocializeEntity (com.umeng.socialize.bean.SocializeEntity), not the SDK:
// handed back in share callbacks; the app reads nothing from it.
package com.umeng.socialize.bean;

public class SocializeEntity {
	public final String descriptor;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}
}

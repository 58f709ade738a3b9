// Stand-in for the Umeng social SDK's listener types (com.umeng.socialize.controller.listener.SocializeListeners),
// not the SDK: the two share listeners the app implements.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {
	public interface SnsPostListener {
		void onStart();

		void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}

	public interface MulStatusListener {
		void onStart();

		void onComplete(MultiStatus snsStatus, int status, SocializeEntity entity);
	}
}

// Stand-in for the Umeng social SDK's UMSocialService (com.umeng.socialize.controller.UMSocialService), not the
// SDK: the share service is not rebuilt. A post takes the content and answers the listener at once, as when the
// platform's app is not on the phone: onStart, then onComplete with NOT_SHARED.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
	/** The code given to onComplete: nothing was shared, the platform's app is not installed. */
	public static final int NOT_SHARED = -1;

	private final SocializeEntity entity;
	private final SocializeConfig config = new SocializeConfig();
	private String shareContent;
	private UMImage shareImage;

	UMSocialService(String descriptor) {
		entity = new SocializeEntity(descriptor);
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareImage(UMImage image) {
		shareImage = image;
	}

	/**
	 * The context, shareContent and shareImage are never read here, so nothing is sent, whereas
	 * the SDK's service opens the platform with that text and image.
	 */
	public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		listener.onComplete(platform, NOT_SHARED, entity);
	}

	public void postShareMulti(Context context, SocializeListeners.MulStatusListener listener, SHARE_MEDIA... platforms) {
		listener.onStart();
		MultiStatus status = new MultiStatus();
		for (SHARE_MEDIA platform : platforms) {
			status.setPlatformCode(platform, NOT_SHARED);
		}
		listener.onComplete(status, NOT_SHARED, entity);
	}
}

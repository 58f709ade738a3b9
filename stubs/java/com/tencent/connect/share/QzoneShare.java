// Stand-in for the Tencent QQ SDK's Qzone share (com.tencent.connect.share.QzoneShare), not the SDK: sharing is not
// rebuilt. shareToQzone answers the listener at once with onError, as when QQ is not installed on the phone.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.QQToken;
import com.tencent.tauth.UiError;

public class QzoneShare {
	/** The errorCode given to onError: QQ is not installed. */
	public static final int ERROR_NOT_INSTALLED = -1;

	public QzoneShare(Context context, QQToken token) {
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", "Qzone share not sent: " + params.getString("title")));
	}
}

// Stand-in for the Tencent QQ SDK's result listener (com.tencent.tauth.IUiListener), not the SDK.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}

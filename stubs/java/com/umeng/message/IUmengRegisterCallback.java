// Stand-in for the Umeng push SDK's registration callback (com.umeng.message.IUmengRegisterCallback), not the SDK:
// PushAgent.enable calls it with the registration id.
package com.umeng.message;

public interface IUmengRegisterCallback {
	void onRegistered(String registrationId);
}

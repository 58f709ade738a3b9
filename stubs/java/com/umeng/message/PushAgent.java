// Stand-in for the Umeng push SDK's PushAgent (com.umeng.message.PushAgent), not the SDK: no push service is
// reached. enable() registers at once with an id generated on this install (see UmengRegistrar) and hands it
// to the callback.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static PushAgent instance;
	private final Context context;
	private boolean enabled;

	private PushAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent(context);
		}
		return instance;
	}

	public void enable(IUmengRegisterCallback callback) {
		enabled = true;
		String id = UmengRegistrar.register(context);
		if (callback != null) {
			callback.onRegistered(id);
		}
	}

	/**
	 * This stub does nothing here, while the Umeng SDK records the app start at this call.
	 */
	public void onAppStart() {
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isRegistered() {
		return UmengRegistrar.getRegistrationId(context).length() > 0;
	}

	public String getRegistrationId() {
		return UmengRegistrar.getRegistrationId(context);
	}
}

package com.solverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.solverix.server.Backend;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Base of the job tests: the replacement server, the app's prefs, and waiting for the app's worker threads. */
public abstract class Jobs {
	protected Backend server;
	protected SharedPreferences sp;

	@Before
	public void startServer() throws Exception {
		server = Backend.start();
		sp = RuntimeEnvironment.getApplication().getSharedPreferences("solverix", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds (the app's threads answer through Handlers). */
	protected static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The activity that the given one started last. */
	protected static String started(Activity a) {
		android.content.Intent it = shadowOf(a).getNextStartedActivity();
		return it == null ? null : it.getComponent().getClassName();
	}
}

/*
 * Prepares each test's shared host before it runs. It starts Backend, opens the app's "solverix"
 * preferences and adds an accelerometer to the shadow SensorManager. It also creates a StepService
 * whose binder is returned when the app binds that component. Subclasses can then log a user in by
 * writing preference keys directly, drive the app's screens, and use waitFor to pump the main
 * looper while background threads post their answers back. The fields are reset for every test, so
 * no state carries over between tests through them.
 */
package com.solverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.solverix.server.Backend;
import com.solverix.sports.service.StepService;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowSensor;

/**
 * Base of the job tests and the start, as the host: the replacement server, the phone's accelerometer, StepService
 * handed to the app's bindService (Robolectric binds nothing itself), the app's prefs, and waiting for the app's
 * worker threads.
 */
public abstract class Jobs {
	protected Backend server;
	protected SharedPreferences sp;
	protected StepService stepService;

	@Before
	public void startHost() throws Exception {
		server = Backend.start();
		Application app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("solverix", Context.MODE_PRIVATE);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// The service is only created, so its binder is live without any start command.
		stepService = Robolectric.buildService(StepService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StepService.class),
				stepService.onBind(null));
	}

	/** A new user on the server, logged in on the phone as UserLoginActivity leaves it. */
	protected Backend.User login(String name) throws Exception {
		// Phone numbers come from the server's user count. With 2 users already present, the next
		// login gets 13900000003: eleven digits beginning 13, which PhoneUtils.isMobile accepts.
		String phone = "139" + String.format("%08d", server.users.size() + 1);
		Backend.User u = server.user.addUser(name, phone, name + "@mail.example", "secret1");
		// The session ID comes from Backend.newSession, so the app's requests carry a session the
		// server recognises with no login round trip.
		sp.edit().putString("userId", String.valueOf(u.id)).putString("userName", u.name)
				.putString("userNumber", u.number).putString("loginName", phone).putString("password", "secret1")
				.putString("JSESSIONID", server.newSession(u)).commit();
		return u;
	}

	/** Runs the main looper until the condition holds (the app's threads answer through Handlers). */
	protected static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls up to 500 times with 20 ms sleeps, roughly ten seconds plus looper work, then
		// fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The media store's answer for a picked picture: one row whose DATA column is the path. */
	protected static BaseCursor pathCursor(String path) {
		// Every column name maps to index 0 and every getString returns the path, so any column
		// read yields it. moveToFirst always succeeds, and close does nothing.
		return new BaseCursor() {
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			public boolean moveToFirst() {
				return true;
			}

			public String getString(int column) {
				return path;
			}

			public void deactivate() {
			}

			public void close() {
			}
		};
	}

	/** The activity that the given one started last. */
	protected static String started(Activity a) {
		android.content.Intent it = shadowOf(a).getNextStartedActivity();
		// Returns null when nothing was started since the last call, because
		// getNextStartedActivity consumes the queued intent.
		return it == null ? null : it.getComponent().getClassName();
	}
}

/*
 * Exercises the launch and main screen against Backend under Robolectric. The tests cover two-step
 * device binding from a fresh phone, and binding learned from the server versus stored in prefs.
 * They check that step rows upload only after login and that synthetic accelerometer readings are
 * counted on screen and in the stepData table. They also cover the counter crossing midnight, the
 * StepService binding across the minute tick and the activity lifecycle, and where each tab and
 * menu item leads with and without a user.
 */
package com.solverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.solverix.db.DBManager;
import com.solverix.db.StepOperate;
import com.solverix.db.entity.StepData;
import com.solverix.device.activity.MainActivity;
import com.solverix.device.activity.RunActivity;
import com.solverix.server.Backend;
import com.solverix.sports.listener.RunEventListener;
import com.solverix.user.activity.UserLoginActivity;
import com.solverix.util.MobileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Launcher, two-step bind, main screen with its step counting, tabs and menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest extends Jobs {

	/**
	 * Midnight of today in local time, found by formatting the date and parsing it back; the tests
	 * both store and query step rows by this value.
	 */
	private static long today() throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.parse(sdf.format(new Date())).getTime();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void freshPhoneIsBoundInTwoSteps() throws Exception {
		// The bind form may appear only after the bind check answers from a background thread, so
		// the test waits for the button.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.findViewById(R.id.bind_device_btn) != null);
		// Pressing bind before any step count is entered should only show the prompt toast.
		main.findViewById(R.id.bind_device_btn).performClick();
		assertEquals(main.getString(R.string.please_input_steps), ShadowToast.getTextOfLatestToast());

		((TextView) main.findViewById(R.id.first_steps)).setText("100");
		// The first count, 100, is sent, and the success toast confirms the server took it. Only
		// then is the second count, 130, entered and bound.
		main.findViewById(R.id.fist_steps_btn).performClick();
		waitFor(() -> main.getString(R.string.send_success).equals(ShadowToast.getTextOfLatestToast()));
		((TextView) main.findViewById(R.id.second_steps)).setText("130");
		main.findViewById(R.id.bind_device_btn).performClick();
		waitFor(() -> sp.getString("deviceNumber", null) != null);
		assertEquals(RunActivity.class.getName(), started(main));
		// The UUID the app derives is used to find the server's device, so the stored number must
		// be the one bound to this phone.
		String uuid = MobileUtils.getUUID(main, main.getContentResolver());
		assertEquals(server.device.byUuid(uuid).number, sp.getString("deviceNumber", null));
	}

	@Test
	public void failedBindCheckShowsTheBindForm() throws Exception {
		// The original route is read out by reflection so the finally can restore it even if the
		// wait times out.
		Map<String, Backend.Route> routes = ReflectionHelpers.getField(server, "routes");
		Backend.Route isBind = routes.get("/device/isBind");
		// Every isBind call now answers code 1; the test passes if the bind form still appears.
		server.on("/device/isBind", false, req -> Backend.code("1"));
		try {
			Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor(() -> main.findViewById(R.id.bind_device_btn) != null);
		} finally {
			server.on("/device/isBind", false, isBind);
		}
	}

	@Test
	public void boundPhoneOpensMainScreen() throws Exception {
		// known to the server only: the bind check stores the number
		Activity main = Robolectric.buildActivity(MainActivity.class).get();
		// main was built without setup, so no lifecycle ran; it serves only as a Context for
		// getUUID.
		String uuid = MobileUtils.getUUID(main, main.getContentResolver());
		// Binding on the server directly leaves the phone's prefs empty, so the next launch has to
		// learn the number from the bind check.
		String number = server.device.bind(uuid, null, "0").getString("deviceNumber");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> number.equals(sp.getString("deviceNumber", null)));

		// stored on the phone: no question to the server
		Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(RunActivity.class.getName(), started(again));
	}

	@Test
	public void mainScreenShowsStepsUserAndUploadsThem() throws Exception {
		// One unsent row for today with 1234 steps, its hourly counts given as a comma list that
		// sums to the total.
		StepData row = new StepData();
		row.setRunDate(today());
		row.setTotalSteps(1234);
		row.setStepsHour("1000,234");
		row.setIsSend("0");
		StepOperate steps = new StepOperate(RuntimeEnvironment.getApplication());
		steps.addStep(row);
		// walked before logging in: nothing can be sent yet, so the row waits
		Robolectric.buildActivity(RunActivity.class).setup();
		assertEquals(1, steps.findNotSendStep().size());

		Backend.User u = login("walker");
		Activity run = Robolectric.buildActivity(RunActivity.class).setup().get();
		// The step count comes from the local row at once, while the user name and target need the
		// server's answer and are waited for.
		assertEquals("1234" + run.getString(R.string.step), text(run, R.id.current_steps_tv));
		waitFor(() -> u.name.equals(run.getActionBar().getTitle()));
		assertEquals(run.getString(R.string.target) + u.target, text(run, R.id.target_tv));
		// The upload is confirmed on both sides: the server's day total, and the local unsent list
		// becoming empty.
		waitFor(() -> server.sports.daySteps(u.id, row.getRunDate()) == 1234);
		waitFor(() -> steps.findNotSendStep().isEmpty());
	}

	@Test
	public void walkingCountsStepsOnScreenAndInDatabase() throws Exception {
		// 600 readings make 15 strides of 40 readings each. The test asks only for more than 10
		// stored steps, leaving room for how the detector counts.
		Activity run = Robolectric.buildActivity(RunActivity.class).setup().get();
		SensorManager sm = (SensorManager) run.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < 15 * 40; i++) {
			shadowOf(sm).sendSensorEventToListeners(reading(acc, i));
		}
		int stored = new StepOperate(run).findSteps(today(), null);
		assertTrue("steps " + stored, stored > 10);
		// The screen text must equal the database total, so the UI and storage agree after the
		// same readings.
		assertEquals(stored + run.getString(R.string.step), text(run, R.id.current_steps_tv));
	}

	/** Reading i of a walk: the acceleration swings 0.8 g around gravity, 40 readings a stride. */
	private static SensorEvent reading(Sensor acc, int i) {
		// Example: at i = 10 the sine is 1, so z is 9.8 * 1.8 = 17.64; at i = 30 it is 9.8 * 0.2 =
		// 1.96. The timestamp is just i.
		float z = (float) (9.8 * (1 + 0.8 * Math.sin(2 * Math.PI * i / 40)));
		return SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0, 0, z }).setTimestamp(i)
				.build();
	}

	@Test
	public void counterWithoutServiceTellsItsListenerAndCountsANewDayFromZero() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StepOperate steps = new StepOperate(app);
		StepData row = new StepData();
		row.setRunDate(today());
		row.setTotalSteps(500);
		row.setStepsHour("500");
		row.setIsSend("0");
		steps.addStep(row);
		// Built with null for its last two arguments, the counter runs without a service; the
		// listener keeps the latest total it reports.
		RunEventListener counter = new RunEventListener(app, null, null);
		int[] told = { 0 };
		counter.setStepListener((total, count) -> told[0] = total);
		// midnight: the day's row becomes yesterday's
		new DBManager(app).getDb().execSQL("update stepData set runDate = ?", new Object[] { today() - 86400000L });
		Sensor acc = ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < 15 * 40; i++) {
			counter.onSensorChanged(reading(acc, i));
		}
		// Since every row was moved to yesterday, today's stored total must be exactly what these
		// readings added, with the 500 left behind.
		int stored = steps.findSteps(today(), null);
		// Int_Steps_Count must match both the stored total and the last total told to the
		// listener, so a carried-over 500 would fail here.
		assertEquals(counter.Int_Steps_Count, stored);
		assertEquals(stored, told[0]);
	}

	@Test
	public void everyMinuteTheStepServiceIsBoundAgainWhenDown() throws Exception {
		Activity run = Robolectric.buildActivity(RunActivity.class).setup().get();
		// The count taken first lets the check expect exactly one more connection after the test
		// itself broadcasts the time tick.
		int bound = shadowOf(run.getApplication()).getBoundServiceConnections().size();
		run.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		waitFor(() -> shadowOf(run.getApplication()).getBoundServiceConnections().size() == bound + 1);
	}

	@Test
	public void resumesKeepOneBindingToTheStepServiceAndDestroyReleasesIt() throws Exception {
		ActivityController<RunActivity> c = Robolectric.buildActivity(RunActivity.class).setup();
		// Two pause and resume cycles must still leave one connection, so resumes may not stack
		// bindings.
		c.pause().resume().pause().resume();
		assertEquals(1, shadowOf(c.get().getApplication()).getBoundServiceConnections().size());
		// After destroy, no connection and no time-tick receiver may remain.
		c.pause().stop().destroy();
		assertTrue(shadowOf(c.get().getApplication()).getBoundServiceConnections().isEmpty());
		assertTrue(shadowOf(c.get().getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).isEmpty());
	}

	@Test
	public void tabsAndMenuOpenScreensOrLogin() throws Exception {
		// With no user, the first two tabs lead to login, while the report tab opens the report
		// screen anyway.
		int[] tabs = { R.id.event_bottom_tab_ll, R.id.group_bottom_tab_ll, R.id.report_bottom_tab_ll };
		int[] items = { R.id.create_group_item, R.id.select_group_item, R.id.select_friend_item,
				R.id.shake_friend_item, R.id.message_center_item, R.id.setting_item, R.id.device_manager_item,
				R.id.record_item, android.R.id.home };
		String login = UserLoginActivity.class.getName();
		String[] out = { login, login, "com.solverix.sports.activity.ReportActivity" };
		// Expected classes after login, relative to com.solverix: the three tabs in order, then
		// each menu item in items order, so in[3] pairs with items[0].
		String[] in = { "sports.activity.EventListActivity", "group.activity.GroupListActivity",
				"sports.activity.ReportActivity", "group.activity.GroupCreateActivity",
				"group.activity.GroupSelectActivity", "friend.activity.FriendSelectActivity",
				"friend.activity.ShakeFriendActivity", "user.activity.MessageCenterListActivity",
				"setting.activity.SettingActivity", "device.activity.DeviceBindedListActivity",
				"sports.activity.RecordListActivity", "user.activity.PersonalInfoActivity" };
		Activity run = Robolectric.buildActivity(RunActivity.class).setup().get();
		for (int i = 0; i < tabs.length; i++) {
			run.findViewById(tabs[i]).performClick();
			assertEquals(out[i], started(run));
		}
		// Every menu item, the home button included, sends a logged-out user to login.
		for (int item : items) {
			run.onOptionsItemSelected(new RoboMenuItem(item));
			assertEquals(login, started(run));
		}
		// Login is written to prefs, and a fresh RunActivity is set up to see it.
		login("tabs");
		Activity in2 = Robolectric.buildActivity(RunActivity.class).setup().get();
		for (int i = 0; i < in.length; i++) {
			if (i < tabs.length) {
				in2.findViewById(tabs[i]).performClick();
			} else {
				in2.onOptionsItemSelected(new RoboMenuItem(items[i - tabs.length]));
			}
			assertEquals("com.solverix." + in[i], started(in2));
		}
		// The scan item starts the capture screen for a result, so it is checked through
		// getNextStartedActivityForResult instead of started().
		in2.onOptionsItemSelected(new RoboMenuItem(R.id.scan_button));
		assertEquals("com.solverix.google.zxing.CaptureActivity",
				shadowOf(in2).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}

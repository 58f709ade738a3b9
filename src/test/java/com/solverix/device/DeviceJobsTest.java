/*
 * Drives the device screens against the in-process test server: the grid of bound devices with its
 * detail and unbind, binding a YTK device by three step counts, the step views drawn from code,
 * the background sensor check, and QR scanning that routes to the friend, group or event screen.
 * Each test builds activities with Robolectric and acts by clicks, sensor events or camera frames.
 * It then waits for the background requests to settle before reading views, the server's device
 * data or the stored preferences in sp. ytkBind and scan are helpers that perform one bind or one
 * scan.
 */
package com.solverix.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.solverix.Jobs;
import com.solverix.R;
import com.solverix.device.activity.DeviceBindActivity;
import com.solverix.device.activity.DeviceBindedListActivity;
import com.solverix.device.activity.DeviceDetailActivity;
import com.solverix.device.activity.RunActivity;
import com.solverix.device.activity.SensorCheckActivity;
import com.solverix.device.activity.YTKBindActivity;
import com.solverix.device.view.ArcView;
import com.solverix.device.view.GradientCircleView;
import com.solverix.friend.activity.FriendSelectActivity;
import com.solverix.google.zxing.CaptureActivity;
import com.solverix.group.activity.GroupSelectActivity;
import com.solverix.server.Backend;
import com.solverix.server.DeviceApi;
import com.solverix.sports.activity.EventDetailActivity;
import com.solverix.util.TwoCodeUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends Jobs {

	@Test
	public void boundDevicesOpenTheirDetailWhoseRemoveUnbinds() throws Exception {
		Backend.User u = login("Dora");
		DeviceApi.Device d = new DeviceApi.Device();
		// A number built from the user id keeps this device distinct from other users' devices.
		d.number = "D" + u.id;
		d.userId = String.valueOf(u.id);
		// A bind time is set so that the detail screen has a date to format.
		d.bindDate = System.currentTimeMillis();
		server.device.devices.add(d);
		DeviceBindedListActivity list = Robolectric.buildActivity(DeviceBindedListActivity.class).setup().get();
		GridView grid = list.findViewById(R.id.binded_device_list_gv);
		// The grid shows one tile per bound device plus a last tile; here position 1 is that last
		// tile, and it opens the bind chooser.
		waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 2);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(DeviceBindActivity.class.getName(), started(list));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Tile 0 passes the device's number to the detail screen as deviceNumber.
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(d.number, open.getStringExtra("deviceNumber"));

		DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class, open).setup().get();
		TextView number = detail.findViewById(R.id.device_number);
		waitFor(() -> number.getText().length() > 0);
		// Each label is its resource prefix followed by the value, and the bind date is formatted
		// to the minute.
		assertEquals(detail.getString(R.string.device_number) + d.number, number.getText().toString());
		assertEquals(detail.getString(R.string.bind_date) + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
				new Date(d.bindDate)), ((TextView) detail.findViewById(R.id.bind_date)).getText().toString());
		detail.findViewById(R.id.remove_device_btn).performClick();
		// Remove is asynchronous: the screen returns to the list only once the server has
		// answered, and by then the server has cleared the device's userId.
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(DeviceBindedListActivity.class.getName(), started(detail));
		assertNull(d.userId);
		GridView after = Robolectric.buildActivity(DeviceBindedListActivity.class).setup().get()
				.findViewById(R.id.binded_device_list_gv);
		waitFor(() -> after.getAdapter() != null);
		// With no device left, only the last tile remains.
		assertEquals(1, after.getAdapter().getCount());
	}

	@Test
	public void aGridLongerThanTheScreenOpensEachTileByItsPlace() throws Exception {
		Backend.User u = login("Mona");
		// Thirty devices are more than the grid lays out at once, so only some tiles have child
		// views.
		for (int i = 0; i < 30; i++) {
			DeviceApi.Device d = new DeviceApi.Device();
			d.number = "M" + u.id + "-" + i;
			d.userId = String.valueOf(u.id);
			server.device.devices.add(d);
		}
		DeviceBindedListActivity list = Robolectric.buildActivity(DeviceBindedListActivity.class).setup().get();
		GridView grid = list.findViewById(R.id.binded_device_list_gv);
		waitFor(() -> grid.getChildCount() > 0);
		// This is the index of the last laid-out child; since it is below 30, it is a device tile
		// whose number ends with that index.
		int shown = grid.getChildCount() - 1;
		assertTrue(shown < 30);
		grid.performItemClick(grid.getChildAt(shown), shown, shown);
		assertEquals("M" + u.id + "-" + shown, shadowOf(list).getNextStartedActivity().getStringExtra("deviceNumber"));
		// Position 30, one past the devices, is the add tile; clicking it with no view still opens
		// the bind chooser, so the grid picks by position alone.
		grid.performItemClick(null, 30, 30);
		assertEquals(DeviceBindActivity.class.getName(), started(list));
	}

	@Test
	public void ytkBindStoresTheServersNumberAndNamesTheOwnerBefore() throws Exception {
		DeviceBindActivity choose = Robolectric.buildActivity(DeviceBindActivity.class).setup().get();
		choose.findViewById(R.id.ytk_iv).performClick();
		assertEquals(YTKBindActivity.class.getName(), started(choose));
		// The server finds the bound device by this ANDROID_ID through byUuid.
		Settings.Secure.putString(choose.getContentResolver(), Settings.Secure.ANDROID_ID, "ytk-phone");
		// no user: nothing is sent, and the button comes back with an error
		YTKBindActivity out = ytkBind("3200", "5100", "4100");
		waitFor(() -> out.getString(R.string.p_error).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(out.findViewById(R.id.bind_device_btn).isClickable());
		login("Yuki");
		YTKBindActivity empty = ytkBind("3200", "", "4100");
		// An empty step field is rejected at once, without a request, so no wait is needed.
		assertEquals(empty.getString(R.string.please_input_steps), ShadowToast.getTextOfLatestToast());

		YTKBindActivity ytk = ytkBind("3200", "5100", "4100");
		// The bind has finished once the phone stores the number the server gave the device.
		waitFor(() -> sp.contains("deviceNumber"));
		DeviceApi.Device d = server.device.byUuid("ytk-phone");
		assertEquals(d.number, sp.getString("deviceNumber", null));
		// The three typed counts reach the server as integers, in field order.
		assertArrayEquals(new int[] { 3200, 5100, 4100 }, d.ytkSteps);
		assertEquals(RunActivity.class.getName(), started(ytk));

		// The first bind time is kept for the message shown to the next user.
		long bound = d.bindDate;
		// Removing the stored number lets the wait below detect the second bind.
		sp.edit().remove("deviceNumber").commit();
		login("Yann");
		// Binding an already bound phone as another user shows bind_desc filled with the first
		// bind time, now to the second, and the first owner's name, and the phone gets the same
		// device number.
		YTKBindActivity again = ytkBind("100", "200", "300");
		waitFor(() -> sp.contains("deviceNumber"));
		assertEquals(MessageFormat.format(again.getString(R.string.bind_desc),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(bound)), "Yuki"),
				ShadowToast.getTextOfLatestToast());
		assertEquals(d.number, sp.getString("deviceNumber", null));
	}

	private YTKBindActivity ytkBind(String first, String second, String third) {
		// Fills the three step fields and presses bind without waiting, so each caller decides
		// what to wait for.
		YTKBindActivity a = Robolectric.buildActivity(YTKBindActivity.class).setup().get();
		((EditText) a.findViewById(R.id.first_steps_et)).setText(first);
		((EditText) a.findViewById(R.id.second_steps_et)).setText(second);
		((EditText) a.findViewById(R.id.third_steps_et)).setText(third);
		a.findViewById(R.id.bind_device_btn).performClick();
		return a;
	}

	@Test
	public void stepViewsMadeInCodeDraw() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// Views built with only a context must draw on a 100 by 100 canvas without throwing; the
		// test asserts nothing else.
		new ArcView(a).draw(canvas);
		new GradientCircleView(a).draw(canvas);
	}

	@Test
	public void sensorCheckWithTheScreenOffShowsAndSendsTheResult() throws Exception {
		ActivityController<SensorCheckActivity> c = Robolectric.buildActivity(SensorCheckActivity.class).setup();
		SensorCheckActivity a = c.get();
		PowerManager power = a.getSystemService(PowerManager.class);
		// The screen is reported off before the activity pauses and stops, so the check runs in
		// the screen-off state.
		shadowOf(power).setIsInteractive(false);
		c.pause().stop();
		SensorManager sensors = a.getSystemService(SensorManager.class);
		Sensor acc = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A single accelerometer reading arrives while the screen is off and the activity is
		// stopped.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc,
				new float[] { 0.4f, 9.7f, 1.1f }).setTimestamp(1).build());
		shadowOf(power).setIsInteractive(true);
		// Turning the screen back on and resuming brings the result onto the screen.
		c.restart().resume();

		TextView result = a.findViewById(R.id.result_tv);
		assertEquals(View.VISIBLE, result.getVisibility());
		assertEquals("恭喜您的手机支持后台计步！", result.getText().toString());
		assertEquals("1", sp.getString("isSupportSensor", null));
		// The result is also sent to the server, which keys it by brand and model joined with a
		// space.
		waitFor(() -> "1".equals(server.device.phoneModels.get(Build.BRAND + " " + Build.MODEL)));
		a.findViewById(R.id.comming_app_btn).performClick();
		assertEquals(RunActivity.class.getName(), started(a));
		// 已检测过的手机直接进入主界面
		assertEquals(RunActivity.class.getName(),
				started(Robolectric.buildActivity(SensorCheckActivity.class).setup().get()));
	}

	@Test
	public void scannedCardsOpenTheirScreensOtherTextGoesBack() throws Exception {
		// The type parameter chooses the screen, and the matching id parameter becomes the extra.
		String host = "http://api.service.example:8080/eas/download?type=";
		Intent user = scan(host + "person&userId=20000042&OSType=android&uuid=p1");
		assertEquals(FriendSelectActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("20000042", user.getStringExtra("userNumber"));
		Intent group = scan(host + "group&groupId=30000007&OSType=android&uuid=p1");
		assertEquals(GroupSelectActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("30000007", group.getStringExtra("groupNumber"));
		Intent event = scan(host + "activity&eventId=12");
		assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
		assertEquals("12", event.getStringExtra("eventId"));
		// Text that is not one of these links still finishes the scanner with the text, but it
		// opens no screen.
		assertNull(scan("some other text"));
	}

	/** Shows the QR of the text to the camera; returns what the scanner opened, after checking it went back. */
	private Intent scan(String text) throws Exception {
		CaptureActivity a = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		// The scanner's private camera gives the preview size, so the QR is drawn at exactly the
		// frame's dimensions.
		Camera camera = ReflectionHelpers.getField(a, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		Bitmap qr = TwoCodeUtils.generateTwoCode(text, size.width, size.height);
		int[] pixels = new int[size.width * size.height];
		qr.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
		byte[] luminance = new byte[pixels.length];
		// The low byte of each black or white pixel is its gray level; together these bytes form
		// the luminance plane that the preview callback decodes.
		for (int i = 0; i < pixels.length; i++) {
			luminance[i] = (byte) (pixels[i] & 0xff);
		}
		// the camera goes on sending frames until the screen has paused: one scan opens one screen
		shadowOf(camera).invokePreviewCallback(luminance);
		shadowOf(camera).invokePreviewCallback(luminance);
		// The scanner finishes with RESULT_OK and hands back the decoded text under the key
		// result.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(text, shadowOf(a).getResultIntent().getStringExtra("result"));
		Intent opened = shadowOf(a).getNextStartedActivity();
		// Only one screen was started, despite the two frames.
		assertNull(shadowOf(a).getNextStartedActivity());
		return opened;
	}
}

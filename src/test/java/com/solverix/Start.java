/*
 * Drives the app as a session rather than a test. It launches the package's launch intent, then
 * takes steps either from the steps property split on semicolons or, when that starts with @, line
 * by line from a file polled as it grows. Each step acts on the current activity. settle then
 * idles and follows what happened. A started activity gets its controller pushed on stack; a
 * finishing one is popped back to the screen below; a picture request is recorded. Finally the
 * view tree, any new toast and a PNG are printed. current always points at the top controller's
 * activity.
 */
package com.solverix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start (mvn -q -Pstart test): the replacement server, then the LAUNCHER activity under Robolectric as the host.
 * Prints each screen (visible views: class, id name, text) and writes a PNG of it. Not a test: no assertions.
 * Optional -Dsteps="type first_steps 120; click fist_steps_btn; ..." drives the screens as a user would:
 * click ID, type ID TEXT, item ID N (row N of a list or grid), menu ID, home, back, wait MS, walk N (strides),
 * shake, slide ID (a finger across the view), gps LAT LON (a GPS fix), qr TEXT (the camera sees TEXT as a QR code),
 * picture FILE (the answer to the screen's last request for a picture), set ID VALUE (a seek bar's progress, or a
 * date picker's YYYY-MM-DD). A step acts on the first view shown with the ID; click and item also reach the newest
 * dialog. -Dsteps=@FILE reads them line by line from FILE as it grows (append lines to it while the start runs),
 * until a line "quit".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends Jobs {
	/**
	 * The activity that steps act on; it always belongs to the last controller in stack.
	 */
	private Activity current;
	/** The screen's last request for a picture (an intent for a result with no component), and who asked. */
	private Intent pictureRequest;
	private Activity pictureAsker;
	/**
	 * Controllers of the opened activities, oldest first; screens below the top are paused and
	 * stopped but not destroyed.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Counter for PNG names, so screens are written as screen-1, screen-2 and so on.
	 */
	private int shot;
	/**
	 * Number of toasts already printed, so each print reports only a newer toast.
	 */
	private int toasts;

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.solverix");
		open(launch);
		settle(1500);
		String steps = System.getProperty("steps", "");
		// With @FILE the steps come only from the file, and the queue built next is never read.
		BufferedReader file = steps.startsWith("@") ? new BufferedReader(new FileReader(steps.substring(1))) : null;
		// With no steps property, splitting "" gives one empty entry, which the loop skips, so the
		// run ends after the first screen.
		List<String> queue = new ArrayList<String>(Arrays.asList(steps.split(";")));
		// A file keeps the loop running until a quit line; a queue ends once it is empty.
		while (file != null || !queue.isEmpty()) {
			String step = file == null ? queue.remove(0) : file.readLine();
			if (step == null) {
				// a file of steps is read as it grows, until a line "quit"
				idle(500);
				continue;
			}
			// At most three parts, so the rest keeps its spaces: "type note a b c" gives id note
			// and text "a b c".
			String[] w = step.trim().split(" ", 3);
			if (w[0].equals("quit")) {
				break;
			} else if (w[0].length() == 0 || w[0].startsWith("@")) {
				continue;
			}
			System.out.println("> " + step.trim());
			if (w[0].equals("click")) {
				find(w[1]).performClick();
			} else if (w[0].equals("type")) {
				((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
			} else if (w[0].equals("item")) {
				AdapterView<?> list = (AdapterView<?>) find(w[1]);
				int n = Integer.parseInt(w[2]);
				if (n < list.getCount()) {
					// getChildAt counts only laid-out rows, so the first visible position is
					// subtracted: asking for row 12 with row 10 first visible passes child 2.
					list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
				} else {
					// a finger there touches no row
					System.out.println("no row " + n);
				}
			} else if (w[0].equals("walk") || w[0].equals("shake")) {
				// the phone's accelerometer: N strides of walking, or a shake and the phone at rest again
				SensorManager sm = (SensorManager) current.getSystemService(Context.SENSOR_SERVICE);
				// A walk sends 40 readings per stride, as in the job tests. A shake sends 10
				// readings at 25 and then 10 at rest at 9.8.
				int n = w[0].equals("walk") ? 40 * Integer.parseInt(w[1]) : 20;
				for (int i = 0; i < n; i++) {
					float z = w[0].equals("walk") ? (float) (9.8 * (1 + 0.8 * Math.sin(2 * Math.PI * i / 40)))
							: i < 10 ? 25f : 9.8f;
					shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
							.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 0, z })
							.setTimestamp(i).build());
				}
			} else if (w[0].equals("slide")) {
				View v = find(w[1]);
				// The finger moves along the vertical middle in ten moves 20 ms apart, from x = 1
				// to the view's last pixel, and lifts there.
				float y = v.getHeight() / 2f;
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
				for (int i = 1; i <= 10; i++) {
					float x = v.getWidth() * i / 10f - 1;
					v.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
				}
				v.dispatchTouchEvent(MotionEvent.obtain(0, 220, MotionEvent.ACTION_UP, v.getWidth() - 1, y, 0));
			} else if (w[0].equals("gps")) {
				// far enough in time after the last fix for the app's minimum interval
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
				Location l = new Location(LocationManager.GPS_PROVIDER);
				l.setLatitude(Double.parseDouble(w[1]));
				l.setLongitude(Double.parseDouble(w[2].trim()));
				// Both wall time and elapsed realtime are set to now, so the fix carries current
				// timestamps.
				l.setTime(System.currentTimeMillis());
				l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				shadowOf((LocationManager) current.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
			} else if (w[0].equals("qr")) {
				// a preview frame of the camera: the QR code's dark modules black, the rest white
				Camera camera = ReflectionHelpers.getField(current, "camera");
				Camera.Size size = camera.getParameters().getPreviewSize();
				// The text is everything after "qr ", spaces included.
				BitMatrix qr = new QRCodeWriter().encode(step.trim().substring(3), BarcodeFormat.QR_CODE, size.width,
						size.height);
				// A YUV 4:2:0 sized frame: width * height luma bytes, then half as many chroma
				// bytes left at zero. For 640 x 480 that is 307200 + 153600 bytes.
				byte[] frame = new byte[size.width * size.height * 3 / 2];
				for (int i = 0; i < size.width * size.height; i++) {
					// Only luma is filled, row by row: pixel i sits at x = i % width, y = i /
					// width.
					frame[i] = (byte) (qr.get(i % size.width, i / size.width) ? 0 : 255);
				}
				shadowOf(camera).invokePreviewCallback(frame);
			} else if (w[0].equals("picture")) {
				// substring(8) drops "picture ", so the path may contain spaces.
				answerPicture(new File(step.trim().substring(8)));
			} else if (w[0].equals("set")) {
				View v = find(w[1]);
				if (v instanceof DatePicker) {
					// The month is given 1-based and passed 0-based, so MM 3 becomes month index
					// 2.
					String[] ymd = w[2].split("-");
					((DatePicker) v).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
							Integer.parseInt(ymd[2]));
				} else {
					// as a finger sets it: the listener hears fromUser true
					ReflectionHelpers.callInstanceMethod(ProgressBar.class, v, "setProgressInternal",
							ClassParameter.from(int.class, Integer.parseInt(w[2])), ClassParameter.from(boolean.class, true),
							ClassParameter.from(boolean.class, false));
				}
			} else if (w[0].equals("menu")) {
				// The name is resolved in the com.solverix package; an unknown name gives id 0.
				current.onOptionsItemSelected(new RoboMenuItem(id(w[1])));
			} else if (w[0].equals("home")) {
				current.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			} else if (w[0].equals("back")) {
				current.onBackPressed();
			} else if (w[0].equals("wait")) {
				// wait settles for its own time and skips the standard settle below.
				settle(Integer.parseInt(w[1]));
				continue;
			}
			// Every other step is followed by a 1.5 s settle, which also prints the screen.
			settle(1500);
		}
	}

	private int id(String name) {
		return current.getResources().getIdentifier(name, "id", "com.solverix");
	}

	/** The view on the current screen, else in the newest dialog shown; of several (rows), the first one shown. */
	private View find(String name) {
		// The activity's own views win; the dialog is searched only when nothing visible there
		// matches.
		View v = shown(current.getWindow().getDecorView(), id(name));
		Dialog d = dialog();
		return v == null && d != null ? shown(d.getWindow().getDecorView(), id(name)) : v;
	}

	/**
	 * Searches depth-first in child order and stops at the first visible match. A hidden parent
	 * hides its whole subtree.
	 */
	private static View shown(View v, int id) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		} else if (v.getId() == id) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The newest dialog, while it shows over the current screen. */
	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		Context owner = d == null ? null : d.getContext();
		// A dialog's context may wrap the activity, for example in a theme wrapper, so base
		// contexts are unwrapped until the activity or a non-wrapper is reached.
		while (owner instanceof ContextWrapper && owner != current) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		// A dialog from another screen, or one already dismissed, gives null, so find and print
		// ignore it.
		return owner == current && d.isShowing() ? d : null;
	}

	/** The camera's answer: FILE as a bitmap in "data"; the album's: a content URI whose DATA column is FILE. */
	private void answerPicture(File file) {
		Intent data = new Intent();
		// A picture step needs a request recorded earlier by settle; the action decides whether a
		// bitmap extra or a URI is returned.
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(pictureRequest.getAction())) {
			data.putExtra("data", BitmapFactory.decodeFile(file.getPath()));
		} else {
			// Any authority works here, because only the shadow ContentResolver answers it, with
			// pathCursor's single row.
			Uri uri = new Uri.Builder().scheme("content").authority("album").path(file.getAbsolutePath()).build();
			shadowOf(pictureAsker.getContentResolver()).setCursor(uri, pathCursor(file.getAbsolutePath()));
			data.setData(uri);
		}
		// The result goes to the activity that asked, which may no longer be current.
		shadowOf(pictureAsker).receiveResult(pictureRequest, Activity.RESULT_OK, data);
	}

	private static void idle(int ms) throws Exception {
		// Uses wall-clock time: waitFor keeps pumping the main looper until the time has passed,
		// so background answers arrive during the wait. A wait longer than its roughly ten-second
		// limit ends in its timeout error.
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Lets the app's threads answer, follows a started activity, then prints the screen. */
	private void settle(int ms) throws Exception {
		idle(ms);
		Intent next = shadowOf(current).getNextStartedActivity();
		// An intent without a component is a picture request from the camera or album. It is kept
		// rather than opened, and settling goes on with the same screen. Every branch settles
		// again, so chains of started or finishing screens are followed until one stays put, and
		// that one is printed.
		if (next != null && next.getComponent() == null) {
			// a picture asked of the camera or the album: answered by a step "picture FILE"
			pictureRequest = next;
			pictureAsker = current;
			settle(ms);
		} else if (next != null) {
			// The screen being left is paused and stopped but kept on the stack, so back can
			// return to it.
			stack.get(stack.size() - 1).pause().stop();
			open(next);
			settle(ms);
		} else if (current.isFinishing() && stack.size() > 1) {
			// back to the screen below, as the phone returns to it
			stack.remove(stack.size() - 1).pause().stop().destroy();
			// restart and resume bring the lower screen back through the lifecycle of a return to
			// it.
			current = stack.get(stack.size() - 1).restart().resume().get();
			settle(ms);
		} else {
			print();
		}
	}

	private void open(Intent intent) throws Exception {
		// The class named by the intent is built with that intent, so its extras reach the new
		// activity; setup runs create through resume.
		stack.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup());
		current = stack.get(stack.size() - 1).get();
	}

	private void print() throws Exception {
		System.out.println("== " + current.getClass().getName() + " \"" + current.getTitle() + "\"");
		// Compared with the count already printed, so each toast is reported once.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		View root = current.getWindow().getDecorView();
		print(root, "");
		Dialog dialog = dialog();
		if (dialog != null) {
			System.out.println("-- dialog");
			print(dialog.getWindow().getDecorView(), "");
		}
		try {
			// At least 1 x 1, since a root not yet laid out has zero size and createBitmap rejects
			// zero.
			Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			// Files go to target/start under the working directory, numbered by shot.
			File png = new File("target/start/screen-" + (++shot) + ".png");
			png.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(png);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("picture: " + png.getAbsolutePath());
		} catch (Throwable e) {
			System.out.println("no picture: " + e);
		}
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id have NO_ID, which is -1, so only positive ids are named.
		String id = v.getId() > 0 ? name(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// Containers with no id and no text are left out, but their children are still printed one
		// indent deeper.
		if (id.length() > 0 || text.length() > 0 || !(v instanceof ViewGroup)) {
			System.out.println(indent + v.getClass().getSimpleName() + (id.length() > 0 ? " #" + id : "") + text);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}

	private String name(int id) {
		try {
			// An id that does not resolve to a resource name prints with no name.
			return current.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return "";
		}
	}
}

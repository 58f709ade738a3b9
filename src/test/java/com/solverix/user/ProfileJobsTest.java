/*
 * Robolectric tests that drive the profile, edit, target-step, QR card, share, setting and
 * feedback screens against the server state the Jobs base keeps. Each test logs a user in, builds
 * the activity it needs, then clicks views, picks dialog rows or hands in activity results. It
 * then waits until the screen or the server's record of the user has changed. Robolectric does not
 * launch the activities a screen starts, so each test builds the next screen itself, usually from
 * the intent that was started. The helpers read text views, pick rows of the latest dialog, take
 * started intents and measure the head bitmap.
 */
package com.solverix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solverix.Jobs;
import com.solverix.R;
import com.solverix.device.activity.RunActivity;
import com.solverix.server.Backend;
import com.solverix.server.ProfileApi;
import com.solverix.setting.activity.AboutActivity;
import com.solverix.setting.activity.FeedbackActivity;
import com.solverix.setting.activity.SettingActivity;
import com.solverix.setting.view.WiperSwitchView;
import com.solverix.user.activity.PersonalInfoActivity;
import com.solverix.user.activity.ShareActivity;
import com.solverix.user.activity.TargetStepsActivity;
import com.solverix.user.activity.UserEditActivity;
import com.solverix.user.activity.UserMoodUpdateActivity;
import com.solverix.user.activity.UserNickNameUpdateActivity;
import com.solverix.user.activity.UserTwoCodeActivity;
import com.solverix.util.ScanRuleUtils;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends Jobs {
	/**
	 * The view must be a TextView, or the cast throws ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The user id goes in as a string extra. The wait returns only after the name has come in, so
	 * callers never assert on a screen that has not loaded yet.
	 */
	private PersonalInfoActivity personalInfo(Backend.User u) throws Exception {
		PersonalInfoActivity p = Robolectric.buildActivity(PersonalInfoActivity.class,
				new Intent().putExtra("userId", String.valueOf(u.id))).setup().get();
		waitFor(() -> text(p, R.id.personal_info_name_tv).equals(u.name));
		return p;
	}

	/** Picks an item of the MMAlert list last shown (row 0 is its title). */
	private static void pick(int item) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
		// Position and id are both item + 1, so pick(0) clicks list position 1. The dialog must be
		// showing already, or the click reaches an older dialog or none.
		list.performItemClick(null, item + 1, item + 1);
	}

	/** Waits for the activity to start another one and gives its intent. */
	private static Intent next(Activity a) throws Exception {
		// The peek leaves the intent in place while waiting. The get below removes it, so a later
		// call sees only a later start.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The size of the head picture shown, e.g. "96x72" (the placeholder is 48x48). */
	private static String headSize(ImageView head) {
		// A drawable that is not a BitmapDrawable, or no drawable at all, gives "".
		Bitmap b = head.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) head.getDrawable()).getBitmap() : null;
		return b == null ? "" : b.getWidth() + "x" + b.getHeight();
	}

	@Test
	public void personalInfoShowsTheServersProfile() throws Exception {
		Backend.User u = login("info1");
		u.mood = "想跑步";
		// The step keys are local midnights in milliseconds, so the time of day is cleared to
		// zero.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		int[] hours = new int[24];
		// Today has 1200 steps at 08:00 and 3000 at 18:00, which sum to 4200.
		hours[8] = 1200;
		hours[18] = 3000;
		server.sports.steps.computeIfAbsent(u.id, k -> new TreeMap<Long, int[]>()).put(day.getTimeInMillis(), hours);
		// The same day one month back holds 90000 steps. Both figures below stay 4200, which shows
		// that this day counts in neither.
		day.add(Calendar.MONTH, -1);
		server.sports.steps.get(u.id).put(day.getTimeInMillis(), new int[] { 90000 });

		PersonalInfoActivity p = personalInfo(u);
		assertEquals(u.number, text(p, R.id.personal_info_quzouzou_number_tv));
		assertEquals("想跑步", text(p, R.id.personal_info_mood_tv));
		assertEquals("4200步", text(p, R.id.personal_info_month_ave_tv));
		assertEquals("4200步", text(p, R.id.personal_info_month_height_tv));
	}

	@Test
	public void headFromCameraOrGalleryIsUploadedAndShown() throws Exception {
		Backend.User u = login("head1");
		PersonalInfoActivity p = personalInfo(u);
		ImageView head = (ImageView) p.findViewById(R.id.personal_info_head_iv);

		p.findViewById(R.id.personal_info_head_tr).performClick();
		pick(0);
		// pick(0) on the head row's dialog asks the camera for a result.
		Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A cancelled result uploads nothing, and a new user's head URL stays "".
		shadowOf(p).receiveResult(camera, Activity.RESULT_CANCELED, new Intent());
		assertEquals("", u.headUrl);
		// The camera returns its bitmap in the "data" extra. A 96x72 bitmap must be uploaded and
		// then shown at that size.
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888)));
		waitFor(() -> headSize(head).equals("96x72"));
		// This URL is kept so the later steps can tell whether another upload happened.
		String cameraUrl = u.headUrl;

		// gallery: the path comes from the media DATA column; a file that is no picture is not uploaded
		File dir = new File(System.getProperty("java.io.tmpdir"), "gallery" + System.nanoTime());
		dir.mkdirs();
		File text = new File(dir, "notes.txt");
		File picture = new File(dir, "walk.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(60, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The text file runs first and the picture second. Each gets a content URI whose cursor
		// returns that file's path.
		for (File file : new File[] { text, picture }) {
			Uri uri = Uri.parse("content://gallery.example/images/" + file.getName());
			shadowOf(p.getContentResolver()).setCursor(uri, pathCursor(file.getPath()));
			p.findViewById(R.id.personal_info_head_tr).performClick();
			pick(1);
			Intent gallery = shadowOf(p).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
			shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
			if (file == text) {
				// A missing upload cannot be waited for, so the test sleeps and then checks that
				// the head URL has not moved from the camera's.
				Thread.sleep(300);
				assertEquals(cameraUrl, u.headUrl);
			}
		}
		// The server must hold a new URL and the view must show the 60x120 picture.
		waitFor(() -> !u.headUrl.equals(cameraUrl) && headSize(head).equals("60x120"));
		// the head kept by the server shows on the next opening
		PersonalInfoActivity again = personalInfo(u);
		ImageView head2 = (ImageView) again.findViewById(R.id.personal_info_head_iv);
		waitFor(() -> headSize(head2).equals("60x120"));
	}

	@Test
	public void nicknameAndMoodAreSavedAndShownOnReturn() throws Exception {
		Backend.User u = login("nick1");
		PersonalInfoActivity p = personalInfo(u);
		p.findViewById(R.id.personal_info_nickname_tr).performClick();
		assertEquals(UserNickNameUpdateActivity.class.getName(), started(p));
		// The started intent carries nothing this screen needs, so it is built on its own.
		UserNickNameUpdateActivity n = Robolectric.buildActivity(UserNickNameUpdateActivity.class).setup().get();
		TextView name = (TextView) n.findViewById(R.id.user_update_nickname_et);
		RoboMenuItem sure = new RoboMenuItem(R.id.sure_item);
		// Each pair is the input and the toast it must give: empty input, one character (length
		// must be 2-10), and a space inside.
		for (String[] refused : new String[][] { { "", n.getString(R.string.please_input_nickname) },
				{ "走", "昵称长度为2-10个字符!" }, { "快 走", "昵称中不能有空格!" } }) {
			name.setText(refused[0]);
			n.onOptionsItemSelected(sure);
			assertEquals(refused[1], toast());
		}
		// After the refusals, the server's name must still be the login name.
		Thread.sleep(300);
		assertEquals("nick1", u.name);
		name.setText("快走达人");
		n.onOptionsItemSelected(sure);
		// Saving starts the profile screen. That screen is built from the same intent, so it loads
		// the new name.
		Intent back = next(n);
		assertEquals(PersonalInfoActivity.class.getName(), back.getComponent().getClassName());
		PersonalInfoActivity shown = Robolectric.buildActivity(PersonalInfoActivity.class, back).setup().get();
		waitFor(() -> text(shown, R.id.personal_info_name_tv).equals("快走达人"));

		shown.findViewById(R.id.personal_info_mood_tr).performClick();
		assertEquals(UserMoodUpdateActivity.class.getName(), started(shown));
		UserMoodUpdateActivity m = Robolectric.buildActivity(UserMoodUpdateActivity.class).setup().get();
		((TextView) m.findViewById(R.id.user_update_mood_et)).setText("今天走了一万步");
		m.onOptionsItemSelected(sure);
		// The profile screen is built from the intent the mood screen started, just as after the
		// nickname.
		PersonalInfoActivity moodShown = Robolectric.buildActivity(PersonalInfoActivity.class, next(m)).setup().get();
		waitFor(() -> text(moodShown, R.id.personal_info_mood_tv).equals("今天走了一万步"));
	}

	@Test
	public void userEditSavesHeightWeightAndBirthday() throws Exception {
		Backend.User u = login("edit1");
		UserEditActivity e = Robolectric.buildActivity(UserEditActivity.class).setup().get();
		waitFor(() -> text(e, R.id.user_edit_user_name_tv).equals("edit1"));
		TextView height = (TextView) e.findViewById(R.id.user_edit_height_et);
		TextView weight = (TextView) e.findViewById(R.id.user_edit_weight_et);
		// The save button is the view with the id setting_steps_tv.
		TextView save = (TextView) e.findViewById(R.id.setting_steps_tv);
		// The checks run in order: first height, then weight.
		save.performClick();
		assertEquals(e.getString(R.string.please_input_height), toast());
		height.setText("172");
		save.performClick();
		assertEquals(e.getString(R.string.please_input_weight), toast());
		// A weight of 0 gets past the empty check but must end in the save_fail toast, with no
		// height stored.
		weight.setText("0");
		save.performClick();
		waitFor(() -> e.getString(R.string.save_fail).equals(toast()));
		assertEquals(null, u.info.get("height"));

		// a new user has no birthday: the date picked is saved too
		weight.setText("63.5");
		((DatePicker) e.findViewById(R.id.birthday_edit_dp)).updateDate(1990, 4, 20);
		save.performClick();
		assertEquals(TargetStepsActivity.class.getName(), next(e).getComponent().getClassName());
		assertEquals(Arrays.asList("172", "63.5", "1990-05-20"),
				Arrays.asList(u.info.get("height"), u.info.get("weight"), u.info.get("birthday")));

		UserEditActivity again = Robolectric.buildActivity(UserEditActivity.class).setup().get();
		waitFor(() -> text(again, R.id.user_edit_height_et).equals("172"));
		DatePicker dp = (DatePicker) again.findViewById(R.id.birthday_edit_dp);
		assertEquals("63.5", text(again, R.id.user_edit_weight_et));
		// On reopening, the picker shows the stored birthday again as month 4, day 20.
		assertEquals(Arrays.asList(1990, 4, 20), Arrays.asList(dp.getYear(), dp.getMonth(), dp.getDayOfMonth()));
	}

	@Test
	public void targetStepsIsSavedAndShownOnTheMainScreen() throws Exception {
		Backend.User u = login("target1");
		TargetStepsActivity t = Robolectric.buildActivity(TargetStepsActivity.class).setup().get();
		// A new user's target shows 3000 before any change.
		assertEquals("3000", text(t, R.id.target_steps_tv));
		((SeekBar) t.findViewById(R.id.target_steps_sb)).setProgress(12000);
		assertEquals("12000", text(t, R.id.target_steps_tv));
		t.findViewById(R.id.save_target_iv).performClick();
		assertEquals(RunActivity.class.getName(), next(t).getComponent().getClassName());
		// The save reaches both the server (u.target) and the local preference "targetSteps".
		assertEquals(12000, u.target);
		assertEquals("12000", sp.getString("targetSteps", null));

		RunActivity run = Robolectric.buildActivity(RunActivity.class).setup().get();
		// RunActivity shows the target as the target string followed by the number.
		waitFor(() -> text(run, R.id.target_tv).equals(run.getString(R.string.target) + "12000"));
	}

	@Test
	public void qrCardCarriesTheUserNumberAndSharesReachTheStandIns() throws Exception {
		Backend.User u = login("qr1");
		PersonalInfoActivity p = personalInfo(u);
		p.findViewById(R.id.personal_two_code_tr).performClick();
		// The card is built from the intent the profile screen started.
		UserTwoCodeActivity q = Robolectric.buildActivity(UserTwoCodeActivity.class,
				shadowOf(p).getNextStartedActivity()).setup().get();
		assertEquals("qr1", text(q, R.id.two_code_user_name_tv));
		assertTrue(text(q, R.id.two_code_user_number_tv).endsWith(u.number));
		Bitmap qr = ((BitmapDrawable) ((ImageView) q.findViewById(R.id.two_code_iv)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		// The trailing & makes sure the number ends there. Without it, number 12 would also match
		// "userId=123".
		assertTrue(code, ScanRuleUtils.isUserNumber(code) && code.contains("userId=" + u.number + "&"));

		// WeChat: item 0 timeline (scene 1), item 1 session (scene 0); Qzone and Weibo answer through the stand-ins
		List<Integer> scenes = new ArrayList<Integer>();
		// A recorder replaces the card's private api field, so each WeChat request adds its scene
		// to the list.
		ReflectionHelpers.setField(q, "api", new IWXAPI() {
			public boolean registerApp(String appId) {
				return false;
			}

			public boolean isWXAppInstalled() {
				return false;
			}

			public boolean sendReq(BaseReq req) {
				scenes.add(((SendMessageToWX.Req) req).scene);
				return false;
			}
		});
		// The Qzone error is seen only through printed text, so System.out is captured in UTF-8.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// Items 0 to 3 are picked in turn, each from a freshly opened share dialog.
			for (int item = 0; item < 4; item++) {
				q.findViewById(R.id.user_info_share_iv).performClick();
				pick(item);
			}
			waitFor(() -> printed.toString().contains("onError ----share to Qzone"));
		} finally {
			// The real System.out is put back even when the wait fails.
			System.setOut(stdout);
		}
		assertEquals(Arrays.asList(1, 0), scenes);
		// The latest toast after all four shares must read 分享完成.
		assertEquals("分享完成", toast());
	}

	@Test
	public void shareDialogCloses() throws Exception {
		ShareActivity s = Robolectric.buildActivity(ShareActivity.class).setup().get();
		s.findViewById(R.id.share_weixin_friend_btn).performClick();
		// Pressing the WeChat friend button finishes the share screen.
		assertTrue(s.isFinishing());
	}

	@Test
	public void settingSwitchesAreSentAndReopeningShowsTheServersValues() throws Exception {
		Backend.User u = login("set1");
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// A logged-in user sees the log-out text on the button.
		assertEquals(s.getString(R.string.login_out), text(s, R.id.login_or_out_btn));
		int[] ids = { R.id.wiperSwitch1, R.id.wiperSwitch2, R.id.wiperSwitch3, R.id.wiperSwitch4 };
		// A new user starts with switches 1 and 4 on.
		waitFor(() -> on(s, ids[0]) && on(s, ids[3]));
		// ids[i] goes with ProfileApi.FLAGS[i]. The loop waits after each click until the server
		// holds that flag as false, so the clicks never overlap.
		for (int i = 0; i < 4; i++) {
			String flag = ProfileApi.FLAGS[i];
			s.findViewById(ids[i]).performClick();
			waitFor(() -> !server.profile.flag(u, flag));
		}
		// Switch 2 goes back on, so the server ends up with only FLAGS[1] set.
		s.findViewById(ids[1]).performClick();
		waitFor(() -> server.profile.flag(u, ProfileApi.FLAGS[1]));

		// A new screen must show the server's values: switch 2 on and the others off.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		waitFor(() -> on(again, ids[1]));
		assertFalse(on(again, ids[0]) || on(again, ids[2]) || on(again, ids[3]));
	}

	private static boolean on(Activity a, int id) {
		WiperSwitchView w = (WiperSwitchView) a.findViewById(id);
		// This reads the private nowStatus field. If it were null, unboxing would throw.
		return (Boolean) ReflectionHelpers.getField(w, "nowStatus");
	}

	@Test
	public void aboutOpensAndFeedbackIsSentButNotEmpty() throws Exception {
		Backend.User u = login("feed1");
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.about_tr).performClick();
		assertEquals(AboutActivity.class.getName(), started(s));
		s.findViewById(R.id.feedback_tr).performClick();
		assertEquals(FeedbackActivity.class.getName(), started(s));

		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// The size is taken before the empty send. The final before + 1 check therefore also shows
		// that the empty send stored nothing.
		int before = server.profile.feedback.size();
		f.findViewById(R.id.send_feedback_btn).performClick();
		assertEquals(f.getString(R.string.please_input_feedback_content), toast());
		((TextView) f.findViewById(R.id.feedback_content_et)).setText("计步很准");
		f.findViewById(R.id.send_feedback_btn).performClick();
		assertEquals(SettingActivity.class.getName(), next(f).getComponent().getClassName());
		assertEquals(f.getString(R.string.feedback_success), toast());
		assertEquals(before + 1, server.profile.feedback.size());
		String[] sent = server.profile.feedback.get(before);
		// Each stored feedback is the user id as a string, followed by the text.
		assertEquals(Arrays.asList(String.valueOf(u.id), "计步很准"), Arrays.asList(sent));
	}
}

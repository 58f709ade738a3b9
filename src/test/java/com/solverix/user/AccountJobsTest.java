/*
 * Robolectric tests of sign-in, registration, password recovery and logout against the backend
 * held by Jobs. Forms are filled through type, and clicks go through toast, next or logIn, which
 * wait for the reply and return the toast text or the started screen. Success is checked on both
 * sides: the token stored in sp under JSESSIONID must map to the expected user in server.sessions,
 * and passwords must stay out of request query strings. Codes sent by SMS or email are read back
 * from the server's smsCodes and veriCodes maps.
 */
package com.solverix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.solverix.Jobs;
import com.solverix.R;
import com.solverix.device.activity.RunActivity;
import com.solverix.server.Backend;
import com.solverix.setting.activity.SettingActivity;
import com.solverix.user.activity.FindPasswordOneActivity;
import com.solverix.user.activity.FindPasswordTwoActivity;
import com.solverix.user.activity.UserLoginActivity;
import com.solverix.user.activity.UserRegActivity;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends Jobs {
	/**
	 * Class name of the screen that every successful login, registration or reset opens; it is
	 * compared against what logIn, started or next return.
	 */
	private static final String RUN = RunActivity.class.getName();

	@Test
	public void loginShowsTheUserOnTheMainScreen() throws Exception {
		Backend.User u = server.user.addUser("小林", "13700000001", null, "secret1");
		assertEquals(RUN, logIn("13700000001", "secret1"));
		// The session token kept in sp must map to this very user object on the server.
		assertSame(u, server.sessions.get(sp.getString("JSESSIONID", null)));
		RunActivity run = Robolectric.buildActivity(RunActivity.class).setup().get();
		// The main screen loads the user on its own thread, so the action bar title is polled
		// until it shows the name.
		waitFor(() -> "小林".equals(String.valueOf(run.getActionBar().getTitle())));
	}

	@Test
	public void loginRefusals() throws Exception {
		server.user.addUser("阿伟", "13700000002", null, "secret1");
		// Wrong password, empty name and empty password each give their own toast, and none of
		// them may store userId.
		assertEquals(text(R.string.login_name_or_password_is_error), logIn("13700000002", "secret9"));
		assertEquals(text(R.string.please_input_login_name), logIn("", "secret1"));
		assertEquals(text(R.string.please_input_password), logIn("13700000002", ""));
		assertFalse(sp.contains("userId"));
	}

	@Test
	public void registerByPhoneAndByEmail() throws Exception {
		UserLoginActivity login = build(UserLoginActivity.class, null);
		login.onOptionsItemSelected(new RoboMenuItem(R.id.user_regedit_item));
		assertEquals(UserRegActivity.class.getName(), started(login));
		UserRegActivity a = build(UserRegActivity.class, null);
		// The code request needs the phone typed first; the server keeps the code it sent in
		// smsCodes, which is read back to fill the form.
		type(a, R.id.phone_number_reg_et, "13600000001");
		assertEquals("手机验证码发送成功!", toast(a, R.id.send_mobile_verification_btn));
		phoneForm(a, "阿明", "13600000001", server.user.smsCodes.get("13600000001"), "secret1");
		assertEquals(RUN, next(a, R.id.phone_number_reg_btn).getComponent().getClassName());
		Backend.User u = server.sessions.get(sp.getString("JSESSIONID", null));
		assertEquals("13600000001", u.phone);
		assertEquals("阿明", u.name);
		// userId is stored as the decimal id string.
		assertEquals(String.valueOf(u.id), sp.getString("userId", null));

		// Email registration takes no code, and its new session replaces the phone user's.
		a.findViewById(R.id.email_tab_btn).performClick();
		emailForm(a, "阿红", "hong@mail.example", "secret2");
		assertEquals(RUN, next(a, R.id.email_reg_btn).getComponent().getClassName());
		u = server.sessions.get(sp.getString("JSESSIONID", null));
		assertEquals("hong@mail.example", u.email);
		assertEquals("secret2", u.password);
		assertPasswordsOutOfAddresses("/user/userRegister");
	}

	@Test
	public void registerRefusals() throws Exception {
		server.user.addUser("旧号", "13600000009", "old@mail.example", "secret1");
		UserRegActivity a = build(UserRegActivity.class, null);
		// Checks seen in order: a one-character nickname, a space in the nickname, a 10-digit
		// phone and a 5-character password each fail. Appending "0" to the sent code then
		// guarantees a mismatch.
		phoneForm(a, "阿", "13600000002", "123456", "secret1");
		assertEquals("昵称长度为2-10个字符!", toast(a, R.id.phone_number_reg_btn));
		phoneForm(a, "阿 明", "13600000002", "123456", "secret1");
		assertEquals("昵称中不能有空格!", toast(a, R.id.phone_number_reg_btn));
		phoneForm(a, "阿明", "1360000000", "123456", "secret1");
		assertEquals("请输入正确的手机号!", toast(a, R.id.phone_number_reg_btn));
		phoneForm(a, "阿明", "13600000002", "123456", "12345");
		assertEquals("密码长度为6-14个字符!", toast(a, R.id.phone_number_reg_btn));
		assertEquals("手机验证码发送成功!", toast(a, R.id.send_mobile_verification_btn));
		phoneForm(a, "阿明", "13600000002", server.user.smsCodes.get("13600000002") + "0", "secret1");
		assertEquals("手机验证码输入不正确!", toast(a, R.id.phone_number_reg_btn));
		type(a, R.id.phone_number_reg_et, "13600000009");
		// A phone that is already registered is refused at the code request itself.
		assertEquals("该手机号已经被注册!", toast(a, R.id.send_mobile_verification_btn));
		emailForm(a, "阿红", "old@mail", "secret1");
		assertEquals("请输入正确的邮箱地址!", toast(a, R.id.email_reg_btn));
		emailForm(a, "阿红", "old@mail.example", "secret1");
		assertEquals("该邮箱已经被注册!", toast(a, R.id.email_reg_btn));
		// no answer, or an answer without the account: the user is told
		Map<String, Backend.Route> routes = ReflectionHelpers.getField(server, "routes");
		Backend.Route register = routes.get("/user/userRegister");
		try {
			for (JSONObject reply : new JSONObject[] { new JSONObject(), Backend.code("1") }) {
				server.on("/user/userRegister", false, req -> reply);
				emailForm(a, "阿红", "new@mail.example", "secret1");
				assertEquals("注册失败!", toast(a, R.id.email_reg_btn));
			}
		} finally {
			server.on("/user/userRegister", false, register);
		}
		assertFalse(sp.contains("userId"));
	}

	@Test
	public void findPasswordByPhone() throws Exception {
		Backend.User u = server.user.addUser("阿强", "13500000001", null, "secret1");
		UserLoginActivity login = build(UserLoginActivity.class, null);
		login.findViewById(R.id.forget_password_tv).performClick();
		assertEquals(FindPasswordOneActivity.class.getName(), started(login));
		FindPasswordOneActivity one = build(FindPasswordOneActivity.class, null);
		type(one, R.id.find_pass_phone_number_et, "13500000001");
		assertEquals(text(R.string.send_success), toast(one, R.id.find_pass_send_mobile_verification_btn));
		// veriCodes holds the recovery code sent to the phone.
		type(one, R.id.find_pass_phone_verifaction_et, server.user.veriCodes.get("13500000001"));
		// The verify click starts FindPasswordTwoActivity, and its intent is passed on to build
		// the second screen.
		FindPasswordTwoActivity two = build(FindPasswordTwoActivity.class, next(one, R.id.find_pass_phone_number_btn));
		type(two, R.id.find_pass_first_et, "newpass2");
		type(two, R.id.find_pass_second_et, "newpass2");
		assertEquals(RUN, next(two, R.id.find_pass_submit_btn).getComponent().getClassName());
		// A successful reset stores the new password in sp, and the old password is refused on the
		// next login.
		assertEquals("newpass2", sp.getString("password", null));
		assertEquals(text(R.string.login_name_or_password_is_error), logIn("13500000001", "secret1"));
		assertEquals(RUN, logIn("13500000001", "newpass2"));
		assertSame(u, server.sessions.get(sp.getString("JSESSIONID", null)));
		assertPasswordsOutOfAddresses("/user/updatePassword", "/user/userLogin");
	}

	@Test
	public void findPasswordRefusals() throws Exception {
		Backend.User u = server.user.addUser("阿芳", null, "fang@mail.example", "secret1");
		FindPasswordOneActivity one = build(FindPasswordOneActivity.class, null);
		// Phone checks in order: empty, too short, missing code, then an unregistered phone with a
		// code, refused as an invalid login name.
		assertEquals(text(R.string.find_pass_please_input_phone), toast(one, R.id.find_pass_send_mobile_verification_btn));
		type(one, R.id.find_pass_phone_number_et, "1350000");
		assertEquals(text(R.string.find_pass_please_input_right_phone), toast(one, R.id.find_pass_phone_number_btn));
		type(one, R.id.find_pass_phone_number_et, "13500000077");
		assertEquals(text(R.string.please_input_veri), toast(one, R.id.find_pass_phone_number_btn));
		type(one, R.id.find_pass_phone_verifaction_et, "123456");
		assertEquals(text(R.string.login_name_is_invalid), toast(one, R.id.find_pass_phone_number_btn));
		one.findViewById(R.id.find_pass_email_tab_btn).performClick();
		type(one, R.id.find_pass_email_et, "fang@mail");
		assertEquals(text(R.string.find_pass_please_input_right_email), toast(one, R.id.find_pass_send_email_verification_btn));
		type(one, R.id.find_pass_email_et, "fang@mail.example");
		assertEquals(text(R.string.send_success), toast(one, R.id.find_pass_send_email_verification_btn));
		String code = server.user.veriCodes.get("fang@mail.example");
		// Appending "0" makes the code wrong.
		type(one, R.id.find_pass_email_verifaction_et, code + "0");
		assertEquals(text(R.string.veri_is_invalid), toast(one, R.id.find_pass_email_btn));
		type(one, R.id.find_pass_email_verifaction_et, code);
		FindPasswordTwoActivity two = build(FindPasswordTwoActivity.class, next(one, R.id.find_pass_email_btn));
		type(two, R.id.find_pass_first_et, "newpass3");
		type(two, R.id.find_pass_second_et, "newpass4");
		assertEquals(text(R.string.find_pass_pass_is_not_same), toast(two, R.id.find_pass_submit_btn));
		type(two, R.id.find_pass_second_et, "newpass3");
		assertEquals(RUN, next(two, R.id.find_pass_submit_btn).getComponent().getClassName());
		// the code is used up once the password is set
		type(two, R.id.find_pass_first_et, "newpass5");
		type(two, R.id.find_pass_second_et, "newpass5");
		assertEquals(text(R.string.find_pass_veri_is_expire), toast(two, R.id.find_pass_submit_btn));
		assertEquals("newpass3", u.password);
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		login("阿杰");
		String token = sp.getString("JSESSIONID", null);
		SettingActivity a = build(SettingActivity.class, null);
		// Logout opens the login screen, removes the session from the server and clears these four
		// keys from sp.
		assertEquals(UserLoginActivity.class.getName(), next(a, R.id.login_or_out_btn).getComponent().getClassName());
		assertFalse(server.sessions.containsKey(token));
		for (String key : new String[] { "userId", "JSESSIONID", "loginName", "password" }) {
			assertFalse(key, sp.contains(key));
		}
	}

	@Test
	public void expiredSessionLogsInAgain() throws Exception {
		Backend.User u = login("老周");
		// Removing the session only on the server leaves a stale token in sp. The main screen must
		// then log in again and store a new token bound to the same user.
		server.sessions.remove(sp.getString("JSESSIONID", null));
		RunActivity run = Robolectric.buildActivity(RunActivity.class).setup().get();
		waitFor(() -> "老周".equals(String.valueOf(run.getActionBar().getTitle())));
		assertSame(u, server.sessions.get(sp.getString("JSESSIONID", null)));
	}

	/** Logs in on the login screen: the screen it opened, or the toast it showed. */
	private String logIn(String name, String password) throws Exception {
		UserLoginActivity a = build(UserLoginActivity.class, null);
		type(a, R.id.login_name_et, name);
		type(a, R.id.password_et, password);
		// Toasts shown before the click are counted, so only a new one counts as the answer; if
		// both a toast and a started screen appear, the toast wins.
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(R.id.login_btn).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts || shadowOf(a).peekNextStartedActivity() != null);
		return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : started(a);
	}

	/** The paths' last requests carried no password in their query strings (the addresses that logs keep). */
	private void assertPasswordsOutOfAddresses(String... paths) {
		for (String path : paths) {
			// server.queries holds each path's last query string; any occurrence of "password" in
			// it fails the check.
			assertFalse(path, server.queries.get(path).contains("password"));
		}
	}

	private void phoneForm(Activity a, String nickname, String phone, String code, String password) {
		type(a, R.id.nickname_phone_reg_et, nickname);
		type(a, R.id.phone_number_reg_et, phone);
		type(a, R.id.phone_verifaction_et, code);
		type(a, R.id.phone_reg_pass_et, password);
	}

	private void emailForm(Activity a, String nickname, String email, String password) {
		type(a, R.id.nickname_email_reg_et, nickname);
		type(a, R.id.email_reg_et, email);
		type(a, R.id.email_reg_pass_et, password);
	}

	private static <T extends Activity> T build(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** Clicks and waits for the toast it shows (at once or after the server's answer). */
	private static String toast(Activity a, int id) throws Exception {
		// Counting toasts before the click keeps a toast left over from an earlier step from being
		// taken as this click's answer.
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(id).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clicks and waits for the screen it starts. */
	private static Intent next(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		// peek leaves the intent in place while waiting; getNextStartedActivity then takes it, so
		// the next call waits for a new one.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static String text(int id) {
		// Strings come from the application's resources, the same ones the screens use for their
		// toasts.
		return RuntimeEnvironment.getApplication().getString(id);
	}
}

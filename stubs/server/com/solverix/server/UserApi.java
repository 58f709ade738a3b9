/*
 * Replacement server, user paths: login (the contract of NetworkUtils' re-login), register, find password, sign out
 * and the main screen's user info. The SMS and mail gateways are not rebuilt: the codes "sent" are kept here (smsCodes
 * per phone for registering, veriCodes per login name for a new password) and printed.
 */
package com.solverix.server;

import com.solverix.server.Backend.User;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class UserApi {
	/** phone -> the registration code last sent to it */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** login name (phone or e-mail) -> the code last sent for setting a new password */
	public final Map<String, String> veriCodes = new HashMap<String, String>();
	private final Random random = new Random();
	private final Backend backend;

	UserApi(Backend backend) {
		this.backend = backend;
		backend.on("/user/userLogin", false, req -> {
			User u = backend.findUser(req.get("loginName"));
			if (u == null || !u.password.equals(req.get("password"))) {
				return new JSONObject().put("resultCode", "1").put("datas", new JSONObject().put("isLogin", "0"));
			}
			return Backend.ok(login(u));
		});
		// 注册用的手机验证码，已注册的手机号不发送
		backend.on("/sms/sendMobileVer", false, req -> {
			String phone = req.get("phoneNumber", null);
			boolean exists = backend.findUser(phone) != null;
			if (!exists && phone != null) {
				smsCodes.put(phone, send("SMS", phone));
			}
			return Backend.ok(new JSONObject().put("isExistsUser", exists ? "1" : "0")
					.put("isSendSMS", !exists && phone != null ? "1" : "0"));
		});
		// 手机号注册须带发到该手机的验证码，邮箱注册不需要；成功即登录
		backend.on("/user/userRegister", false, req -> {
			String phone = req.get("phoneNumber", null);
			String email = req.get("email", null);
			if (backend.findUser(phone != null ? phone : email) != null) {
				return Backend.ok(new JSONObject().put("isExistsUser", "1"));
			}
			if (phone != null && !req.get("mobileVer", "").equals(smsCodes.get(phone))) {
				return Backend.ok(new JSONObject().put("isExistsUser", "0").put("mobileVerIsError", "1"));
			}
			smsCodes.remove(phone);
			User u = addUser(req.get("userName"), phone, email, req.get("password"));
			return Backend.ok(login(u).put("isExistsUser", "0").put("mobileVerIsError", "0"));
		});
		// 找回密码的验证码，发到手机或邮箱
		backend.on("/user/getVeri", false, req -> {
			String loginName = req.get("loginName", null);
			boolean known = backend.findUser(loginName) != null;
			if (known) {
				veriCodes.put(loginName, send(loginName.contains("@") ? "mail" : "SMS", loginName));
			}
			return Backend.ok(new JSONObject().put("isSendSMS", known ? "1" : "0"));
		});
		// checkResult: 0 账号不存在，1 验证码错误，2 正确（并登录）
		backend.on("/user/findPassword", false, req -> {
			User u = backend.findUser(req.get("loginName", null));
			if (u == null) {
				return Backend.ok(new JSONObject().put("checkResult", "0"));
			}
			if (!req.get("verCode", "").equals(veriCodes.get(req.get("loginName")))) {
				return Backend.ok(new JSONObject().put("checkResult", "1"));
			}
			return Backend.ok(login(u).put("checkResult", "2"));
		});
		// 验证码再次核对后设置新密码，验证码用过即失效
		backend.on("/user/updatePassword", false, req -> {
			String loginName = req.get("loginName", null);
			User u = backend.findUser(loginName);
			if (u == null || !String.valueOf(u.id).equals(req.get("userId"))
					|| !req.get("verCode", "").equals(veriCodes.get(loginName))) {
				return Backend.ok(new JSONObject().put("checkResult", "1"));
			}
			veriCodes.remove(loginName);
			u.password = req.get("password");
			return Backend.ok(new JSONObject().put("checkResult", "2"));
		});
		// 注销：结束本次会话
		backend.on("/user/userSignOut", false, req -> {
			if (req.token != null) {
				backend.sessions.remove(req.token);
			}
			return Backend.ok(null);
		});
		// 设备号或用户ID对应的用户信息、目标和今天的步数；按用户ID查询须登录
		backend.on("/user/getUserInfo", false, req -> {
			if (req.get("userId", null) != null && req.user == null) {
				return Backend.code("3");
			}
			User u = backend.findUser(req.get("userId"));
			if (u == null && backend.device.byNumber(req.get("deviceNumber")) != null) {
				u = backend.findUser(backend.device.byNumber(req.get("deviceNumber")).userId);
			}
			JSONObject datas = new JSONObject().put("userId", u == null ? "" : String.valueOf(u.id))
					.put("userName", u == null ? "" : u.name).put("headUrl", u == null ? "" : u.headUrl)
					.put("target", u == null ? "" : String.valueOf(u.target))
					.put("currentSteps", String.valueOf(u == null ? 0 : backend.sports.todaySteps(u.id)))
					.put("runTime", 0).put("defaultGroupId", "");
			return Backend.ok(datas);
		});
	}

	/** A new user; login names are the phone number and the e-mail. */
	public User addUser(String name, String phone, String email, String password) {
		User u = new User();
		u.id = backend.users.size() + 1;
		u.number = String.valueOf(100000 + u.id);
		u.name = name;
		u.phone = phone;
		u.email = email;
		u.password = password;
		backend.users.add(u);
		return u;
	}

	/** A made-up 6-digit code, printed where the gateway would have sent it. */
	private String send(String how, String to) {
		String code = String.format("%06d", random.nextInt(1000000));
		System.out.println(how + " code for " + to + ": " + code);
		return code;
	}

	/** The answer of a successful login: a new session and what the app stores about the user. */
	JSONObject login(User u) throws Exception {
		return new JSONObject().put("isLogin", "1").put("token", backend.newSession(u))
				.put("userId", String.valueOf(u.id)).put("userNumber", u.number).put("userName", u.name)
				.put("headUrl", u.headUrl).put("phoneNumber", u.phone == null ? "" : u.phone)
				.put("email", u.email == null ? "" : u.email).put("targetSteps", String.valueOf(u.target));
	}
}

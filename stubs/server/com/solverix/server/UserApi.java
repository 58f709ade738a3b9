/*
 * Replacement server, user paths: login (the contract of NetworkUtils' re-login) and the main screen's user info.
 */
package com.solverix.server;

import com.solverix.server.Backend.User;

import org.json.JSONObject;

public class UserApi {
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
		// 设备号或用户ID对应的用户信息、目标和今天的步数
		backend.on("/user/getUserInfo", false, req -> {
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

	/** The answer of a successful login: a new session and what the app stores about the user. */
	JSONObject login(User u) throws Exception {
		return new JSONObject().put("isLogin", "1").put("token", backend.newSession(u))
				.put("userId", String.valueOf(u.id)).put("userNumber", u.number).put("userName", u.name)
				.put("headUrl", u.headUrl).put("phoneNumber", u.phone == null ? "" : u.phone)
				.put("email", u.email == null ? "" : u.email).put("targetSteps", String.valueOf(u.target));
	}
}

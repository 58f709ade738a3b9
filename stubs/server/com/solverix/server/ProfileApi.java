/*
 * Replacement server, profile and settings paths: the profile page (with this month's step figures), nickname and
 * mood, the head picture, height/weight/birthday, the step target, the four setting flags and feedback.
 */
package com.solverix.server;

import com.solverix.server.Backend.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ProfileApi {
	/** The four setting flags as SettingActivity sends them; each is on ("1") until the user turns it off. */
	public static final String[] FLAGS = { "isMsgRemind", "isStepsPeek", "isAuthFriend", "isAuthGroup" };
	/** Feedback texts: {userId, content} */
	public final List<String[]> feedback = new ArrayList<String[]>();
	private final Backend backend;

	ProfileApi(Backend backend) {
		this.backend = backend;
		// 个人资料（自己或好友）：昵称、号码、心情、头像和本月的平均、最高步数
		backend.on("/user/getPersonalInfo", true, req -> {
			User u = backend.findUser(req.get("friendUserId", req.get("userId")));
			if (u == null) {
				return Backend.code("1");
			}
			int days = 0, total = 0, highest = 0;
			for (Map.Entry<Long, int[]> day : backend.sports.steps.getOrDefault(u.id, new TreeMap<Long, int[]>())
					.tailMap(monthStart()).entrySet()) {
				int steps = backend.sports.daySteps(u.id, day.getKey());
				days++;
				total += steps;
				highest = Math.max(highest, steps);
			}
			return Backend.ok(new JSONObject().put("userName", u.name).put("userNumber", u.number).put("mood", u.mood)
					.put("monthlyAveSteps", String.valueOf(days == 0 ? 0 : total / days))
					.put("heightSteps", String.valueOf(highest)).put("headUrl", u.headUrl));
		});
		// 修改昵称（nickName）或心情（mood）
		backend.on("/user/updateUser", true, req -> {
			if (req.get("nickName") != null) {
				req.user.name = req.get("nickName");
			}
			if (req.get("mood") != null) {
				req.user.mood = req.get("mood");
			}
			return Backend.ok(null);
		});
		// 上传头像：保存图片，返回可以取回它的地址
		backend.on("/user/uploadPic", true, req -> {
			byte[] data = req.files.get("file");
			if (data == null || data.length == 0) {
				return Backend.ok(new JSONObject().put("isUpload", "0").put("headUrl", req.user.headUrl));
			}
			req.user.headUrl = backend.keepFile(data, ".jpg");
			return Backend.ok(new JSONObject().put("isUpload", "1").put("headUrl", req.user.headUrl));
		});
		// 身高、体重、生日、性别和四个设置项
		backend.on("/user/toSettingUserInfo", true, req -> Backend.ok(settings(req.user)
				.put("userName", req.user.name).put("birthday", req.user.info.getOrDefault("birthday", ""))
				.put("height", req.user.info.getOrDefault("height", "")).put("weight", req.user.info.getOrDefault("weight", ""))
				.put("gender", req.user.info.getOrDefault("gender", ""))));
		backend.on("/user/updatePersonalInfo", true, req -> {
			if (!number(req.get("height")) || !number(req.get("weight"))) {
				return Backend.code("1");
			}
			req.user.info.put("height", req.get("height"));
			req.user.info.put("weight", req.get("weight"));
			req.user.info.put("birthday", req.get("birthday", ""));
			return Backend.ok(null);
		});
		backend.on("/user/settingUserTarget", true, req -> {
			int target = req.getInt("targetSteps", 0);
			if (target <= 0) {
				return Backend.code("1");
			}
			req.user.target = target;
			return Backend.ok(null);
		});
		// 改一个设置项（"1"/"0"），返回四个设置项的当前值
		backend.on("/user/settingUserInfo", true, req -> {
			for (String flag : FLAGS) {
				if (req.get(flag) != null) {
					req.user.info.put(flag, "1".equals(req.get(flag)) ? "1" : "0");
				}
			}
			return Backend.ok(settings(req.user));
		});
		backend.on("/user/receiveUserFeedback", true, req -> {
			if (req.get("content", "").trim().length() == 0) {
				return Backend.code("1");
			}
			feedback.add(new String[] { String.valueOf(req.user.id), req.get("content") });
			return Backend.ok(null);
		});
	}

	/** Whether the user has the flag on (flags are on until turned off). */
	public boolean flag(User u, String name) {
		return !"0".equals(u.info.get(name));
	}

	/** The four flags as JSON booleans (the app reads them with getBoolean). */
	private JSONObject settings(User u) throws Exception {
		JSONObject datas = new JSONObject();
		for (String flag : FLAGS) {
			datas.put(flag, flag(u, flag));
		}
		return datas;
	}

	private static boolean number(String s) {
		try {
			return Double.parseDouble(s) > 0;
		} catch (Exception e) {
			return false;
		}
	}

	private static long monthStart() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		return SportsApi.midnight(c).getTimeInMillis();
	}
}

/*
 * Replacement server, device paths: binding a phone (by its UUID) to a step device in two steps or from a YTK
 * device's last three days' steps, the bind check, a user's bound devices (list, detail, unbind) and the phone models.
 */
package com.solverix.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceApi {
	/** A bound step device. */
	public static class Device {
		public String number, uuid, type = "0", userId;
		public long bindDate;
		public String beforeUserName;
		public long beforeBindDate;
		/** A YTK device's steps of the three days before its bind, as the user read them off it. */
		public int[] ytkSteps;
	}

	public final List<Device> devices = new ArrayList<Device>();
	/** The first step count that each phone sent, kept until step two. */
	private final Map<String, Integer> firstSteps = new HashMap<String, Integer>();
	/** Phone model and brand -> "1"/"0", whether its accelerometer counts with the screen off. */
	public final Map<String, String> phoneModels = new HashMap<String, String>();
	private final Backend backend;

	DeviceApi(Backend backend) {
		this.backend = backend;
		backend.on("/device/isBind", false, req -> {
			Device d = byUuid(req.get("UUID"));
			return Backend.ok(new JSONObject().put("isBind", d != null).put("deviceNumber", d == null ? "" : d.number));
		});
		backend.on("/device/stepOneBind", false, req -> {
			int steps = req.getInt("steps", -1);
			if (req.get("UUID") == null || steps < 0) {
				return Backend.code("1");
			}
			firstSteps.put(req.get("UUID"), steps);
			return Backend.ok(null);
		});
		// 第二次的步数不小于第一次时，认为两次计数来自同一台设备，完成绑定
		backend.on("/device/stepTwoBind", false, req -> {
			Integer first = firstSteps.get(req.get("UUID"));
			int steps = req.getInt("steps", -1);
			if (first == null || steps < first) {
				return Backend.ok(new JSONObject().put("status", "0").put("deviceNumber", ""));
			}
			firstSteps.remove(req.get("UUID"));
			return Backend.ok(bind(req.get("UUID"), req.get("userId"), "0"));
		});
		// 服务器没有YTK设备的数据，无从核对三天的步数：记下这三个数，把本机的设备绑定给该用户
		backend.on("/device/bindYTKDevice", true, req -> {
			int[] steps = { req.getInt("firstSteps", -1), req.getInt("secondSteps", -1), req.getInt("thirdSteps", -1) };
			if (req.get("UUID") == null || steps[0] < 0 || steps[1] < 0 || steps[2] < 0) {
				return Backend.ok(new JSONObject().put("status", "0").put("deviceNumber", ""));
			}
			JSONObject datas = bind(req.get("UUID"), req.get("userId"), req.get("deviceType", "0"));
			byUuid(req.get("UUID")).ytkSteps = steps;
			return Backend.ok(datas);
		});
		backend.on("/user/getUserBindedDeviceList", true, req -> {
			JSONArray list = new JSONArray();
			for (Device d : devices) {
				if (d.userId != null && d.userId.equals(req.get("userId"))) {
					list.put(new JSONObject().put("deviceNumber", d.number).put("deviceType", d.type)
							.put("electricQuantity", ""));
				}
			}
			return Backend.ok(new JSONObject().put("deviceList", list));
		});
		backend.on("/device/getDeviceDetail", true, req -> {
			Device d = owned(req);
			if (d == null) {
				return Backend.code("1");
			}
			return Backend.ok(new JSONObject().put("deviceNumber", d.number).put("deviceType", d.type)
					.put("bindDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(d.bindDate)))
					.put("electricQuantity", ""));
		});
		// 解除绑定：设备不再属于该用户，仍对应原来的手机
		backend.on("/device/removeDeviceBind", true, req -> {
			Device d = owned(req);
			if (d == null) {
				return Backend.code("1");
			}
			d.userId = null;
			return Backend.ok(null);
		});
		backend.on("/device/savePhoneModel", false, req -> {
			if (req.get("model") == null || req.get("isSupportSensor") == null) {
				return Backend.code("1");
			}
			phoneModels.put(req.get("brand", "") + " " + req.get("model"), req.get("isSupportSensor"));
			return Backend.ok(null);
		});
	}

	/** The device named by the request's deviceNumber, when it is bound to its userId. */
	private Device owned(Backend.Req req) {
		Device d = byNumber(req.get("deviceNumber"));
		return d != null && d.userId != null && d.userId.equals(req.get("userId")) ? d : null;
	}

	public Device byNumber(String number) {
		for (Device d : devices) {
			if (d.number.equals(number)) {
				return d;
			}
		}
		return null;
	}

	public Device byUuid(String uuid) {
		for (Device d : devices) {
			if (d.uuid != null && d.uuid.equals(uuid)) {
				return d;
			}
		}
		return null;
	}

	/** Binds the phone's device to the user; answers status "1" with the previous owner when there was one. */
	public JSONObject bind(String uuid, String userId, String type) throws Exception {
		Device d = byUuid(uuid);
		JSONObject datas = new JSONObject().put("status", "1");
		if (d == null) {
			d = new Device();
			d.uuid = uuid;
			d.number = String.format("%08d", 10000001 + devices.size());
			devices.add(d);
		} else if (d.userId != null && !d.userId.equals(userId)) {
			Backend.User before = backend.findUser(d.userId);
			d.beforeUserName = before == null ? d.userId : before.name;
			d.beforeBindDate = d.bindDate;
			datas.put("beforeBindUserName", d.beforeUserName).put("beforeBindDate", String.valueOf(d.beforeBindDate));
		}
		d.userId = userId;
		d.type = type;
		d.bindDate = System.currentTimeMillis();
		return datas.put("deviceNumber", d.number);
	}
}

/*
 * Replacement server, device paths: binding a phone (by its UUID) to a step device in two steps, and the bind check.
 */
package com.solverix.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeviceApi {
	/** A bound step device. */
	public static class Device {
		public String number, uuid, type = "0", userId;
		public long bindDate;
		public String beforeUserName;
		public long beforeBindDate;
	}

	public final List<Device> devices = new ArrayList<Device>();
	/** The first step count that each phone sent, kept until step two. */
	private final Map<String, Integer> firstSteps = new HashMap<String, Integer>();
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

/*
 * Replacement server, sports paths: the step rows that the phone uploads (one per user and day, 24 hourly counts).
 */
package com.solverix.server;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SportsApi {
	/** userId -> (local midnight in ms -> the day's hourly counts) */
	public final Map<Integer, TreeMap<Long, int[]>> steps = new HashMap<Integer, TreeMap<Long, int[]>>();

	SportsApi(Backend backend) {
		// 上传一天的每小时步数，同一天再次上传时覆盖
		backend.on("/report/mobileRunning", false, req -> {
			int userId = req.getInt("userId", -1);
			long day = Long.parseLong(req.get("time", "0"));
			if (backend.findUser(String.valueOf(userId)) == null || day <= 0) {
				return Backend.code("1");
			}
			String[] hours = req.get("steps", "").split(",");
			int[] counts = new int[24];
			for (int i = 0; i < hours.length && i < 24; i++) {
				counts[i] = hours[i].trim().length() == 0 ? 0 : Integer.parseInt(hours[i].trim());
			}
			steps.computeIfAbsent(userId, k -> new TreeMap<Long, int[]>()).put(day, counts);
			return Backend.ok(null);
		});
	}

	public int daySteps(int userId, long day) {
		int[] counts = steps.getOrDefault(userId, new TreeMap<Long, int[]>()).get(day);
		int total = 0;
		for (int i = 0; counts != null && i < counts.length; i++) {
			total += counts[i];
		}
		return total;
	}

	public int todaySteps(int userId) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return daySteps(userId, c.getTimeInMillis());
	}
}

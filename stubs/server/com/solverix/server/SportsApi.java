/*
 * Replacement server, sports paths: the step rows that the phone uploads (one per user and day, 24 hourly counts) and
 * the month and year reports made from them; runs (their points and map picture) with the records and per-kilometre
 * splits made from them; events (a few made at start, dated from now) with the users who joined them.
 */
package com.solverix.server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class SportsApi {
	/** A run: its points in time order, each {time ms, metres from the start, longitude, latitude}. */
	public static class Run {
		public int id, userId;
		public String eventId = "", headUrl = "";
		public final List<double[]> points = new ArrayList<double[]>();
	}

	/** An event and the users who joined it. */
	public static class Event {
		public int id;
		public String title, desc, headUrl;
		public long begin, end;
		public final Set<Integer> joined = new LinkedHashSet<Integer>();
	}

	private static final long DAY = 24 * 3600 * 1000L;
	/** userId -> (local midnight in ms -> the day's hourly counts) */
	public final Map<Integer, TreeMap<Long, int[]>> steps = new HashMap<Integer, TreeMap<Long, int[]>>();
	public final List<Run> runs = new ArrayList<Run>();
	public final List<Event> events = new ArrayList<Event>();
	private final Backend backend;

	SportsApi(Backend backend) {
		this.backend = backend;
		long now = System.currentTimeMillis();
		event("晨跑打卡", "每天跑三公里，坚持一周。", now - DAY, now + 6 * DAY, 0xE8743B);
		event("城市十公里", "沿江十公里，报名后当天在活动列表中开始跑步。", now + 3 * DAY, now + 4 * DAY, 0x3B8EE8);
		event("春季健步走", "一起走出春天。", now - 20 * DAY, now - 10 * DAY, 0x5BB85B);
		event("午间快跑", "午间三公里，开始后在活动列表中点它开始跑步。", now + 120000, now + DAY, 0xB85BB8);
		reports(backend);
		runs(backend);
		events(backend);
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
		return daySteps(userId, midnight(Calendar.getInstance()).getTimeInMillis());
	}

	/** The calendar set to local midnight of its day. */
	public static Calendar midnight(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** The month's daily steps and the year's monthly averages, each with the period before it to load next. */
	private void reports(Backend backend) {
		backend.on("/report/getMonthlyReport", false, req -> {
			Calendar c = periodStart(req.get("date", "0"), false);
			int userId = reportUser(req);
			JSONObject datas = period(c, userId, Calendar.MONTH);
			for (int d = 1; d <= c.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
				Calendar day = (Calendar) c.clone();
				day.set(Calendar.DAY_OF_MONTH, d);
				datas.put(String.valueOf(d), String.valueOf(daySteps(userId, day.getTimeInMillis())));
			}
			return Backend.ok(datas);
		});
		// 每月的平均步数：该月有记录的各天步数之和除以这些天数
		backend.on("/report/getYearAveReport", false, req -> {
			Calendar c = periodStart(req.get("date", "0"), true);
			int userId = reportUser(req);
			JSONObject datas = period(c, userId, Calendar.YEAR);
			for (int m = 1; m <= 12; m++) {
				Calendar from = (Calendar) c.clone();
				from.set(Calendar.MONTH, m - 1);
				Calendar to = (Calendar) from.clone();
				to.add(Calendar.MONTH, 1);
				Map<Long, int[]> days = rows(userId).subMap(from.getTimeInMillis(), to.getTimeInMillis());
				int sum = 0;
				for (long day : days.keySet()) {
					sum += daySteps(userId, day);
				}
				datas.put(String.valueOf(m), String.valueOf(days.isEmpty() ? 0 : sum / days.size()));
			}
			return Backend.ok(datas);
		});
	}

	/** reportDate (the period's first day), the periods before and after it, and whether steps exist before it. */
	private JSONObject period(Calendar start, int userId, int field) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		Calendar before = (Calendar) start.clone();
		before.add(field, -1);
		Calendar after = (Calendar) start.clone();
		after.add(field, 1);
		return new JSONObject().put("reportDate", f.format(start.getTime())).put("beforeDate", f.format(before.getTime()))
				.put("afterDate", f.format(after.getTime()))
				.put("isExistsData", rows(userId).headMap(start.getTimeInMillis()).isEmpty() ? "0" : "1");
	}

	/** Local midnight of the first day of the month (or year) holding date, yyyy-MM-dd or "0" for today. */
	private static Calendar periodStart(String date, boolean year) throws Exception {
		Calendar c = Calendar.getInstance();
		if (!"0".equals(date)) {
			c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		}
		c.set(year ? Calendar.DAY_OF_YEAR : Calendar.DAY_OF_MONTH, 1);
		return midnight(c);
	}

	/** The report's user: userId, else the user whom the device is bound to (-1: nobody). */
	private int reportUser(Backend.Req req) {
		Backend.User u = backend.findUser(req.get("userId"));
		DeviceApi.Device d = backend.device.byNumber(req.get("deviceNumber"));
		if (u == null && d != null) {
			u = backend.findUser(d.userId);
		}
		return u == null ? -1 : u.id;
	}

	private TreeMap<Long, int[]> rows(int userId) {
		return steps.getOrDefault(userId, new TreeMap<Long, int[]>());
	}

	private void runs(Backend backend) {
		// 跑步页一次上传所有未上传的路线，每条路线带它的点，截图按同样的顺序；重发的路线（首点时间相同）不再记录
		backend.on("/roadmap/recordLocation", true, req -> {
			if (req.get("recordJsonArray") == null) {
				return point(req);
			}
			List<byte[]> images = new ArrayList<byte[]>();
			for (Map.Entry<String, byte[]> part : req.parts) {
				if ("image".equals(part.getKey())) {
					images.add(part.getValue());
				}
			}
			JSONArray all = new JSONArray(req.get("recordJsonArray"));
			for (int i = 0; i < all.length(); i++) {
				JSONArray points = all.getJSONArray(i);
				if (points.length() == 0 || sent(req.user.id, points.getJSONObject(0).getLong("time"))) {
					continue;
				}
				Run run = newRun(req.user.id, points.getJSONObject(0).optString("eventId"));
				for (int j = 0; j < points.length(); j++) {
					JSONObject p = points.getJSONObject(j);
					run.points.add(new double[] { p.getLong("time"), p.getDouble("distance"), p.getDouble("longitude"),
							p.getDouble("latitude") });
				}
				if (i < images.size() && images.get(i) != null) {
					run.headUrl = backend.keepFile(images.get(i), ".jpg");
				}
			}
			return Backend.ok(null);
		});
		// 边跑边传：开始时建路线，之后每个点、结束点和截图各传一次
		backend.on("/roadmap/beginRun", true, req -> {
			Run run = newRun(req.user.id, "");
			add(run, req);
			return Backend.ok(new JSONObject().put("roadmapId", String.valueOf(run.id)));
		});
		backend.on("/roadmap/endRun", true, this::point);
		backend.on("/roadmap/uploadMapPic", true, req -> {
			Run run = run(req);
			if (run == null || req.files.get("file") == null) {
				return Backend.code("1");
			}
			run.headUrl = backend.keepFile(req.files.get("file"), ".jpg");
			return Backend.ok(new JSONObject().put("roadmapId", String.valueOf(run.id)).put("isUpload", "1")
					.put("headUrl", run.headUrl));
		});
		// 跑步记录，新的在前，分页；本月的距离、配速和热量合计
		backend.on("/roadmap/getRunHistory", true, req -> {
			List<Run> mine = new ArrayList<Run>();
			for (Run r : runs) {
				if (r.userId == req.user.id && !r.points.isEmpty()) {
					mine.add(r);
				}
			}
			mine.sort((a, b) -> Double.compare(b.points.get(0)[0], a.points.get(0)[0]));
			long month = periodStart("0", false).getTimeInMillis();
			int count = req.getInt("count", 10), first = (req.getInt("currentPage", 1) - 1) * count;
			double metres = 0, ms = 0;
			JSONArray list = new JSONArray();
			for (int i = 0; i < mine.size(); i++) {
				Run r = mine.get(i);
				if (r.points.get(0)[0] >= month) {
					metres += metres(r);
					ms += time(r);
				}
				if (i >= first && i < first + count) {
					list.put(new JSONObject().put("roadmapId", String.valueOf(r.id)).put("runDate", (long) r.points.get(0)[0])
							.put("distance", km(metres(r))).put("pace", pace(time(r), metres(r)))
							.put("spendTime", clock(time(r))).put("headUrl", r.headUrl));
				}
			}
			return Backend.ok(new JSONObject().put("currentDistance", km(metres)).put("currentPace", pace(ms, metres))
					.put("currentCal", cal(req.user, metres)).put("roadmapList", list));
		});
		// 一次跑步：合计、轨迹和范围，以及每公里分段（到达整公里的时间按前后两点插值）
		backend.on("/roadmap/getRunDetailHistory", true, req -> {
			Run r = run(req);
			if (r == null || r.points.isEmpty()) {
				return Backend.code("1");
			}
			double[] box = { 180, -180, 90, -90 };
			JSONArray track = new JSONArray(), splits = new JSONArray();
			double[] prev = r.points.get(0);
			double splitStart = prev[0];
			for (double[] p : r.points) {
				box[0] = Math.min(box[0], p[2]);
				box[1] = Math.max(box[1], p[2]);
				box[2] = Math.min(box[2], p[3]);
				box[3] = Math.max(box[3], p[3]);
				track.put(new JSONObject().put("roadmapId", String.valueOf(r.id)).put("longitude", String.valueOf(p[2]))
						.put("latitude", String.valueOf(p[3])));
				for (double mark = (splits.length() + 1) * 1000.0; p[1] >= mark; mark += 1000) {
					double at = prev[0] + (p[0] - prev[0]) * (mark - prev[1]) / (p[1] - prev[1]);
					splits.put(split(r, 1000, at - splitStart));
					splitStart = at;
				}
				prev = p;
			}
			if (metres(r) > splits.length() * 1000.0) {
				splits.put(split(r, metres(r) - splits.length() * 1000.0, prev[0] - splitStart));
			}
			return Backend.ok(new JSONObject().put("totalDistance", km(metres(r))).put("totalTime", clock(time(r)))
					.put("totalPace", pace(time(r), metres(r))).put("totalCal", cal(req.user, metres(r)))
					.put("minLongitude", String.valueOf(box[0])).put("maxLongitude", String.valueOf(box[1]))
					.put("minLatitude", String.valueOf(box[2])).put("maxLatitude", String.valueOf(box[3]))
					.put("roadmapList", track).put("kilometerList", splits));
		});
	}

	private Run newRun(int userId, String eventId) {
		Run run = new Run();
		run.id = runs.size() + 1;
		run.userId = userId;
		run.eventId = eventId;
		runs.add(run);
		return run;
	}

	/** The user's run roadmapId, or null. */
	private Run run(Backend.Req req) {
		for (Run r : runs) {
			if (r.id == req.getInt("roadmapId", -1) && r.userId == req.user.id) {
				return r;
			}
		}
		return null;
	}

	private boolean sent(int userId, long firstTime) {
		for (Run r : runs) {
			if (r.userId == userId && !r.points.isEmpty() && r.points.get(0)[0] == firstTime) {
				return true;
			}
		}
		return false;
	}

	/** One point sent by itself (time, distance, longitude, latitude) to the user's run roadmapId. */
	private JSONObject point(Backend.Req req) throws Exception {
		Run run = run(req);
		if (run == null) {
			return Backend.code("1");
		}
		add(run, req);
		return Backend.ok(new JSONObject().put("roadmapId", String.valueOf(run.id)));
	}

	private static void add(Run run, Backend.Req req) {
		run.points.add(new double[] { Long.parseLong(req.get("time")), Double.parseDouble(req.get("distance")),
				Double.parseDouble(req.get("longitude")), Double.parseDouble(req.get("latitude")) });
		// 各点的请求可能先后颠倒到达
		run.points.sort((a, b) -> Double.compare(a[0], b[0]));
	}

	private static double metres(Run r) {
		return r.points.get(r.points.size() - 1)[1];
	}

	private static double time(Run r) {
		return r.points.get(r.points.size() - 1)[0] - r.points.get(0)[0];
	}

	private static JSONObject split(Run r, double metres, double ms) throws Exception {
		return new JSONObject().put("roadmapId", String.valueOf(r.id)).put("kilometer", km(metres))
				.put("spendTime", clock(ms)).put("pace", pace(ms, metres))
				.put("speed", String.format("%.1f", ms > 0 ? metres * 3600 / ms : 0));
	}

	private static String km(double metres) {
		return String.format("%.2f", metres / 1000);
	}

	private static String clock(double ms) {
		long s = Math.round(ms / 1000);
		return (s >= 3600 ? s / 3600 + ":" : "") + String.format("%02d:%02d", s / 60 % 60, s % 60);
	}

	/** Minutes and seconds per kilometre, e.g. 5'30" */
	private static String pace(double ms, double metres) {
		long s = metres > 0 ? Math.round(ms / metres) : 0;
		return String.format("%d'%02d\"", s / 60, s % 60);
	}

	/** kcal ≈ weight (kg, 60 when not given) × km × 1.036 */
	private static String cal(Backend.User u, double metres) {
		String w = u.info.get("weight");
		double kg = w != null && w.matches("[0-9]+(\\.[0-9]+)?") ? Double.parseDouble(w) : 60;
		return String.valueOf(Math.round(kg * metres / 1000 * 1.036));
	}

	private void events(Backend backend) {
		// 活动列表：未开始的在前，days 为 -1 已结束、0 进行中、n 天后开始
		backend.on("/event/getEvents", true, req -> {
			List<Event> sorted = new ArrayList<Event>(events);
			sorted.sort((a, b) -> Long.compare(b.begin, a.begin));
			int count = req.getInt("count", 10), first = (req.getInt("currentPage", 1) - 1) * count;
			JSONArray list = new JSONArray();
			for (int i = first; i < sorted.size() && i < first + count; i++) {
				Event e = sorted.get(i);
				list.put(new JSONObject().put("eventId", String.valueOf(e.id)).put("title", e.title)
						.put("headUrl", e.headUrl).put("days", days(e))
						.put("isJoined", e.joined.contains(req.user.id) ? "1" : "0")
						.put("joinNumber", String.valueOf(e.joined.size())));
			}
			return Backend.ok(new JSONObject().put("eventList", list));
		});
		// 跑步页的提醒：报名了且还没结束的活动
		backend.on("/event/getJoinedCorporate", true, req -> {
			JSONArray list = new JSONArray();
			for (Event e : events) {
				if (e.joined.contains(req.user.id) && days(e) >= 0) {
					list.put(new JSONObject().put("beginDate", e.begin).put("endDate", e.end).put("title", e.title));
				}
			}
			return Backend.ok(new JSONObject().put("corporateList", list));
		});
		// 活动详情页（WebView 打开，不带会话）：报名链接，已报名时显示在本活动中跑了多远
		backend.on("/event/getEventDetail", false, req -> {
			Event e = event(req.get("eventId"));
			Backend.User u = backend.findUser(req.get("userId"));
			if (e == null) {
				return page("<p>活动不存在</p>");
			}
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String html = "<h3>" + e.title + "</h3><img src=\"" + e.headUrl + "\" width=\"96\"><p>" + f.format(e.begin)
					+ " 至 " + f.format(e.end) + "</p><p>" + e.desc + "</p><p>" + e.joined.size() + "人参加</p>";
			if (u != null && e.joined.contains(u.id)) {
				double metres = 0;
				for (Run r : runs) {
					metres += r.userId == u.id && r.eventId.equals(String.valueOf(e.id)) ? metres(r) : 0;
				}
				html += "<p>你已报名，已跑" + km(metres) + "公里</p>";
			} else if (u != null && days(e) >= 0) {
				html += "<a href=\"signUp?userId=" + u.id + "&eventId=" + e.id + "\">报名参加</a>";
			}
			return page(html);
		});
		backend.on("/event/signUp", false, req -> {
			Event e = event(req.get("eventId"));
			Backend.User u = backend.findUser(req.get("userId"));
			if (e == null || u == null || days(e) < 0) {
				return page("<p>不能报名</p>");
			}
			e.joined.add(u.id);
			return page("<p>报名成功：" + e.title + "</p><a href=\"getEventDetail?userId=" + u.id + "&eventId=" + e.id
					+ "\">返回活动</a>");
		});
	}

	/** A new event; its picture is a square of the given colour. */
	public Event event(String title, String desc, long begin, long end, int rgb) {
		Event e = new Event();
		e.id = events.size() + 1;
		e.title = title;
		e.desc = desc;
		e.begin = begin;
		e.end = end;
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, 96, 96);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (java.io.IOException ex) {
			throw new java.io.UncheckedIOException(ex);
		}
		e.headUrl = backend.keepFile(png.toByteArray(), ".png");
		events.add(e);
		return e;
	}

	private Event event(String id) {
		for (Event e : events) {
			if (String.valueOf(e.id).equals(id)) {
				return e;
			}
		}
		return null;
	}

	/** -1 over, 0 under way, else the days until it begins */
	private static int days(Event e) {
		long now = System.currentTimeMillis();
		return now > e.end ? -1 : now >= e.begin ? 0 : (int) ((e.begin - now + DAY - 1) / DAY);
	}

	/** An HTML page as the answer (Backend sends an answer that starts with '<' as text/html). */
	private static JSONObject page(final String body) {
		return new JSONObject() {
			@Override
			public String toString() {
				return "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
			}
		};
	}
}

/*
 * Robolectric tests that drive the sports screens against the backend held by Jobs. Each test logs
 * a user in, seeds steps, routes or events through the same NetworkUtils helpers the app uses,
 * then builds the activity and checks both what it shows and what reached the server. Screens load
 * on their own threads, so assertions first go through waitFor or answered. Location fixes, drags
 * and drawing passes advance the main looper by hand through idle. Map screens are ended through
 * close, and CopyOfRunningActivity tests read the server's runs only through runs, which copies
 * them under the server's lock.
 */
package com.solverix.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.solverix.Jobs;
import com.solverix.R;
import com.solverix.server.Backend;
import com.solverix.server.SportsApi;
import com.solverix.sports.activity.CopyOfRunningActivity;
import com.solverix.sports.activity.EventDetailActivity;
import com.solverix.sports.activity.EventListActivity;
import com.solverix.sports.activity.RecordDetailActivity;
import com.solverix.sports.activity.RecordListActivity;
import com.solverix.sports.activity.ReportActivity;
import com.solverix.sports.activity.RunningActivity;
import com.solverix.sports.activity.StepActivity;
import com.solverix.sports.util.YUtils;
import com.solverix.sports.view.RectView;
import com.solverix.util.NetworkUtils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SportsJobsTest extends Jobs {
	/**
	 * Pairs up alternating keys and values: params("a", "1", "b", "2") gives a=1 and b=2. The
	 * count must be even; an odd count makes kv[i + 1] run past the end and throw.
	 */
	private static List<NameValuePair> params(String... kv) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2) {
			list.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		return list;
	}

	/** The phone's upload of a day's hourly steps, as RunActivity sends it. */
	private void upload(Backend.User u, Calendar day, String hours) throws Exception {
		// hours is a comma-separated list, one step count per hour from midnight, so "2000,0,4000"
		// gives the day 6000 steps, the total the report test expects its bar to show. The time is
		// the day's local midnight from day().
		NetworkUtils.requestUrlByGet(params("userId", "" + u.id, "UUID", "phone", "steps", hours, "time",
				"" + day.getTimeInMillis()), "/report/mobileRunning", sp);
	}

	private static Calendar day(int yearsBack, int monthsBack, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// Pinning the day to 1 before stepping back means the year and month arithmetic never
		// depends on today's day of month; the wanted day is set only afterwards. For example,
		// day(0, 1, 10) is the 10th of the previous month at 00:00:00.000.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.YEAR, -yearsBack);
		c.add(Calendar.MONTH, -monthsBack);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static void drag(View hsv) {
		// Idles a second first so that what the screen posted after its last load runs before the
		// touch. The report test expects this single ACTION_MOVE to make the screen load the
		// earlier period.
		idle(1);
		hsv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0));
	}

	private static void idle(int seconds) {
		// Advances the main looper's clock by the given seconds and runs every message that falls
		// due; idle(0) runs only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A GPS fix, 7 s after the last one (the app asks for one every 6 s). */
	private static void fix(Context c, double lat, double lon) {
		idle(7);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Both stamps are read after the idle, so successive fixes are 7 s apart on both clocks.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The shadow LocationManager hands the fix to the registered listeners, and idle(0) then
		// runs whatever they posted.
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle(0);
	}

	/** Lets the replies of the screens' request threads reach their handlers: waits until those threads have ended,
	 *  then runs the main looper past the next frame (a pending layout holds the handlers' messages back till then). */
	private static void answered() throws Exception {
		// Polls every 20 ms, at most 500 times (about 10 s), while any live thread's class name
		// lies under com.solverix.sports., which catches the screens' own Thread subclasses. After
		// that it goes on regardless.
		for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getClass().getName().startsWith("com.solverix.sports.")); i++) {
			Thread.sleep(20);
		}
		idle(1);
	}

	/** The phone draws its screen (the map takes its screenshot while drawing). */
	/** Ends the screen (onDestroy stops its map and location updates); map2d's own threads may still have a
	 *  drawing pass scheduled, which the window's removal afterwards can trip over: that part is left. */
	private static void close(ActivityController<? extends Activity> c) {
		// The order pause, stop, destroy is the order of leaving a screen. Only destroy's
		// IllegalStateException is swallowed, so a failure in pause or stop still fails the test.
		c.pause().stop();
		try {
			c.destroy();
		} catch (IllegalStateException e) {
			// the window removal after onDestroy
		}
	}

	private static void draw(Activity a) {
		// Renders the whole decor view into an off-screen ARGB bitmap of its current size. The
		// running tests call this after ending a run and only then wait for the run's headUrl.
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static String fetch(String url) throws Exception {
		// Plain GET of a page the backend serves, such as the event detail URL, read whole and
		// decoded as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void reportShowsDailyBarsAndMonthlyAveragesAndLoadsEarlierPeriods() throws Exception {
		Backend.User u = login("report");
		// Today gets 2000, 0 and 4000 steps, 6000 in all. Last month's 10th gets 8000. Last year's
		// 1st and 3rd get 1000 and 3000, which average 2000 for that month.
		upload(u, day(0, 0, Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), "2000,0,4000");
		upload(u, day(0, 1, 10), "8000");
		upload(u, day(1, 0, 1), "1000");
		upload(u, day(1, 0, 3), "3000");
		ReportActivity a = Robolectric.buildActivity(ReportActivity.class).setup().get();
		// Screen height is the first argument of every expected YUtils.getCylinHeight value below.
		int h = a.getWindowManager().getDefaultDisplay().getHeight();
		LinearLayout bars = a.findViewById(R.id.month_rect_ll), labels = a.findViewById(R.id.report_x_ll);
		int days = day(0, 0, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
		int before = day(0, 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
		// One bar per day of the current month, for example 30 in a 30-day month; before is the
		// previous month's length, the number of bars the chart grows by after the drag.
		waitFor(() -> bars.getChildCount() == days);
		idle(3);
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// Bars are in day order, so today's bar sits at index today - 1.
		RectView bar = (RectView) bars.getChildAt(today - 1);
		assertEquals(YUtils.getCylinHeight(h, 20000, 6000), bar.getLayoutParams().height);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day(0, 0, today).getTime()),
				ShadowToast.getTextOfLatestToast());

		// 拖到最左边：上个月的柱形和刻度放在前面
		drag(a.findViewById(R.id.month_report_hsv));
		// Last month's bars are put in front, so its 10th is child 9 and every bar of the current
		// month shifts right by before.
		waitFor(() -> bars.getChildCount() == days + before);
		idle(3);
		RectView tenth = (RectView) bars.getChildAt(9);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day(0, 1, 10).getTime()), tenth.getDate());
		assertEquals(YUtils.getCylinHeight(h, 20000, 8000), tenth.getLayoutParams().height);
		assertEquals(days + before, labels.getChildCount());
		// Labels follow the same order: index before - 1 holds the last day of last month and
		// index before holds the current month's 1st.
		assertEquals("" + before, ((TextView) labels.getChildAt(before - 1)).getText());
		assertEquals("1", ((TextView) labels.getChildAt(before)).getText());

		// 年：每月平均步数；上一年有数据时拖到最左边加载上一年
		a.findViewById(R.id.year_chart_tab_btn).performClick();
		LinearLayout years = a.findViewById(R.id.year_rect_ll);
		waitFor(() -> years.getChildCount() == 12);
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// One bar per month; the current month's only day with data averages 6000.
		assertEquals(YUtils.getCylinHeight(h, 10000, 6000), years.getChildAt(month).getLayoutParams().height);
		drag(a.findViewById(R.id.year_report_hsv));
		// Last year's 12 months go in front, so index month now holds last year's same month,
		// whose two days average (1000 + 3000) / 2 = 2000.
		waitFor(() -> years.getChildCount() == 24);
		assertEquals(YUtils.getCylinHeight(h, 10000, 2000), years.getChildAt(month).getLayoutParams().height);
		assertEquals(24, ((LinearLayout) a.findViewById(R.id.year_report_x_ll)).getChildCount());
		// 没有更早的数据
		drag(a.findViewById(R.id.year_report_hsv));
		assertEquals(a.getString(R.string.is_not_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void runningDrawsTrackAddsDistanceAndUploadsRun() throws Exception {
		Backend.User u = login("runner");
		ActivityController<RunningActivity> c = Robolectric.buildActivity(RunningActivity.class).setup();
		RunningActivity a = c.get();
		// The fix before Begin gives the run its starting point at 31.2, 121.4.
		fix(a, 31.2, 121.4);
		a.findViewById(R.id.begin_run_iv).performClick();
		for (int i = 1; i <= 3; i++) {
			// Each 0.001-degree step of latitude is about 111 m, so the three steps add about 333
			// m.
			fix(a, 31.2 + i * 0.001, 121.4);
		}
		a.findViewById(R.id.end_run_iv).performClick();
		draw(a);
		waitFor(() -> server.sports.runs.stream().anyMatch(r -> r.userId == u.id));
		// Filtering on userId picks this test's run out of the server's list.
		SportsApi.Run run = server.sports.runs.stream().filter(r -> r.userId == u.id).findFirst().get();
		// 起点和三个点，每段约111米，累计距离
		assertEquals(4, run.points.size());
		// As these asserts read it, each point is an array whose index 1 holds the cumulative
		// distance in metres and whose index 3 holds the latitude.
		assertEquals(31.2, run.points.get(0)[3], 1e-9);
		assertEquals(0, run.points.get(0)[1], 0);
		assertEquals(333, run.points.get(3)[1], 2);
		assertTrue(run.headUrl.length() > 0);
		// The last path segment of headUrl is the key under which the backend kept the uploaded
		// picture's bytes.
		assertTrue(server.uploads.get(run.headUrl.substring(run.headUrl.lastIndexOf('/') + 1)).length > 0);

		// 扫一扫菜单
		assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.scan_running_item) != null);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.scan_running_item));
		assertEquals("com.solverix.google.zxing.CaptureActivity", started(a));
		close(c);
	}

	@Test
	public void recordsListRunsAndShowTrackAndSplits() throws Exception {
		Backend.User u = login("records");
		// 跑步页上传的一条路线：每250米75秒，共2350米
		JSONArray points = new JSONArray();
		// t0 lies 15 minutes back, so the whole 705 s route is in the past.
		long t0 = System.currentTimeMillis() - 900000;
		// i runs from 0 to 10, and m = min(i * 250, 2350) gives 0, 250, ..., 2250, then 2350 for i
		// = 10. At 300 ms per metre, 250 m takes 75 s and the whole 2350 m takes 705 s, which is
		// 11:45 at a pace of 5'00" per km.
		for (int i = 0; i <= 10; i++) {
			int m = Math.min(i * 250, 2350);
			points.put(new JSONObject().put("time", "" + (t0 + m * 300L)).put("distance", "" + m)
					.put("longitude", "" + (121.4 + m / 100000.0)).put("latitude", "31.2").put("eventId", ""));
		}
		// recordJsonArray wraps the route in an outer array, and a single null file goes
		// alongside; resultCode "0" is the accepted answer.
		JSONObject answer = NetworkUtils.requestUrlByPost(params("userId", "" + u.id, "recordJsonArray",
				new JSONArray().put(points).toString()), new java.io.File[] { null }, "/roadmap/recordLocation", sp);
		assertEquals("0", answer.getString("resultCode"));

		RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.running_record_plv);
		// The list loads on its own thread, so its adapter appears only after the reply; a count
		// of 1 means the one uploaded route.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("2.35", ((TextView) row.findViewById(R.id.record_run_distance_tv)).getText());
		assertEquals("配速 5'00\"", ((TextView) row.findViewById(R.id.record_run_pace_tv)).getText());
		assertEquals("11:45", ((TextView) row.findViewById(R.id.record_run_spend_time_tv)).getText());
		assertEquals("2.35" + list.getString(R.string.kilometer),
				((TextView) list.findViewById(R.id.running_record_cur_month_distance_tv)).getText());
		// The row click starts RecordDetailActivity, and that intent is reused to build the detail
		// screen.
		lv.performItemClick(row, 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(RecordDetailActivity.class.getName(), open.getComponent().getClassName());

		RecordDetailActivity detail = Robolectric.buildActivity(RecordDetailActivity.class, open).setup().get();
		ListView km = detail.findViewById(R.id.running_record_kilometer_plv);
		waitFor(() -> km.getAdapter() != null);
		// 总距离在上方，这一栏是用时
		assertEquals("2.35", ((TextView) detail.findViewById(R.id.total_distance_tv)).getText());
		assertEquals("11:45", ((TextView) detail.findViewById(R.id.running_record_distance_tv)).getText());
		assertEquals("5'00\"", ((TextView) detail.findViewById(R.id.running_record_pace_tv)).getText());
		// 表头和三段：1公里、1公里、0.35公里
		assertEquals(4, km.getAdapter().getCount());
		// The splits are 1000 m in 300 s (05:00), another 1000 m, and the last 350 m in 105 s
		// (01:45). The speed of 12.0 is 3600 s divided by 300 s per km.
		View last = km.getAdapter().getView(3, null, km);
		assertEquals("01:45", ((TextView) last.findViewById(R.id.spend_time_tv)).getText());
		assertEquals("05:00", ((TextView) km.getAdapter().getView(1, null, km).findViewById(R.id.spend_time_tv)).getText());
		assertEquals("时速 12.0", ((TextView) last.findViewById(R.id.speed_tv)).getText());
	}

	/** The event's row in the list (its map), after the list has loaded every page. */
	private static int row(ListView lv, SportsApi.Event e) {
		// Linear scan comparing each row map's title to the event's. If the title is absent,
		// getItem runs past the adapter's end and throws, so the list must already hold every
		// page.
		int pos = 0;
		while (!e.title.equals(((java.util.Map<?, ?>) lv.getAdapter().getItem(pos)).get("title"))) {
			pos++;
		}
		return pos;
	}

	private ListView events(EventListActivity list) throws Exception {
		ListView lv = list.findViewById(R.id.events_plv);
		// The first page holds 10 rows. Selecting row 9 scrolls to the list's end, and the wait
		// then needs the count to reach every event on the server, so later pages must load.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10);
		lv.setSelection(9);
		waitFor(() -> lv.getAdapter().getCount() == server.sports.events.size());
		return lv;
	}

	@Test
	public void eventsPagedJoinedOnTheirPageAndRun() throws Exception {
		Backend.User u = login("eventer");
		long now = System.currentTimeMillis();
		for (int i = 0; i < 8; i++) {
			// Eight events start 10 to 17 days ahead, each lasting a day; soon starts in 3 s, and
			// under is the first event the server lists.
			server.sports.event("健步走" + i, "", now + (i + 10) * 86400000L, now + (i + 11) * 86400000L, 0x999999);
		}
		SportsApi.Event soon = server.sports.event("快跑", "", now + 3000, now + 86400000L, 0x999999);
		SportsApi.Event under = server.sports.events.get(0);
		EventListActivity list = Robolectric.buildActivity(EventListActivity.class).setup().get();
		ListView lv = events(list);
		// 进行中但未报名：点了不打开
		lv.performItemClick(null, row(lv, under), 0);
		assertNull(started(list));

		// 未开始的活动：详情页（WebView）上报名
		View item = lv.getAdapter().getView(row(lv, soon), null, lv);
		// The days label is formatted with "1" for the event starting in 3 s.
		assertEquals(MessageFormat.format(list.getString(R.string.event_days), "1"),
				((TextView) item.findViewById(R.id.event_days_iv)).getText());
		lv.performItemClick(item, row(lv, soon), 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals("" + soon.id, detail.getStringExtra("eventId"));
		EventDetailActivity d = Robolectric.buildActivity(EventDetailActivity.class, detail).setup().get();
		String url = shadowOf((WebView) d.findViewById(R.id.event_detail_wv)).getLastLoadedUrl();
		String page = fetch(url);
		// The sign-up link is the href just before the 报名参加 anchor text, resolved against the page
		// URL in case it is relative.
		String href = page.substring(page.indexOf("href=\"") + 6, page.indexOf("\">报名参加"));
		assertTrue(fetch(new URL(new URL(url), href).toString()).contains("报名成功"));
		assertTrue(soon.joined.contains(u.id));
		// 页面的脚本调用 eventSignUp.returnAPP() 关闭详情页（只有标注的方法对脚本可见）
		Object bridge = shadowOf((WebView) d.findViewById(R.id.event_detail_wv)).getJavascriptInterface("eventSignUp");
		// Reflection finds returnAPP on the bridge object; setAccessible lets it be invoked even
		// when the bridge's class is not public.
		Method back = bridge.getClass().getMethod("returnAPP");
		assertTrue(back.isAnnotationPresent(JavascriptInterface.class));
		back.setAccessible(true);
		back.invoke(bridge);
		assertTrue(d.isFinishing());

		// 开始后：点它带 eventId 开始跑步，跑步页提醒报名的活动，定位后自动开始，路线属于该活动
		Thread.sleep(Math.max(0, soon.begin - System.currentTimeMillis()));
		EventListActivity again = Robolectric.buildActivity(EventListActivity.class).setup().get();
		ListView lv2 = events(again);
		lv2.performItemClick(null, row(lv2, soon), 0);
		Intent run = shadowOf(again).getNextStartedActivity();
		assertEquals(RunningActivity.class.getName(), run.getComponent().getClassName());
		assertEquals("" + soon.id, run.getStringExtra("eventId"));
		ActivityController<RunningActivity> c = Robolectric.buildActivity(RunningActivity.class, run).setup();
		RunningActivity r = c.get();
		ListView joined = r.findViewById(R.id.joined_corporate_lv);
		waitFor(() -> joined.getAdapter() != null);
		assertTrue(((TextView) joined.getAdapter().getView(0, null, joined).findViewById(R.id.corporate_desc_tv))
				.getText().toString().contains(soon.title));
		fix(r, 30.0, 120.0);
		// Two fixes 0.001 degrees apart, about 111 m, which the detail page shows as 0.11 km.
		fix(r, 30.001, 120.0);
		r.findViewById(R.id.end_run_iv).performClick();
		draw(r);
		waitFor(() -> server.sports.runs.stream().anyMatch(x -> x.userId == u.id));
		assertEquals("" + soon.id, server.sports.runs.stream().filter(x -> x.userId == u.id).findFirst().get().eventId);
		assertTrue(fetch(url).contains("已跑0.11公里"));
		close(c);
	}

	@Test
	public void copyOfRunningBeginsRecordsEndsAndUploadsPicture() throws Exception {
		Backend.User u = login("online");
		// begun leaves the run open on the server, holding the point from its first fix.
		ActivityController<CopyOfRunningActivity> c = begun(u);
		CopyOfRunningActivity a = c.get();
		SportsApi.Run run = runs(u).get(0);
		fix(a, 31.301, 121.5);
		// Each fix during the run reaches the server as one more point; answered lets each reply
		// be handled before the next fix arrives.
		waitFor(() -> run.points.size() == 2);
		answered();
		fix(a, 31.302, 121.5);
		waitFor(() -> run.points.size() == 3);
		answered();
		a.findViewById(R.id.end_run_iv).performClick();
		waitFor(() -> run.points.size() == 4);
		answered();
		draw(a);
		waitFor(() -> run.headUrl.length() > 0);
		// The fourth point, added on End, lies about 222 m along: the two 0.001-degree steps from
		// 31.3.
		assertEquals(222, run.points.get(3)[1], 2);
		close(c);
	}

	/** The user's runs on the server (whose paths change them under its lock). */
	private List<SportsApi.Run> runs(Backend.User u) {
		List<SportsApi.Run> mine = new ArrayList<SportsApi.Run>();
		// The server's request threads change runs under this same lock, so the matching runs are
		// copied while it is held and read freely afterwards.
		synchronized (server) {
			server.sports.runs.stream().filter(r -> r.userId == u.id).forEach(mine::add);
		}
		return mine;
	}

	/** CopyOfRunningActivity with a run begun at its first fix. */
	private ActivityController<CopyOfRunningActivity> begun(Backend.User u) throws Exception {
		ActivityController<CopyOfRunningActivity> c = Robolectric.buildActivity(CopyOfRunningActivity.class).setup();
		// The fix comes before Begin so the run starts at a known point; the wait sees the run
		// created, and answered lets its reply reach the screen.
		fix(c.get(), 31.3, 121.5);
		c.get().findViewById(R.id.begin_run_iv).performClick();
		waitFor(() -> runs(u).size() == 1);
		answered();
		return c;
	}

	/** A good fix handed straight to the screen, as the map's location source does. */
	private static AMapLocation at(double lat, double lon) {
		// No time is set on the location; the tests hand it straight to onLocationChanged,
		// bypassing the LocationManager.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		return new AMapLocation(l);
	}

	@Test
	public void copyOfRunningForAnEventBeginsOnceAndThenOnlyByHand() throws Exception {
		Backend.User u = login("event runner");
		ActivityController<CopyOfRunningActivity> c = Robolectric.buildActivity(CopyOfRunningActivity.class,
				new Intent().putExtra("eventId", "1")).setup();
		CopyOfRunningActivity a = c.get();
		// 第二个定位在开始的回复之前到来：只开始一次
		a.onLocationChanged(at(31.3, 121.5));
		// Both fixes arrive before the start reply is handled, yet the check below allows only one
		// run.
		a.onLocationChanged(at(31.3, 121.5));
		answered();
		assertEquals(1, runs(u).size());
		a.findViewById(R.id.end_run_iv).performClick();
		waitFor(() -> runs(u).get(0).points.size() == 2);
		answered();
		// 存储卡不在了，截图存不下
		Environment.getExternalStorageDirectory().delete();
		draw(a);
		answered();
		assertEquals("", runs(u).get(0).headUrl);
		// 结束后定位不再自动开始；按开始就开始下一次
		a.onLocationChanged(at(31.301, 121.5));
		answered();
		assertEquals(1, runs(u).size());
		a.findViewById(R.id.begin_run_iv).performClick();
		waitFor(() -> runs(u).size() == 2);
		close(c);
	}

	@Test
	public void copyOfRunningLeftDuringARunEndsItAndClosesAfterItsPicture() throws Exception {
		Backend.User u = login("leaver");
		ActivityController<CopyOfRunningActivity> c = begun(u);
		CopyOfRunningActivity a = c.get();
		// Home during a run does not finish the screen at once: the run is ended first, and the
		// screen finishes only after the picture upload has set headUrl.
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertFalse(a.isFinishing());
		waitFor(() -> runs(u).get(0).points.size() == 2);
		answered();
		draw(a);
		waitFor(() -> runs(u).get(0).headUrl.length() > 0);
		assertTrue(a.isFinishing());
		close(c);
	}

	@Test
	public void stepActivityCountsStepsFromAccelerometer() throws Exception {
		ActivityController<StepActivity> c = Robolectric.buildActivity(StepActivity.class).setup();
		StepActivity a = c.get();
		a.findViewById(R.id.begin_run_btn).performClick();
		SensorManager manager = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(manager);
		Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// 走路：每50个读数一步，峰值约1.8g
		for (int i = 0; i < 50 * 15; i++) {
			float z = (float) (9.8 * (1 + 0.8 * Math.sin(2 * Math.PI * (i + 0.3) / 50)));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 0, 0, z }).build());
		}
		int steps = Integer.parseInt(((TextView) a.findViewById(R.id.current_steps_tv)).getText().toString());
		assertTrue("steps " + steps, steps >= 10);
		a.findViewById(R.id.stop_run_btn).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("结束"));

		// 再开始，没按结束就关掉页面：不再监听加速度
		int listening = sensors.getListeners().size();
		a.findViewById(R.id.begin_run_btn).performClick();
		c.pause().stop().destroy();
		assertEquals(listening, sensors.getListeners().size());
	}
}

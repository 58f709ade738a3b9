/*
 * Checks the support pieces under the list screens: PageListView must call its refresh callback
 * once each time a new end of the list is reached, SimpleImageAdapter must bind text at once and
 * fill image views only after a download, and NetworkUtils must log in again when the session is
 * gone and decode upload answers as UTF-8. The network tests run against the in-process server
 * from Jobs. They use an "/echo" route that answers with the parameters it received, so what the
 * client really sent can be compared.
 */
package com.solverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solverix.adapter.SimpleImageAdapter;
import com.solverix.server.Backend;
import com.solverix.util.NetworkUtils;
import com.solverix.view.PageListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules of the support classes that the paged lists and image lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class SupportRulesTest extends Jobs {

	@Test
	public void pageListAsksOnceForEachNewEnd() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PageListView list = new PageListView(a);
		// A one-element array lets the lambda count refresh calls while the variable stays
		// effectively final.
		int[] pages = { 0 };
		list.setRefreshPageListView(() -> pages[0]++);
		list.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
		// The arguments are first visible, visible count and total: 0 + 10 stops short of 20, so
		// no page is asked for.
		list.onScroll(list, 0, 10, 20);
		assertEquals("not at the end", 0, pages[0]);
		// 10 + 10 reaches the total of 20 and asks once; the next call, 11 + 9, ends at the same
		// total of 20 and must not ask again.
		list.onScroll(list, 10, 10, 20);
		list.onScroll(list, 11, 9, 20);
		assertEquals("once at the end", 1, pages[0]);
		// A total grown to 40 is a new end, reached at 30 + 10.
		list.onScroll(list, 30, 10, 40);
		assertEquals("again when the next page came", 2, pages[0]);
		// The total fell to 5, and reaching it (0 + 5) asks again, so a smaller total is treated
		// as a new end too.
		list.onScroll(list, 0, 5, 5);
		assertEquals("a reloaded list counts anew", 3, pages[0]);
	}

	@Test
	public void imageAdapterBindsTextAndDownloadsImages() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real PNG gives the adapter's download bytes it can decode into a bitmap.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("title", "夜跑");
		row.put("headUrl", server.keepFile(png.toByteArray(), ".png"));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(row);
		SimpleImageAdapter adapter = new SimpleImageAdapter(a, rows, R.layout.event_list_item,
				new String[] { "title", "headUrl" }, new int[] { R.id.event_title_iv, R.id.event_head_iv });
		View v = adapter.getView(0, null, null);
		assertEquals("夜跑", ((TextView) v.findViewById(R.id.event_title_iv)).getText().toString());
		ImageView head = (ImageView) v.findViewById(R.id.event_head_iv);
		// Right after binding, the title is set but the image is still empty; the picture is set
		// only when the download finishes.
		assertNull(head.getDrawable());
		waitFor(() -> head.getDrawable() != null);
	}

	/** A path that needs a session and answers the parameters it got. */
	private void echo() {
		server.on("/echo", true, req -> Backend.ok(new JSONObject(req.params)));
	}

	@Test
	public void reLoginPostsTheCredentialsAloneAndRetriesTheCallersRequest() throws Exception {
		login("relogin");
		echo();
		// The stock login route is read from the server's private map so that the wrapper can
		// delegate to it and the finally block can put it back.
		Map<String, Backend.Route> routes = ReflectionHelpers.getField(server, "routes");
		Backend.Route userLogin = routes.get("/user/userLogin");
		List<String> loginQueries = new ArrayList<String>();
		server.on("/user/userLogin", false, req -> {
			loginQueries.add(req.query);
			return userLogin.answer(req);
		});
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("page", "1"));
			for (boolean get : new boolean[] { true, false }) {
				// Dropping the stored session on the server makes the echo call fail for lack of a
				// session, which forces a re-login for both the GET and the POST.
				server.sessions.remove(sp.getString("JSESSIONID", null));
				JSONObject answer = get ? NetworkUtils.requestUrlByGet(params, "echo", sp)
						: NetworkUtils.requestUrlByPost(params, null, "echo", sp);
				// The echo shows only page=1, so the login credentials were not mixed into the
				// caller's parameters, and the params list keeps its single entry.
				assertEquals("{\"page\":\"1\"}", answer.getJSONObject("datas").toString());
				assertEquals(1, params.size());
			}
			// There are two logins, one per request, each with no query string: the credentials
			// travel in the body only.
			assertEquals(Arrays.asList(null, null), loginQueries);
		} finally {
			server.on("/user/userLogin", false, userLogin);
		}
	}

	@Test
	public void uploadReadsTheAnswerAsUtf8() throws Exception {
		login("uploader");
		echo();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("title", "夜跑"));
		// An empty temp file is enough here; the echoed Chinese title survives only if the answer
		// is decoded as UTF-8.
		JSONObject answer = NetworkUtils.uploadFile(File.createTempFile("head", ".png"), "echo", sp, params);
		assertEquals("夜跑", answer.getJSONObject("datas").getString("title"));
	}
}

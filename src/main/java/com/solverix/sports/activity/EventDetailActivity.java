/*
 * Displays one event's detail page in a JavaScript-enabled WebView, built from the eventId intent
 * extra and the userId kept in the "solverix" preferences. Links clicked in the page load inside
 * the same WebView. The back key steps back through that page history before it leaves the
 * activity. Script in the page can close the activity by calling returnAPP on the object
 * registered as eventSignUp. InitThread uses the same request-then-message pattern as the list
 * screen: it fetches the detail data through NetworkUtils and posts it to the handler as message
 * 0.
 */
package com.solverix.sports.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solverix.R;
import com.solverix.util.NetworkUtils;
import com.solverix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class EventDetailActivity extends Activity {

	private final static String TAG = "EventDetailActivity";
	private ActionBar actionBar;
	private SharedPreferences shared;
	private WebView eventDetailWv;
	private String eventId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.event_detail);
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.drawable.actionbar_bg));
		this.shared = getSharedPreferences("solverix", Activity.MODE_PRIVATE);
		eventDetailWv = (WebView) findViewById(R.id.event_detail_wv);
		eventDetailWv.getSettings().setJavaScriptEnabled(true);
		// Loading the URL into the same view and returning true keeps every navigation inside this
		// WebView instead of handing it to another app.
		eventDetailWv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});

		eventId = getIntent().getStringExtra("eventId");
		String userId = shared.getString("userId", null);
		eventDetailWv.loadUrl("http://www.sportsapp.example:8080/eas//event/getEventDetail?userId=" + userId + "&eventId=" + eventId);
		
		// Page script reaches JavaScriptInterface under the name eventSignUp, so that name and the
		// returnAPP method name must match what the page calls.
		eventDetailWv.addJavascriptInterface(new JavaScriptInterface(), "eventSignUp");

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed only while the WebView has history; on the first page the default
		// handling runs and closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && eventDetailWv.canGoBack()) {
			eventDetailWv.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on the main thread and receives what InitThread posts under what 0, with the response's
	 * datas string stored under the bundle key json.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case 0:
				try {
					
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	private class InitThread extends Thread implements Runnable {

		/**
		 * No request is made without a stored userId, and any network or JSON error is only
		 * logged, so in those cases no message reaches the handler.
		 */
		public void run() {
			try {
				String userId = EventDetailActivity.this.shared.getString("userId", null);
				if (StringUtils.isNotEmpty(userId)) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("userId", userId));
					params.add(new BasicNameValuePair("eventId", EventDetailActivity.this.eventId));
					JSONObject json = NetworkUtils.requestUrlByGet(params, "/event/getEventDetail", EventDetailActivity.this.shared);
					// Only a response whose datas field is present and non-null is forwarded.
					if (!json.isNull("datas")) {
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						data.putString("json", json.getString("datas"));
						msg.setData(data);
						EventDetailActivity.this.handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}

	}

	/**
	 * Calling returnAPP from the page finishes this activity and returns to whichever screen
	 * started it.
	 */
	private class JavaScriptInterface {
		@JavascriptInterface
		public void returnAPP() {
			EventDetailActivity.this.finish();
		}
	}
}

package com.solverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solverix.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest extends Jobs {
	private JSONObject get(String path, String... kv) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2) {
			params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		return NetworkUtils.requestUrlByGet(params, path, sp);
	}

	@Test
	public void bindPathsThroughNetworkUtils() throws Exception {
		String uuid = "pipeline-" + System.nanoTime();
		assertFalse(get("/device/isBind", "UUID", uuid).getJSONObject("datas").getBoolean("isBind"));
		assertEquals("0", get("/device/stepOneBind", "UUID", uuid, "steps", "120").getString("resultCode"));
		JSONObject two = get("/device/stepTwoBind", "UUID", uuid, "steps", "150").getJSONObject("datas");
		assertEquals("1", two.getString("status"));
		JSONObject check = get("/device/isBind", "UUID", uuid).getJSONObject("datas");
		assertTrue(check.getBoolean("isBind"));
		assertEquals(two.getString("deviceNumber"), check.getString("deviceNumber"));
	}
}

/*
 * Sends HTTP requests to a fixed service base path and parses each reply body as JSON. The POST
 * and GET helpers attach the session id stored in the SharedPreferences as a JSESSIONID cookie.
 * When a reply carries resultCode "3", they log in again on the same client with the stored
 * loginName and password, save the returned token as the new session id, and resend the original
 * request once. requestOutUrlByGet is a plain GET to any address, uploadFile streams one file in a
 * hand-built multipart body, and getHttpStream opens a raw stream. The JSON helpers log exceptions
 * instead of throwing and return an empty object or null.
 */
package com.solverix.util;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetworkUtils {
    private static String TAG = NetworkUtils.class.getSimpleName();
	
    /**
     * Fifty seconds in milliseconds, applied only to the connect and read timeouts in uploadFile;
     * the HttpClient helpers keep the client's own defaults.
     */
    private  static final int TIME_OUT = 50 * 1000;
	/**
	 * Used for the text parts of the POST body, the upload header and decoding the upload reply.
	 */
	private  static final String CHARSET = "utf-8";
	
    /**
	 * 以POST方式请求并返回JSON对象，登录超时时自动重新登录后再请求一次
	 * 
	 * @param paramsList
	 *            请求参数
	 * @param files
	 *            上传的图片文件
	 * @param method
	 *            请求的接口路径
	 * @param sp
	 *            保存会话及登录信息的SharedPreferences
	 * @return 返回的JSON对象
	 * @throws Exception
	 *             通用异常
	 */
	public static JSONObject requestUrlByPost(List<NameValuePair> paramsList, 
			File[] files, String method, SharedPreferences sp) throws Exception {
		// Starts as an empty object, so a non-200 status or any exception returns {} rather than
		// null.
		JSONObject jsonData = new JSONObject();
		String responseFromServer = "";
		HttpPost request = null;
		HttpResponse httpResponse = null;
		HttpClient httpClient = null;
		try {
			// A new client per call; its connection manager is shut down in the finally block, so
			// nothing from it outlives the call.
			httpClient = new DefaultHttpClient();
			request = new HttpPost("http://api.service.example:8080/eas/" + method);
			
			// Each parameter becomes a UTF-8 text part, and this same entity object is attached
			// again to the retry request after re-login.
			MultipartEntity multipartEntity = new MultipartEntity();
			for (NameValuePair nameValuePair : paramsList) {
				multipartEntity.addPart(nameValuePair.getName(), 
						new StringBody(nameValuePair.getValue(), Charset.forName(CHARSET)));
			}
			// Every file goes under the part name "image", and a null entry becomes an empty text
			// part, so [f1, null, f2] still yields three "image" parts in that order.
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					if (files[i] != null) {
						multipartEntity.addPart("image", new FileBody(files[i]));
					} else {
						multipartEntity.addPart("image", new StringBody(""));
					}
				}
			}
			request.setEntity(multipartEntity);
			
			// The cookie is sent only when both the preferences and a stored session id exist.
			if (sp != null) {
				String jsession = sp.getString("JSESSIONID", null);
				if (jsession != null) {
					request.setHeader("Cookie", "JSESSIONID="+jsession);
				}
			}

			// A non-200 status skips parsing and leaves jsonData empty.
			httpResponse = httpClient.execute(request);
			if (HttpStatus.SC_OK == httpResponse.getStatusLine()
					.getStatusCode()) {
				responseFromServer = EntityUtils.toString(httpResponse.getEntity());
				// A body that is not JSON throws here, so the catch below returns the still-empty
				// object.
				jsonData = new JSONObject(responseFromServer);
				
				  //resultCode为3表示登录超时
				  if(!jsonData.isNull("resultCode") 
						  && "3".equals(jsonData.getString("resultCode"))){
					//重新登陆
					String loginName = sp.getString("loginName", null);
					String password = sp.getString("password", null);
					// Re-login is attempted only when both stored credentials are non-empty;
					// otherwise the resultCode 3 reply is returned as is.
					if(StringUtils.isNotEmpty(loginName)
							&& StringUtils.isNotEmpty(password)){
						List<NameValuePair> loginList = new ArrayList<NameValuePair>();
						loginList.add(new BasicNameValuePair("loginName", 
								loginName));
						loginList.add(new BasicNameValuePair("password", 
								password));
						HttpPost reqPost = new HttpPost("http://api.service.example:8080/eas//user/userLogin");
						// The login request is form-encoded rather than multipart and runs on the
						// same client as the first request.
						reqPost.setEntity(new UrlEncodedFormEntity(loginList, 
								"UTF-8"));
						// If login returns non-200, jsonData still holds the first reply with
						// resultCode 3.
						httpResponse = httpClient.execute(reqPost);
						if (HttpStatus.SC_OK == httpResponse.getStatusLine()
								.getStatusCode()) {
							responseFromServer = EntityUtils.toString(httpResponse.getEntity());
							// From here jsonData holds the login reply, so if isLogin is not "1"
							// or the retry fails, the caller receives the login reply instead.
							jsonData = new JSONObject(responseFromServer);
							
							if(!jsonData.isNull("datas")){
								//解析结果
								JSONObject datasJson 
									= jsonData.getJSONObject("datas");
								if(!datasJson.isNull("isLogin")){
									String isLogin = datasJson.getString(
											"isLogin");
									// Only the string "1" counts as a successful login.
									if(isLogin.equals("1")){
										//保存sessionid
										SharedPreferences.Editor edit = sp.edit();
										edit.putString("JSESSIONID", 
												datasJson.getString("token"));
										// commit writes synchronously, so the retry below reads
										// back the new token as its cookie.
										edit.commit();
										//重新请求地址
										request = new HttpPost("http://api.service.example:8080/eas/" + method);
										request.setEntity(multipartEntity);
										if (sp != null) {
											String jsession = sp.getString(
													"JSESSIONID", null);
											if (jsession != null) {
												request.setHeader("Cookie", 
													"JSESSIONID="+jsession);
											}
										}
										httpResponse = httpClient.execute(request);
										if (HttpStatus.SC_OK == httpResponse.getStatusLine()
												.getStatusCode()) {
											responseFromServer = EntityUtils.toString(
													httpResponse.getEntity());
											jsonData = new JSONObject(responseFromServer);
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// Exceptions are logged and swallowed, so the declared throws clause is never used
			// from here.
			Log.e(TAG, "" + ex);
		} finally {
			if (httpClient != null) {
				// Shutting down closes every connection this client opened, including those of the
				// login and retry requests.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return jsonData;
	}

	/**
	 * 以GET方式请求并返回JSON对象，登录超时时自动重新登录后再请求一次
	 * 
	 * @param paramsList
	 *            请求参数
	 * @param method
	 *            请求的接口路径
	 * @param sp
	 *            保存会话及登录信息的SharedPreferences
	 * @return 返回的JSON对象
	 * @throws Exception
	 *             通用异常
	 */
	public static JSONObject requestUrlByGet(List<NameValuePair> paramsList, 
			String method, 
			SharedPreferences sp) throws Exception {
		JSONObject jsonData = new JSONObject();
		
		String responseFromServer = "";
		HttpGet request = null;
		HttpResponse httpResponse = null;
		HttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			// The parameters are URL-encoded into the query string, for example [a=1, b="x y"]
			// gives "?a=1&b=x+y"; an empty list leaves only a trailing "?".
			request = new HttpGet("http://api.service.example:8080/eas/" + method + 
					"?" + URLEncodedUtils.format(paramsList, "UTF-8"));

			if (sp != null) {
				String jsession = sp.getString("JSESSIONID", null);
				if (jsession != null) {
					request.setHeader("Cookie", "JSESSIONID="+jsession);
				}
			}
			
			httpResponse = httpClient.execute(request);
			if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
				responseFromServer = EntityUtils.toString(httpResponse.getEntity());
				// Same resultCode 3 re-login and single retry as requestUrlByPost, with the login
				// POST going through this client.
				jsonData = new JSONObject(responseFromServer);
				
			  //resultCode为3表示登录超时
			  if(!jsonData.isNull("resultCode") 
					  && "3".equals(jsonData.getString("resultCode"))){
				//重新登陆
				String loginName = sp.getString("loginName", null);
				String password = sp.getString("password", null);
				if(StringUtils.isNotEmpty(loginName)
						&& StringUtils.isNotEmpty(password)){
					List<NameValuePair> loginList = new ArrayList<NameValuePair>();
					loginList.add(new BasicNameValuePair("loginName", 
							loginName));
					loginList.add(new BasicNameValuePair("password", 
							password));
					HttpPost reqPost = new HttpPost("http://api.service.example:8080/eas//user/userLogin");
					reqPost.setEntity(new UrlEncodedFormEntity(loginList, 
							"UTF-8"));
					httpResponse = httpClient.execute(reqPost);
					if (HttpStatus.SC_OK == httpResponse.getStatusLine()
							.getStatusCode()) {
						responseFromServer = EntityUtils.toString(httpResponse.getEntity());
						jsonData = new JSONObject(responseFromServer);
						
						if(!jsonData.isNull("datas")){
							//解析结果
							JSONObject datasJson 
								= jsonData.getJSONObject("datas");
							if(!datasJson.isNull("isLogin")){
								String isLogin = datasJson.getString(
										"isLogin");
								if(isLogin.equals("1")){
									//保存sessionid
									SharedPreferences.Editor edit = sp.edit();
									edit.putString("JSESSIONID", 
											datasJson.getString("token"));
									edit.commit();
									//重新请求地址
									request = new HttpGet("http://api.service.example:8080/eas/" + method + 
											"?" + URLEncodedUtils.format(paramsList, "UTF-8"));
									if (sp != null) {
										String jsession = sp.getString(
												"JSESSIONID", null);
										if (jsession != null) {
											request.setHeader("Cookie", 
												"JSESSIONID="+jsession);
										}
									}
									httpResponse = httpClient.execute(request);
									if (HttpStatus.SC_OK == httpResponse.getStatusLine()
											.getStatusCode()) {
										responseFromServer = EntityUtils.toString(
												httpResponse.getEntity());
										jsonData = new JSONObject(responseFromServer);
									}
								}
							}
						}
					}
				}
			}
			}
		} catch (Exception ex) {
			// Logged and swallowed; the caller gets the empty object or whichever reply was last
			// parsed.
			Log.e(TAG, "" + ex);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return jsonData;
	}
	
	
	/**
	 * Sends no session cookie and never re-logs in; host must be a full address without its own
	 * query string.
	 */
	public static JSONObject requestOutUrlByGet(String host, 
			List<NameValuePair> paramsList) throws Exception {
		JSONObject jsonData = new JSONObject();
		String responseFromServer = "";
		HttpGet request = null;
		HttpResponse httpResponse = null;
		HttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			// The query is always appended, so an empty list yields host followed by "?".
			request = new HttpGet(host + "?" + URLEncodedUtils.format(paramsList, "UTF-8"));

			httpResponse = httpClient.execute(request);
			if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
				responseFromServer = EntityUtils.toString(httpResponse.getEntity());
				jsonData = new JSONObject(responseFromServer);
			}
		} catch (Exception ex) {
			Log.e(TAG, "" + ex);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return jsonData;
	}

	/**
	 * 上传文件
	 * @param file 要上传的文件
	 * @param method 请求的接口路径
	 * @param sp 保存会话信息的SharedPreferences
	 * @param paramsList 附加在地址上的请求参数
	 * @return 返回的JSON对象，失败时为null
	 */
	public static JSONObject uploadFile(File file,String method,
			SharedPreferences sp,List<NameValuePair> paramsList) {
		
		// A random UUID boundary makes it practically impossible for the separator to occur inside
		// the file bytes.
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--", LINEND = "\r\n";
		String MULTIPART_FROM_DATA = "multipart/form-data";
	    HttpURLConnection conn;
	    JSONObject returnJson = null;
	    try {
	        // The query string is appended only when paramsList is non-null and non-empty.
	        URL url = new URL("http://api.service.example:8080/eas/" + method +
	        		(paramsList != null && paramsList.size() > 0 
	        				? "?" + URLEncodedUtils.format(paramsList, "UTF-8") 
	        				: ""));
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Charset", CHARSET);// 设置编码
			conn.setRequestProperty("connection", "keep-alive");
			// The boundary named in this header must match the one written into the body below.
			conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA	+ ";boundary=" + BOUNDARY);
			if (sp != null) {
				String jsession = sp.getString("JSESSIONID", null);
				if (jsession != null) {
					conn.setRequestProperty("Cookie", "JSESSIONID="+jsession);
				}
			}
			// On API levels above 13, the client also asks for the connection to be closed after
			// this exchange.
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {   
			     conn.setRequestProperty("Connection", "close");   
			  }  
			// With a null file, nothing is sent and the method returns null.
			if (file != null) {
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				StringBuffer sb = new StringBuffer();
				// Body layout: "--BOUNDARY", a Content-Disposition line for part "file" with the
				// file name, a Content-Type line, a blank line, the raw bytes, CRLF, then
				// "--BOUNDARY--".
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINEND);
				sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
						+ file.getName() + "\"");
				sb.append(LINEND);
				sb.append("Content-Type: image/pjpeg; " +
						"charset=" + CHARSET + LINEND);
				sb.append(LINEND);
				dos.write(sb.toString().getBytes());
				InputStream is = new FileInputStream(file);
				// Copies the file in chunks of up to 1024 bytes and writes only the len bytes
				// actually read each time.
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}
				is.close();
				dos.write(LINEND.getBytes());
				// The trailing "--" after the boundary marks the end of the multipart body.
				byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
				dos.write(end_data);
				dos.flush();
				/**
				 * 获取响应码 200=成功 当响应成功，获取响应的流
				 */
				int res = conn.getResponseCode();
				// A non-200 response is only logged, and the method returns null.
				if (res == HttpURLConnection.HTTP_OK) {
					InputStreamReader input = new InputStreamReader(conn.getInputStream(), CHARSET);
					StringBuffer sb1 = new StringBuffer();
					int ss;
					// Reads the UTF-8-decoded reply one character at a time until end of stream.
					while ((ss = input.read()) != -1) {
						sb1.append((char) ss);
					}
					String result = sb1.toString();
					// Unparseable JSON is caught below, so the result stays null.
					returnJson = new JSONObject(result);
				}else{
					Log.e(TAG, "request error");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "" + ex);
		}
		return returnJson;

	}

	/**
	 * 获取指定地址的输入流
	 * @param host url地址
	 */
	public static InputStream getHttpStream(String host) throws Exception{
		URL imageUrl = null;
		// Opens a GET with default settings; the caller owns the returned stream and must close
		// it.
		imageUrl = new URL(host);
		return imageUrl.openStream();
	}
		
}

/*
 * Checks the device's current network type and sends a blocking, form-encoded HTTP POST with
 * Apache HttpClient. getNetworkStatus reads the ConnectivityManager system service and maps the
 * result to one of the three int status codes. post builds its own client for each call and
 * returns either the response text or SERVER_ERR. The two methods share no state.
 */
package com.ixbedor.sm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpTools {
	private static final String Tag = "HttpTools";

	/**
	 * Return values of getNetworkStatus; 0 also covers "active network present but neither Wi-Fi
	 * nor mobile connected".
	 */
	public final static int NETWORK_STATUS_NOT_AVAILABLE = 0; // 当前网络不可用
	public final static int NETWORK_STATUS_IS_WIFI = 1; // 当前网络是WIFI
	public final static int NETWORK_STATUS_IS_GPRS = 2; // 当前网络是GPRS

	/**
	 * String result codes; post returns SERVER_ERR in place of a response body.
	 */
	public final static String NETWORK_NOT_AVAILABLE = "1"; // 网络不可用
	public final static String SERVER_ERR = "2";// server端异常错误
	public final static String TIME_OUT = "3";// http连接超时

	/**
	 * Private so the class is used only through its static methods.
	 */
	private HttpTools() {
	}

	/**
	 * 判断网络状态
	 * 
	 * @param context
	 * @return 0:网络不可用 1：WIFI 2：GPRS
	 */
	public static int getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = cm.getActiveNetworkInfo();

		// With no active network, neither type is inspected and the result is 0; Wi-Fi is tested
		// first, so when both are connected the result is 1.
		if (networkinfo != null) {
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (wifi != null && wifi.isConnected()) {
				return NETWORK_STATUS_IS_WIFI;
			} else if (mobile != null && mobile.isConnected()) {
				return NETWORK_STATUS_IS_GPRS;
			}
		}

		return NETWORK_STATUS_NOT_AVAILABLE;
	}

	/**
	 * 表单方式的 http Post请求
	 * 
	 * @return 响应文本，失败时为 SERVER_ERR
	 */
	public static String post(String url, List<NameValuePair> urlParame) {
		String str = null;
		// A fresh client per call; the finally block shuts down its connection manager so
		// connections are released after success or any caught exception.
		HttpClient mHttpClient = new DefaultHttpClient();
		try {
			HttpPost mHttpPost = new HttpPost(url);
			// A null list sends the POST with no body.
			if (urlParame != null) {
				mHttpPost.setEntity(new UrlEncodedFormEntity(urlParame, "UTF-8"));
			}
			Log.d(Tag, "1");
			HttpResponse mHttpRes = mHttpClient.execute(mHttpPost);
			Log.d(Tag, "2");
			// Any status other than 200, a missing entity, or a caught exception leaves str null,
			// which becomes SERVER_ERR below.
			if (mHttpRes.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = mHttpRes.getEntity();
				if (entity == null) {
					str = null;
				} else {
					str = EntityUtils.toString(entity, "UTF-8");
				}
			}

		} catch (ParseException e) {
			e.printStackTrace();
			Log.d(Tag, "e>>" + e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(Tag, "e>>" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(Tag, "e>>" + e.toString());
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
		if (str == null)
			str = SERVER_ERR;
		return str;

	}

}

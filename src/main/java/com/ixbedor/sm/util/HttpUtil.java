/*
 * Builds server URLs and form parameter lists for login, verification code, registration and order
 * submission, and sends asynchronous GET or POST requests through xUtils HttpUtils. Each request
 * callback packs its outcome into a Message: what is the caller's protocolId on a non-empty body,
 * or 0 on failure or an empty body. arg1 and the Bundle are passed through unchanged. The Message
 * goes to mHandler, which shows a toast for what == 0 and then hands a copy to the
 * HttpUtilListener. mContext, mListener and the single reused toast are the state shared across
 * all requests.
 */
package com.ixbedor.sm.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ixbedor.sm.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtil {
	private static String Tag = "HttpUtil";

	public final static String NETWORK_NOT_AVAILABLE = "1"; // 网络不可用
	public final static String SERVER_ERR = "2";// server端异常错误
	public final static String TIME_OUT = "3";// http连接超时

	/**
	 * Used for string resources and the toast, so it must stay valid while requests are pending.
	 */
	private Context mContext;
	private HttpUtilListener mListener;

	private Toast toast = null;

	/**
	 * Prefix joined with the path constants below, e.g. getUrlLogin gives BASE_URL + "user/login".
	 */
	public final String BASE_URL = "http://www.shopmap.example:80/palm/";

	public final String urlResBase = "http://www.shopmap.example:80/";

	private final String url_login = "user/login";
	private final String url_checkcode = "user/identify";
	private final String url_regist = "user/register";
	private final String url_order_submit = "order/create";

	/**
	 * Request ids passed as protocolId and returned as msg.what; 0 is reserved for failure, so
	 * these start at 1.
	 */
	public static final int GET_LOGIN = 1;
	public static final int GET_CHECKCODE = 2;
	public static final int GET_REGIST = 3;
	public static final int GET_ORDER_SUBMIT = 4;

	public String getUrlLogin() {
		return BASE_URL + url_login;
	}

	public String getUrlCheckCode() {
		return BASE_URL + url_checkcode;
	}

	public String getUrlRegist() {
		return BASE_URL + url_regist;
	}

	public String getUrlOrderSubmit() {
		return BASE_URL + url_order_submit;
	}

	/**
	 * Built without a Looper argument, so it binds to the thread that constructs HttpUtil, which
	 * must have a Looper; the listener runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A failure still reaches the listener with arg1 and data intact, so the caller can
			// tell which request failed.
			if (msg.what == 0)
				showToast(mContext.getString(R.string.toast_common_net_error));
			// The listener gets a copy because the Looper recycles the dispatched message after
			// handleMessage returns.
			Message msgr = mHandler.obtainMessage();
			msgr.what = msg.what;
			msgr.arg1 = msg.arg1;
			msgr.obj = msg.obj;
			msgr.setData(msg.getData());
			mListener.onGetResult(msgr);
		};
	};

	public interface HttpUtilListener {
		public void onGetResult(Message msg);
	}

	/**
	 * listener must be non-null; the handler calls it for every message without a check.
	 */
	public HttpUtil(Context context, HttpUtilListener listener) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * The count argument is sent as the username field.
	 */
	public List<NameValuePair> getLoginPair(String count, String password) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("username", count));
		list.add(new BasicNameValuePair("password", password));
		return list;
	}

	public List<NameValuePair> getPhoneCodePair(String cellphone) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("cellphone", cellphone));
		return list;
	}

	/**
	 * The phone number is sent both as username and as cellphone, and email is always empty.
	 */
	public List<NameValuePair> getRegistPair(String cellphone, String password, String code) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("username", cellphone));
		list.add(new BasicNameValuePair("password", password));
		list.add(new BasicNameValuePair("email", ""));
		list.add(new BasicNameValuePair("cellphone", cellphone));
		list.add(new BasicNameValuePair("idcode", code));
		return list;
	}

	/**
	 * pId is sent as one string under productIds, so several ids must already be joined by the
	 * caller.
	 */
	public List<NameValuePair> getSubmitPros(String sId, String pId,
			String name, String add, String phone) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("shopId", sId));
		list.add(new BasicNameValuePair("productIds", pId));
		list.add(new BasicNameValuePair("userName", name));
		list.add(new BasicNameValuePair("address", add));
		list.add(new BasicNameValuePair("cellphone", phone));
		return list;
	}

	public void get(final String url, final int protocolId, final int arg1,
			final Bundle data) {
		// url must be non-null, since it is dereferenced here before any request is made.
		Log.d(Tag, "url->" + url.toString());
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				Message m = new Message();
				// A null or empty body is treated as a failure. For example, a GET_LOGIN request
				// with a non-empty body yields what 1 and obj set to the body, while an empty body
				// yields what 0 and obj "".
				if (result == null || result.equals("")) {
					m.what = 0;
					m.obj = "";
				} else {
					m.what = protocolId;
					m.obj = result;
				}
				m.arg1 = arg1;
				m.setData(data);
				mHandler.sendMessage(m);
				Log.d(Tag, "==> get success: " + result);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// The HttpException is discarded and only msg is logged; the listener sees the
				// same what 0 and empty obj as for an empty body.
				Message message = new Message();
				message.what = 0;
				message.arg1 = arg1;
				message.setData(data);
				message.obj = "";
				mHandler.sendMessage(message);
				Log.d(Tag, "==> get Failed: " + msg);
			}
		});
	}

	/**
	 * Same result handling as get, with list sent as form body parameters.
	 */
	public void post(final String url, List<NameValuePair> list,
			final int protocolId, final int arg1, final Bundle data) {
		Log.d(Tag, "post url>>" + url);
		RequestParams paramsPost = new RequestParams();
		if (list != null) {
			// only the count is logged, the pairs may hold a password
			Log.d(Tag, "post mList>>" + list.size());
			// A null list sends the POST with no body parameters.
			paramsPost.addBodyParameter(list);
		}

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, paramsPost,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						Message m = new Message();
						if (result == null || result.equals("")) {
							m.what = 0;
							m.obj = "";
						} else {
							m.what = protocolId;
							m.obj = result;
						}
						m.arg1 = arg1;
						m.setData(data);
						mHandler.sendMessage(m);
						Log.d(Tag, "post ==> get success: " + result);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Message message = new Message();
						message.what = 0;
						message.arg1 = arg1;
						message.setData(data);
						message.obj = "";
						mHandler.sendMessage(message);
						Log.d(Tag, "post ==> get Failed: " + msg);
					}
				});
	}

	/**
	 * A single Toast is reused so that repeated errors replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
}

/*
 * Base activity that sends POST requests and routes their JSON replies to subclass hooks. post
 * sends mList as the body and shows a shared loading dialog. It passes a non-empty reply through
 * handler to onHandleSuccess, which calls onHandleHttpResult when resultCode is 10000 and
 * onHandleFailResult otherwise. showDialog and dissDialog share a counter, so overlapping requests
 * keep one dialog up until the last one finishes.
 */
package com.ixbedor.sm;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixbedor.sm.ui.LoadingDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * activity（全部）的基类
 *
 */
public class BaseActivity extends FragmentActivity {

	private static final String Tag = "BaseActivity";

	/**
	 * Form fields read by each post call; null sends no body fields.
	 */
	protected List<NameValuePair> mList;

	/**
	 * Puts the loaded bitmap into the target view; a failed load leaves the view unchanged.
	 */
	public BitmapLoadCallBack<ImageView> mCallBack = new BitmapLoadCallBack<ImageView>() {
		@Override
		public void onLoadStarted(ImageView container, String uri,
				BitmapDisplayConfig config) {
			super.onLoadStarted(container, uri, config);
		}

		@Override
		public void onLoadFailed(ImageView container, String uri,
				Drawable drawable) {
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			container.setImageBitmap(bitmap);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics library sees each visible session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Points Constant.mDir at a wine folder under app external storage when it is mounted,
	 * otherwise under internal storage, and creates the folder.
	 */
	protected void initDir()
	{
		// 初始化路径，放照相机拍出来的图
		String sdState = android.os.Environment.getExternalStorageState();
		File path = null;
		if (sdState.equals(android.os.Environment.MEDIA_MOUNTED))
		{
			path = getExternalFilesDir(null);
			if (path == null)
			{
				// Leaves Constant.mDir unchanged and creates nothing.
				return;
			}
			Constant.mDir = path.getAbsolutePath() + "/wine/";

		} else
		{
			path = getFilesDir();
			Constant.mDir = path.getAbsolutePath() + "/wine/";
		}

		File file = new File(Constant.mDir);
		if (!file.exists())
			file.mkdirs();
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * arg comes back as Message.arg1 to the hooks, so a subclass can tell its requests apart.
	 */
	protected void post(final String url, final int arg) {
		Log.d(Tag, "url>>" + url);
		RequestParams params = new RequestParams();

		if (mList != null) {
			Log.d(Tag, "mList>>" + mList.toString());
			params.addBodyParameter(mList);
		}

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						showDialog();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dissDialog();
						String result = responseInfo.result;
						Log.d(Tag, "==>  post Success:" + result);
						Message msg = new Message();
						msg.arg1 = arg;
						// A null or empty body becomes what 0, which only shows the network-error
						// toast and skips both hooks.
						if (result != null && !result.equals("")) {
							msg.what = 1;
							msg.obj = result;
						} else {
							msg.what = 0;
						}
						handler.sendMessage(msg);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.d(Tag, "error>>" + error + "msg>>" + msg);
						dissDialog();
						// Failures show the library's message and call neither hook.
						showToast(msg);

					}
				});
	}

	/**
	 * Number of requests that currently hold the loading dialog.
	 */
	private int showCount = 0;
	private LoadingDialog mLoadingDialog;

	public void showDialog() {
		showCount++;
		// Reuses a visible dialog instead of stacking a second one.
		if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
			mLoadingDialog = new LoadingDialog(this, R.style.dialog_white);
			mLoadingDialog.setCancelable(false);
		}
		mLoadingDialog.show();
	}

	public void dissDialog() {
		showCount--;

		// Two posts raise the count to 2, the first completion leaves 1 with the dialog up, and
		// the second reaches 0 and dismisses it.
		if (mLoadingDialog != null && mLoadingDialog.isShowing()
				&& showCount == 0)
			mLoadingDialog.dismiss();

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(Tag, "msg.what->" + msg.what);
			switch (msg.what) {
			case 0:// 接口调用异常
				showToast(BaseActivity.this.getString(R.string.toast_common_net_error));
				break;

			case 1:
				onHandleSuccess(msg.obj.toString(), msg.arg1);
				break;
			}
		}
	};

	private void onHandleSuccess(final String content, final int arg) {
		try {
			JSONObject json = new JSONObject(content);
			int status = json.getInt("resultCode");
			// This is read before the status check, so a reply without resultMsg goes to the
			// JSONException branch even on 10000.
			String resultMsg = json.getString("resultMsg");
			if (status == 10000) {
				try {
					onHandleHttpResult(content, arg);
				} catch (Exception e) {
					Log.d(Tag, "onHandleSuccess e->" + e.toString());
					showToast(getString(R.string.toast_common_net_error));
				}
			} else {
				// A JSONException from the fail hook lands in the outer catch and skips the
				// resultMsg toast.
				onHandleFailResult(content, arg);
                showToast(resultMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(Tag, "e>>" + e.toString());
			showToast(getString(R.string.toast_common_net_error));
		}
	}

    /**
     * Override to handle success; content is the raw JSON.
     */
    protected void onHandleHttpResult(String content, int arg) throws JSONException {
    }

	protected void onHandleFailResult(String content, int arg) throws JSONException {
	}

}

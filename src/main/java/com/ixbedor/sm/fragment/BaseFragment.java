/*
 * Base class for the app's fragments that sends form-encoded POST requests and routes their JSON
 * replies to subclass hooks. A subclass fills mList, calls post with a request code, and overrides
 * onHandleHttpResult. Replies pass from the HTTP callback through a Handler to onHandleSuccess,
 * which checks resultCode before dispatching. A shared counter keeps one loading dialog up while
 * requests are in flight.
 */
package com.ixbedor.sm.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixbedor.sm.R;
import com.ixbedor.sm.ui.LoadingDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {
    private static final String Tag = "BaseFragment";
    public View rootView;
    /**
     * Host activity, set in onCreateView; toasts, the keyboard helper and the loading dialog all
     * depend on it.
     */
    public Activity mActivity;
    /**
     * Body pairs for the next post. They are read when post is called and never cleared, so later
     * posts resend them unless replaced.
     */
    protected List<NameValuePair> mList;
    // number of running requests; the loading dialog closes when it drops to zero
    private int showCount = 0;
    private LoadingDialog mLoadingDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Subclasses shown here override this without calling it and inflate rootView themselves;
        // here rootView is returned as it stands.
        mActivity = getActivity();
        ViewUtils.inject(mActivity);
        return rootView;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(mActivity);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(mActivity);
    }
    
    public void showToast(String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
    }
    
    protected void hideInput() {
        InputMethodManager imm = (InputMethodManager) 
                mActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
         
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0); 
    }
    
    /**
     * arg comes back unchanged as the second argument of the hooks, so one fragment can tell
     * several requests apart.
     */
    protected void post(String url, final int arg) {
        Log.d(Tag, "url>>" + url);
        // Uses rootView's window token, so rootView must already be set.
        hideInput();
        RequestParams params = new RequestParams();

        if (mList != null) {
            Log.d(Tag, "mList>>" + mList.size());
            params.addBodyParameter(mList);
        }

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params,
                new RequestCallBack<String>() {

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
                        // A null or empty body counts as a network error: what 0 shows the generic
                        // toast and calls no hook.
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
                        Log.d(Tag, "error>>" + error.toString() + "msg>>" + msg);
                        dissDialog();
                        showToast(mActivity
                                .getString(R.string.toast_common_net_error));
                    }
                });
    }
    
    /**
     * A new dialog is built only when none exists or the last one is no longer showing, so
     * overlapping requests share one. Errors from show are swallowed.
     */
    public void showDialog() {
        showCount++;
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = new LoadingDialog(mActivity, R.style.dialog_white);
            mLoadingDialog.setCancelable(false);
        }

        try {
            mLoadingDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the count and dismisses only at zero. With two overlapping posts, showCount goes 0 to
     * 1 to 2. The first reply brings it to 1 and leaves the dialog up; the second brings it to 0
     * and closes it.
     */
    public void dissDialog() {
        try {
            showCount--;
            if (mLoadingDialog != null && mLoadingDialog.isShowing()
                    && showCount == 0) {
                mLoadingDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }
    
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                onHandleSuccess(msg.obj.toString(), msg.arg1);
                break;

            case 0:
                showToast(mActivity.getResources().getString(
                        R.string.toast_common_net_error));
                break;

            default:
                break;
            }
        };
    };
    
    /**
     * resultCode 10000 calls onHandleHttpResult; any other code calls onHandleFailResult, then
     * toasts resultMsg. Malformed JSON or a missing key ends in the generic network-error toast.
     */
    private void onHandleSuccess(String content, int arg) {
        try {
            JSONObject json = new JSONObject(content);
            int status = json.getInt("resultCode");
            // resultMsg is read before the code is checked, so a reply lacking it lands in the
            // catch even when resultCode is 10000.
            String resultMsg = json.getString("resultMsg");
            if (status == 10000) {
                try {
                    // Any exception from the success hook, not just JSONException, becomes the
                    // generic toast.
                    onHandleHttpResult(content, arg);
                } catch (Exception e) {
                    showToast(mActivity.getResources().getString(
                            R.string.toast_common_net_error));
                }
            } else {
                onHandleFailResult(content, arg);
                showToast(resultMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(Tag, "e>>" + e.toString());
            showToast(mActivity.getResources().getString(
                    R.string.toast_common_net_error));
        }
    }
    
    /**
     * Hook for replies with resultCode 10000; content is the whole raw body. Does nothing unless
     * overridden.
     */
    protected void onHandleHttpResult(String content, int arg) throws JSONException {
        
    }
    
    protected void onHandleFailResult(String content, int arg) throws JSONException {
        
    }
}

/*
 * Runs the first registration step: with a non-empty phone number and the agreement ticked, it
 * posts the number to the check-code URL. On a resultCode 10000 reply it reads idcode and opens
 * ActivityRegistSecond with the phone and code as extras. Replies arrive asynchronously through
 * onGetResult, because this activity is its own HttpUtil listener.
 */
package com.ixbedor.sm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.util.ExitApplication;
import com.ixbedor.sm.util.HttpUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

/** 注册第一步 */
@ContentView(R.layout.activity_new_regist_first)
public class ActivityRegistFirst extends Activity implements HttpUtil.HttpUtilListener {

	private static final String Tag = "ActivityRegistFirst";

	@ViewInject(R.id.et_phone)
	private EditText mEtPhone;

	@ViewInject(R.id.iv_select)
	private ImageView mIvSelect;

	/**
	 * Set to true in onCreate, so the agreement counts as accepted until the user toggles it off;
	 * onGetCode refuses to send while it is false.
	 */
	private boolean bSelect; // 是否选中了《用户使用协议》

	private String mCode; // 验证码

	private HttpUtil mHttpUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		// xUtils sets the layout from @ContentView and binds the @ViewInject fields and the
		// @OnClick handler here, so no view field may be used before this call.
		ViewUtils.inject(ActivityRegistFirst.this);
		bSelect = true;
		mHttpUtil = new HttpUtil(this, this);
	}

	@OnClick({ R.id.btn_getCode, R.id.tv_agreeText, R.id.rl_select,
			R.id.tv_read })
	public void OnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_getCode:
			onGetCode();
			break;

		case R.id.tv_agreeText:
			onAgreeText();
			break;
		case R.id.rl_select:
		case R.id.tv_read:
			onSelect();
			break;

		default:
			break;
		}
	}

	private void onGetCode() {
		// Only an exact empty string is rejected; the number's format is not checked, so even a
		// single space passes.
		if (mEtPhone.getText().toString().equals("")) {
			Common.showToast(this, "请输入手机号");
		} else if (!bSelect) {
			Common.showToast(this, "请选择同意掌上供用户协议.");
		} else {

			Common.showToast(this, "验证码正在获取，请稍后.");
			mHttpUtil.post(mHttpUtil.getUrlCheckCode(), mHttpUtil
					.getPhoneCodePair(mEtPhone.getText().toString()),
					HttpUtil.GET_CHECKCODE, 0, null);
		}
	}

	private void onAgreeText() {
		Common.showToast(this, "请阅读并遵守掌上供相关协议");
	}

	private void onSelect() {
		// The check image follows the flag: VISIBLE means accepted, GONE means not.
		bSelect = !bSelect;
		if (bSelect) {
			mIvSelect.setVisibility(View.VISIBLE);
		} else {
			mIvSelect.setVisibility(View.GONE);
		}
	}

	@Override
	public void onGetResult(Message msg) {
		// A what of 0 counts as no usable reply; otherwise obj is parsed as JSON, and any code
		// other than 10000 shows the server's resultMsg.
		if (msg == null || msg.what == 0) {
			return;
		}

		try {
			JSONObject jsonr = new JSONObject(msg.obj.toString());
			int code = jsonr.optInt("resultCode");
			switch (code) {
			case 10000:
				// 请求成功
				if (msg.what == HttpUtil.GET_CHECKCODE) {
					handleGetCode(jsonr);
				}
				break;

			default:
				Common.showToast(this, jsonr.getString("resultMsg"));
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 获取验证码成功之后提示用户填写
	private void handleGetCode(JSONObject json) {
		try {
			// If idcode is missing the exception is only logged, and the next step still opens
			// with whatever mCode held before, null on a first attempt.
			mCode = json.getString("idcode");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(this, ActivityRegistSecond.class);
		intent.putExtra("phone", mEtPhone.getText().toString());
		intent.putExtra("code", mCode);
		startActivity(intent);
	}
}

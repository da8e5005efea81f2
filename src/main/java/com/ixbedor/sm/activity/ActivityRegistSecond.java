/*
 * Shows the phone number the SMS went to and compares the typed code with the code passed in from
 * the first step. On an exact match it forwards both to ActivityRegistThird; otherwise it shows a
 * toast and stays on this screen.
 */
package com.ixbedor.sm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.util.ExitApplication;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/** 注册第二步 */

@ContentView(R.layout.activity_new_regist_second)
public class ActivityRegistSecond extends Activity {

	private static final String Tag = "ActivityRegistSecond";

	@ViewInject(R.id.tv_phontTip)
	private TextView mTvTip;

	@ViewInject(R.id.et_phone)
	private EditText mEtCode; // 验证码输入

	// 手机号
	private String mPhone;

	// 收到的验证码
	private String mCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ExitApplication.getInstance().addActivity(ActivityRegistSecond.this);
		ViewUtils.inject(ActivityRegistSecond.this);

		init();
	}

	private void init() {
		// Both extras come from ActivityRegistFirst; if the code extra is absent, mCode is null
		// and no typed code can match it.
		mPhone = getIntent().getStringExtra("phone");
		mCode = getIntent().getStringExtra("code");
		mTvTip.setText("验证码短信已经发送到" + mPhone);
		Log.d(Tag, "tvTip->" + mTvTip.getText().toString());
	}

	@OnClick(R.id.btn_submitCode)
	public void OnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submitCode:
			onSubmitCode();
			break;

		default:
			break;
		}
	}

	private void onSubmitCode() {
		String code = mEtCode.getText().toString();
		if (mEtCode.getText().toString().equals("")) {
			Common.showToast(this, "请输入验证码");
		} else if (!code.equals(mCode)) {
			Common.showToast(this, "验证码不一致，请重新输入");
		} else {
			Intent intent = new Intent(this, ActivityRegistThird.class);
			intent.putExtra("phone", mPhone);
			// The code is passed on because the third step sends it with the registration request.
			intent.putExtra("code", mCode);
			startActivity(intent);
		}
	}
}

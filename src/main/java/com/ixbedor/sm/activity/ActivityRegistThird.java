/*
 * Completes registration. When both password fields are filled and equal, it posts the phone, the
 * password and the code from the intent to the registration URL. On resultCode 10000 it copies the
 * returned user fields into the shared UserInfo object and writes them to the "preference"
 * SharedPreferences file.
 */
package com.ixbedor.sm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.util.ExitApplication;
import com.ixbedor.sm.util.HttpUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

/** 注册第三步 */
@ContentView(R.layout.activity_new_regist_third)
public class ActivityRegistThird extends Activity implements HttpUtil.HttpUtilListener {

	private static final String Tag = "ActivityRegistThird";
	// 手机号
	private String mPhone;

	@ViewInject(R.id.et_pswd)
	private EditText mEtPswd;

	@ViewInject(R.id.et_pswdCheck)
	private EditText mEtCheck;

	private HttpUtil mHttpUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(ActivityRegistThird.this);
		ViewUtils.inject(ActivityRegistThird.this);
		init();
	}

	private void init() {
		// The phone is read once here, while the code extra is re-read from the intent each time a
		// request is sent.
		mPhone = getIntent().getStringExtra("phone");
		mHttpUtil = new HttpUtil(this, this);
	}

	@OnClick(R.id.btn_regist)
	public void OnClick(View v) {
		switch (v.getId()) {
		case R.id.btn_regist:
			onRegist();
			break;

		default:
			break;
		}
	}

	private void onRegist() {
		String pswd = mEtPswd.getText().toString();
		String check = mEtCheck.getText().toString();

		// Either field being empty is rejected before equality is tested, so two empty fields
		// never count as matching.
		if (check.equals("") || pswd.equals("")) {
			Common.showToast(this, "请输入密码和确认密码.");
		} else if (!pswd.equals(check)) {
			Common.showToast(this, "密码不一致，请重新输入.");
		} else {
			mHttpUtil.post(mHttpUtil.getUrlRegist(),
					mHttpUtil.getRegistPair(mPhone, pswd, getIntent().getStringExtra("code")),
					HttpUtil.GET_REGIST, 0, null);
		}
	}

	@Override
	public void onGetResult(Message msg) {
		// Handles replies the same way as the first step: a what of 0 is ignored, resultCode 10000
		// with GET_REGIST proceeds, and other codes show resultMsg. A JSONException from parsing
		// or from a missing resultMsg is only logged.
		if (msg == null || msg.what == 0) {
			return;
		}

		try {
			JSONObject jsonr = new JSONObject(msg.obj.toString());
			int code = jsonr.optInt("resultCode");
			switch (code) {
			case 10000:
				// 请求成功
				if (msg.what == HttpUtil.GET_REGIST) {

					handleRegist(jsonr);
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

	// 处理注册后返回的json数据
	private void handleRegist(JSONObject json) {
		try {
			// A missing user object throws here and nothing is saved. username is also required,
			// while email and cellPhone fall back to empty strings through optString.
			JSONObject jsonUser = json.getJSONObject("user");
			// Without a UserInfo instance the reply is dropped: no preferences are written and no
			// success toast is shown.
			if (UserInfo.getUserInfo() == null) {
				return;
			}
			UserInfo.getUserInfo().setName(jsonUser.getString("username"));

			UserInfo.getUserInfo().setEmail(jsonUser.optString("email"));
			UserInfo.getUserInfo().setPhone(jsonUser.optString("cellPhone"));
			UserInfo.getUserInfo().setPsd(mEtPswd.getText().toString());

			// 保存到preference
			SharedPreferences sp = getSharedPreferences("preference", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit(); // 获取编辑器
			editor.putString("username", UserInfo.getUserInfo()
					.getName());
			editor.putString("password", UserInfo.getUserInfo().getPsd());
			editor.putString("eamil", UserInfo.getUserInfo()
					.getEmail());
			editor.putString("phone", UserInfo.getUserInfo()
					.getPhone());
			// keyPhone stores the number typed in step one, separately from the phone value the
			// server returned.
			editor.putString("keyPhone", mPhone);
			// commit writes synchronously, so the values are stored before the success toast
			// appears.
			editor.commit(); // 提交修改
			Common.showToast(this, "注册成功!");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

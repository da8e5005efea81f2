/*
 * Lets a user register either by phone, with a verification code fetched from the server first, or
 * by email, then saves the returned account to shared preferences and closes the activity. mIndex,
 * set by initPhone or initEmail, picks which fields are shown, checked and sent. getCode and
 * regist fill the inherited mList and call post with a ProtocolUtil id, and onHandleHttpResult
 * routes each reply by that same id. The static Common.mGetCode flag blocks repeated code requests
 * until it is reset when the view is created or after a successful registration.
 */
package com.ixbedor.sm.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistFragment extends BaseFragment implements View.OnClickListener {
	public final static String Tag = "RegistFragment";

	private final static int REQ_REGIST = 1001;
	private final static int REQ_GETCODE = 1002;

	private LinearLayout llBack;// 返回
	private TextView mTvPhoneReg;// 手机注册
	private TextView mTvEmailReg;// 邮箱注册
	private EditText mEtPhoneNum;// 手机号
	private EditText mEtCheckCode;// 验证码
	private EditText mEtEmail; // 邮箱
	private EditText mEtUserName;// 用户名
	private EditText mEtPass; // 密码
	private ImageView mIvRegist; // 注册完成
	private RelativeLayout mRlGetCode; // 获取验证码
	private RelativeLayout mRlPhone; // 手机号布局
	private RelativeLayout mRlCode;// 验证码布局
	private RelativeLayout mRlEmail;// 邮箱布局
	/**
	 * Starts at 0 because initView calls initPhone.
	 */
	private int mIndex;// 注册方式0手机注册，1邮箱
	/**
	 * Holds the idcode from the server's code reply; regist compares the typed code against it.
	 */
	private String mCode = "";// 验证码

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		rootView = (RelativeLayout) inflater.inflate(R.layout.p_fragment_regist,
				null);
		initView();
		// Reset on every view creation, because the flag is static and outlives this fragment;
		// this lets a new registration page request a code again.
		Common.mGetCode = false; // 本页尚未获取验证码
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

	private void initView() {
		mRlPhone = (RelativeLayout) rootView.findViewById(R.id.rl_phone);
		mRlGetCode = (RelativeLayout) rootView.findViewById(R.id.rl_getCode);
		mRlCode = (RelativeLayout) rootView.findViewById(R.id.rl_code);
		mRlEmail = (RelativeLayout) rootView.findViewById(R.id.rl_email);
		llBack = (LinearLayout) rootView.findViewById(R.id.ll_back);
		mTvPhoneReg = (TextView) rootView.findViewById(R.id.tv_phoneReg);
		mTvEmailReg = (TextView) rootView.findViewById(R.id.tv_emailReg);
		mEtPhoneNum = (EditText) rootView.findViewById(R.id.et_phoneNum);
		mEtCheckCode = (EditText) rootView.findViewById(R.id.et_checkCode);
		mEtEmail = (EditText) rootView.findViewById(R.id.et_email);
		mEtUserName = (EditText) rootView.findViewById(R.id.et_userName);
		mEtPass = (EditText) rootView.findViewById(R.id.et_pass);
		mIvRegist = (ImageView) rootView.findViewById(R.id.iv_regist);

		llBack.setOnClickListener(this);
		mTvPhoneReg.setOnClickListener(this);
		mTvEmailReg.setOnClickListener(this);
		mRlGetCode.setOnClickListener(this);
		mIvRegist.setOnClickListener(this);

		initPhone();
	}

	/**
	 * Phone mode shows the phone, get-code and code rows and hides email; initEmail does the
	 * reverse.
	 */
	private void initPhone() {
		mIndex = 0;
		mTvPhoneReg.setTextColor(Color.RED);
		mTvEmailReg.setTextColor(Color.BLACK);
		mRlEmail.setVisibility(View.GONE);
		mRlPhone.setVisibility(View.VISIBLE);
		mRlGetCode.setVisibility(View.VISIBLE);
		mRlCode.setVisibility(View.VISIBLE);
	}

	private void initEmail() {
		mIndex = 1;
		mTvPhoneReg.setTextColor(Color.BLACK);
		mTvEmailReg.setTextColor(Color.RED);
		mRlPhone.setVisibility(View.GONE);
		mRlGetCode.setVisibility(View.GONE);
		mRlCode.setVisibility(View.GONE);
		mRlEmail.setVisibility(View.VISIBLE);
	}

	/**
	 * Rejects an empty phone number, and once Common.mGetCode is true further taps only show a
	 * toast. The flag is set only when the reply is handled, so each tap before then sends another
	 * request.
	 */
	private void getCode() {
		if (mEtPhoneNum.getText().toString().equals("")) {
			Common.showToast(mActivity, "请输入手机号");
			return;
		} else {
			if (Common.mGetCode) {
				Common.showToast(mActivity, "您已成功获取验证码，请勿重复获取.");
			} else {
				Common.showToast(mActivity, "验证码正在获取，请稍后.");
				mList = ProtocolUtil.getPhoneCodePair(mEtPhoneNum.getText()
						.toString());
				// 获取验证码请求
				post("http://www.server.example:80/palm/user/identify", ProtocolUtil.POST_GetCode);
			}
		}

	}

	/**
	 * Validation depends on mIndex. Phone mode needs phone, code, username and password, plus a
	 * code equal to mCode; email mode needs email, username and password. The checks do not trim,
	 * so input made only of spaces passes them.
	 */
	private void regist() {
		if (mIndex == 0) {
			if (mEtPhoneNum.getText().toString().equals("")
					|| mEtCheckCode.getText().toString().equals("")
					|| mEtUserName.getText().toString().equals("")
					|| mEtPass.getText().toString().equals("")) {
				Common.showToast(mActivity, "请输入完整信息");
				return;
			}
			if (!mEtCheckCode.getText().toString().equals(mCode)) {
				Common.showToast(mActivity, "验证码不一致，请重新输入");
				return;
			}
		} else if (mIndex == 1) {
			if (mEtEmail.getText().toString().equals("")
					|| mEtUserName.getText().toString().equals("")
					|| mEtPass.getText().toString().equals("")) {
				Common.showToast(mActivity, "请输入完整信息");
				return;
			}
		}
		// Fields of the unused mode are sent as empty strings: phone mode sends no email, and
		// email mode sends no phone and no code.
		if (mIndex == 0) {
			mList = ProtocolUtil.getRegistPair(mEtUserName.getText().toString(),
					mEtPass.getText().toString(), "", mEtPhoneNum.getText()
							.toString(), mEtCheckCode.getText().toString());
		} else if (mIndex == 1) {
			mList = ProtocolUtil.getRegistPair(mEtUserName.getText().toString(),
					mEtPass.getText().toString(), mEtEmail.getText().toString(),
					"", "");
		}
		// 注册请求
		post("http://www.server.example:80/palm/user/register", ProtocolUtil.POST_Regist);
	}

	@Override
	protected void onHandleHttpResult(String content, int arg) throws JSONException {
		// arg is the ProtocolUtil id that was given to post; replies with any other id are
		// ignored.
		if (arg == ProtocolUtil.POST_GetCode) { // 获取验证码
			handleGetCode(content);
		} else if (arg == ProtocolUtil.POST_Regist) { // 注册
			handleRegist(content);
		}
	}

	/**
	 * A reply without idcode throws to the caller before the flag is set, so the user can still
	 * request a code again.
	 */
	private void handleGetCode(String content) throws JSONException {
		JSONObject json = new JSONObject(content);
		mCode = json.getString("idcode");
		Toast.makeText(mActivity, "成功获取验证码,请耐心等候短信通知.",
				Toast.LENGTH_LONG).show();
		Common.mGetCode = true;
	}

	/**
	 * Copies username, email and cellPhone from the reply's user object into the UserInfo
	 * instance, where optString yields an empty string for an absent email or phone. It keeps the
	 * typed password and writes all four to private preferences named preference. If
	 * UserInfo.getUserInfo() returns null, nothing is saved, no toast shows and the activity stays
	 * open.
	 */
	private void handleRegist(String content) throws JSONException {
		JSONObject jsonUser = new JSONObject(content).getJSONObject("user");
		if (UserInfo.getUserInfo() != null) { // 赋值用户信息
			UserInfo.getUserInfo().setName(jsonUser.getString("username"));
			UserInfo.getUserInfo().setEmail(jsonUser.optString("email"));
			UserInfo.getUserInfo().setPhone(jsonUser.optString("cellPhone"));
			UserInfo.getUserInfo().setPsd(mEtPass.getText().toString());

			SharedPreferences sp = mActivity.getSharedPreferences(
					"preference", mActivity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("username", UserInfo.getUserInfo().getName());
			editor.putString("password", UserInfo.getUserInfo().getPsd());
			editor.putString("eamil", UserInfo.getUserInfo().getEmail());
			editor.putString("phone", UserInfo.getUserInfo().getPhone());
			// commit writes the preferences synchronously, so the data is stored before finish
			// closes the whole activity.
			editor.commit();
			Common.showToast(mActivity, "注册成功!");
			Common.mGetCode = false;
			mActivity.finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:// 返回
			// Back is delegated to the activity's own back handling.
			mActivity.onBackPressed();
			break;
		case R.id.rl_getCode:// 验证码
			getCode();
			break;
		case R.id.tv_phoneReg:// 手机注册
			initPhone();
			break;
		case R.id.tv_emailReg:// 邮箱注册
			initEmail();
			break;
		case R.id.iv_regist:// 注册
			regist();
			break;

		default:
			break;
		}

	}

}

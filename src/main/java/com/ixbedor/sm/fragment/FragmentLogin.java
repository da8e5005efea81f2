/*
 * Shows a login form prefilled from the "spUser" preferences and posts the typed name and password
 * as a login request through the inherited post helper. A POST_Login reply is parsed for its
 * "user" object. Its fields go into the shared UserInfo object and two preference files,
 * Common.mShopType is reset to "0", and the host activity replaces tab3 with MainThreeFragment.
 * Register opens a separate activity, and find-password swaps the current tab for
 * FloorFindPassFragment. Both tab changes cast the host activity to OnChangeFloorInterface, so the
 * activity must implement it.
 */
package com.ixbedor.sm.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.activity.ActivityRegistFirst;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLogin extends BaseFragment implements View.OnClickListener {

	public static final String Tag = "FragmentLogin";

	private RelativeLayout rlLogin, rlRegist;
	private EditText etName, etPassWord;
	private TextView tvLogin, tvRegist;

	private final static int ACTION_REGIST = 1001;

	private RelativeLayout mRlFindPass;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mActivity must be set before initData, which reads preferences through it; later
		// callbacks also cast it to the host interface.
		mActivity = getActivity();
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.p_fragment_login, null);
		initView();
		initData();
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
	
	private void initData(){
		// Reads the same "spUser" keys that notifyInfo writes after a successful login; missing
		// keys leave the fields empty.
		SharedPreferences sp = mActivity.getSharedPreferences("spUser", Context.MODE_PRIVATE);
		etName.setText(sp.getString("spNameUser", ""));
		etPassWord.setText(sp.getString("spPswdUser", ""));
	}

	private void initView() {
		etName = (EditText) rootView.findViewById(R.id.et_name);
		etPassWord = (EditText) rootView.findViewById(R.id.et_password);
		tvLogin = (TextView) rootView.findViewById(R.id.tv_login);
		tvLogin.setOnClickListener(this);
		// The text and its surrounding layout both route to login in onClick, so the whole row
		// responds to taps.
		rlLogin = (RelativeLayout) rootView.findViewById(R.id.rl_5);
		rlLogin.setOnClickListener(this);

		tvRegist = (TextView) rootView.findViewById(R.id.tv_regist);
		tvRegist.setOnClickListener(this);
		rlRegist = (RelativeLayout) rootView.findViewById(R.id.rl_6);
		rlRegist.setOnClickListener(this);
		
		mRlFindPass = (RelativeLayout) rootView.findViewById(R.id.rl_findpass);
		mRlFindPass.setOnClickListener(this);
	}

	private void login() {
		// Fills the inherited mList with the name and password pair just before posting;
		// POST_Login is the code onHandleHttpResult checks to pick notifyInfo.
		mList = ProtocolUtil.getLoginPair(etName.getText()
				.toString(), etPassWord.getText().toString());
		post("http://www.server.example:80/palm/user/login", ProtocolUtil.POST_Login);
	}

	@Override
	protected void onHandleHttpResult(String content, int requestCode)
			throws JSONException {
		// Only the login reply is handled here; any other request code is ignored.
		if (requestCode == ProtocolUtil.POST_Login) {
			notifyInfo(content);
		}
	}

	private void notifyInfo(String content) throws JSONException {
		// getJSONObject and getString throw JSONException when "user" or "username" is absent, so
		// such a reply stops before any preference is written; email and cellPhone use optString
		// and become empty strings when missing.
		JSONObject jsonData = new JSONObject(content);

		JSONObject jsonUser = jsonData.getJSONObject("user");
		if (UserInfo.getUserInfo() != null) {
			UserInfo.getUserInfo().setName(jsonUser.getString("username"));
			UserInfo.getUserInfo().setEmail(jsonUser.optString("email"));
			UserInfo.getUserInfo().setPhone(jsonUser.optString("cellPhone"));
			// The password is taken from the input field, not from the reply.
			UserInfo.getUserInfo().setPsd(etPassWord.getText().toString());
			SharedPreferences sp = mActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("username", UserInfo.getUserInfo().getName());
			editor.putString("password", UserInfo.getUserInfo().getPsd());
			editor.putString("eamil", UserInfo.getUserInfo().getEmail());
			editor.putString("phone", UserInfo.getUserInfo().getPhone());
			// "keyPhone" holds the login name exactly as typed, which can differ from the server's
			// username.
			editor.putString("keyPhone",etName.getText().toString());
			editor.commit();
		}
		
		SharedPreferences sp = mActivity.getSharedPreferences("spUser", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// These keys are the ones initData reads to prefill the form on the next visit.
		editor.putString("spNameUser", UserInfo.getUserInfo().getName());
		editor.putString("spPswdUser", UserInfo.getUserInfo().getPsd());
		editor.commit();
		// The home fragment sends this value with its banner and product search requests.
		Common.mShopType = "0";
		// The cast throws ClassCastException if the host activity does not implement
		// OnChangeFloorInterface.
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		host.replaceTabView(R.id.tab3, "FragmentLogin", "MainThreeFragment",
				new MainThreeFragment(), false);

	}
	
	public void changeToFloorFindPassFragment(){
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorFindPassFragment frag = new FloorFindPassFragment();
		host.replaceCurrentTab(frag, FragmentLogin.Tag, "FloorFindPassFragment");
	}

	private void toRegist() {
		Intent intent = new Intent(getActivity(),
				ActivityRegistFirst.class);
		getActivity().startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_5:
		case R.id.tv_login:
			login();
			break;
		case R.id.rl_6:
		case R.id.tv_regist:
			toRegist();
			break;
		case R.id.rl_findpass: 
			changeToFloorFindPassFragment();
			break;
		default:
			break;
		}
	}
}

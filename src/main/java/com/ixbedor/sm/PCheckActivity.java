/*
 * Shows a login screen for one of three account types chosen by the launching intent's "type"
 * extra, prefilling the identifier and password from that type's preferences file. The login
 * button checks both fields and posts them. The reply comes back through onHandleHttpResult; its
 * shop data is copied into Common statics and saved to the same preferences file before the next
 * screen opens. Type 3 leads to the supply tabs and any other type leads to the main tabs.
 */
package com.ixbedor.sm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbedor.sm.util.ExitApplication;
import com.ixbedor.sm.util.ProtocolUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.sm_check)
public class PCheckActivity extends BaseActivity implements View.OnClickListener {
	private String Tag = "PCheckActivity";
	@ViewInject(R.id.iv_login)
	private ImageView ivLogin;//「登录」按钮
	private Activity mActivity;
	@ViewInject(R.id.et_shopcode)
	private EditText mEtCheckCode;//店的识别号
	@ViewInject(R.id.et_pass)
	private EditText mEtPass;//店的登录密码
	/**
	 * Read once in init from the intent extra and reused by checkShopCode and handleResult. It is
	 * 0 when the extra is absent: then no preferences are read or written, but login still
	 * proceeds.
	 */
	private int mType;//商户：1，代理商：2，厂商:3
	@ViewInject(R.id.tv_tip)
	private TextView mTvTip;//文本提示
	@ViewInject(R.id.tv_entertip)
	private TextView tvEnterTip;//点此入驻提示

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(Tag, "onCreate");
		ExitApplication.getInstance().addActivity(this);
		// Injection binds the @ViewInject fields and applies the @ContentView layout, so it must
		// run before init, which uses those views.
		ViewUtils.inject(this);
		mActivity = this;
		init();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//友盟接口，做流量统计调试
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//友盟接口，做流量统计调试
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 功能：界面初始化
	 */
	private void init() {
		ivLogin.setOnClickListener(this);
		tvEnterTip.setOnClickListener(this);
		// Each branch uses its own preferences file and key names, matching the keys written in
		// handleResult. On first run the "" defaults leave both fields empty.
		mType = getIntent().getIntExtra("type", 0);
		if(mType == 1){
			mTvTip.setText("请输入本店识别号");
			tvEnterTip.setText("没有识别号?点此注册商户成员!");
			SharedPreferences sp = getSharedPreferences("shop", Context.MODE_PRIVATE);
			mEtCheckCode.setText(sp.getString("spNameShop", ""));
			mEtPass.setText(sp.getString("spPswdShop", ""));
		}else if(mType == 2){
			mTvTip.setText("请输入代理商识别号");
			tvEnterTip.setText("没有识别号?点此注册代理商成员!");
			SharedPreferences sp = getSharedPreferences("proxy", Context.MODE_PRIVATE);
			mEtCheckCode.setText(sp.getString("spNameProxy", ""));
			mEtPass.setText(sp.getString("spPswdProxy", ""));
		}else if(mType == 3){
			mTvTip.setText("请输入厂商识别号");
			tvEnterTip.setText("没有识别号?点此注册厂家成员!");
			SharedPreferences sp = getSharedPreferences("factory", Context.MODE_PRIVATE);
			mEtCheckCode.setText(sp.getString("spNameFactory", ""));
			mEtPass.setText(sp.getString("spPswdFactory", ""));
		}
	}
	
	/**
	 * 功能：按钮点击响应
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.iv_login:
			checkShopCode();
			break;
		case R.id.tv_entertip:
			Intent intent1 = new Intent(mActivity, SOpenShopActivity.class);
			mActivity.startActivity(intent1);
			break;
		default:
			break;
		}
	}
	
	private void checkShopCode(){
		//检测用户输入
		if(mEtCheckCode.getText().toString().equals("")){
			Common.showToast(this, "请输入识别号");
		}else if(mEtPass.getText().toString().equals("")){
			Common.showToast(this, "请输入密码");
		}else{
			// mList is set before post so the request carries the identifier, the type as a string
			// (e.g. "2") and the password. The POST_CheckSupply tag is what onHandleHttpResult
			// matches to route the reply.
			mList = ProtocolUtil.getCheckShopCodePair(mEtCheckCode.getText().toString(), mType + "", mEtPass.getText().toString());
			post("http://www.app-server.example:80/palm/supplier/entry", ProtocolUtil.POST_CheckSupply);
		}
	}

	@Override
	protected void onHandleHttpResult(String content, int arg)
			throws JSONException {
		// Replies carrying any other tag are ignored here.
		if (arg == ProtocolUtil.POST_CheckSupply) {
			handleResult(content);
		}
	}
	
	private void handleResult(String content) throws JSONException {
		// The reply must hold a "shop" object with an integer shopId and string fields shopName,
		// cellphone, telephone and address. A missing key makes getInt or getString throw
		// JSONException, which propagates before anything is saved or any screen opens.
		JSONObject jObject = new JSONObject(content).getJSONObject("shop");
		Common.mShopId = jObject.getInt("shopId")+"";
		Common.mShopName = jObject.getString("shopName");
		// Cellphone wins over telephone. With cellphone "" and telephone "0101234", mShopPhone
		// becomes "0101234"; with both empty it becomes "".
		if(!jObject.getString("cellphone").equals("")){
			Common.mShopPhone = jObject.getString("cellphone");
		}else if(!jObject.getString("telephone").equals("")){
			Common.mShopPhone = jObject.getString("telephone");
		}else{
			Common.mShopPhone = "";
		}
		Common.mShopAddress = jObject.getString("address");
		// The identifier and password saved here are what init prefills next time for the same
		// type. commit writes synchronously, before navigation starts.
		if(mType == 1){
			SharedPreferences sp = getSharedPreferences("shop", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("spNameShop",mEtCheckCode.getText().toString());
			editor.putString("spPswdShop",mEtPass.getText().toString());
			editor.putString("shopId",Common.mShopId);
			editor.putString("shopName",Common.mShopName);
			editor.putString("shopPhone",Common.mShopPhone);
			editor.putString("shopAddress",Common.mShopAddress);
			editor.commit();
		}else if(mType == 2){
			SharedPreferences sp = getSharedPreferences("proxy", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("spNameProxy",mEtCheckCode.getText().toString());
			editor.putString("spPswdProxy",mEtPass.getText().toString());
			editor.putString("shopId",Common.mShopId);
			editor.putString("shopName",Common.mShopName);
			editor.putString("shopPhone",Common.mShopPhone);
			editor.putString("shopAddress",Common.mShopAddress);
			editor.commit();
		}else if(mType == 3){
			SharedPreferences sp = getSharedPreferences("factory", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("spNameFactory",mEtCheckCode.getText().toString());
			editor.putString("spPswdFactory",mEtPass.getText().toString());
			editor.putString("shopId",Common.mShopId);
			editor.putString("shopName",Common.mShopName);
			editor.putString("shopPhone",Common.mShopPhone);
			editor.putString("shopAddress",Common.mShopAddress);
			editor.commit();
		}
		// Set for every type, including 0, after saving and before the next screen starts.
		Common.mShopType = mType+"";
		if(mType == 3){
			Intent intent = new Intent(mActivity, PSupplyTabActivity.class);
			mActivity.startActivity(intent);
		}else{
			Intent intent = new Intent(mActivity, MainTabActivity.class);
			mActivity.startActivity(intent);
		}
	}
}

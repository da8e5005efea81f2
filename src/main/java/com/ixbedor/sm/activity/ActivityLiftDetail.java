/*
 * Shows one life-information item. On creation it requests the detail for the id in the launching
 * intent. When the HTTP result arrives, it fills the title, description and image views from the
 * JSON response.
 */
package com.ixbedor.sm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbedor.sm.BaseActivity;
import com.ixbedor.sm.R;
import com.ixbedor.sm.util.BitmapHelper;
import com.ixbedor.sm.util.ProtocolUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生活资讯详情
 */
public class ActivityLiftDetail extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_life_detail);
		findViewById(R.id.rl_back).setOnClickListener(this);
		// The request parameters are built from the id extra, which is 0 when the extra is
		// missing, before post starts the request.
		mList = ProtocolUtil.getLifeDetailPair(String.valueOf(getIntent().getIntExtra("id", 0)));
		post(ProtocolUtil.urlLifeDetail, ProtocolUtil.POST_LifeDetail);
	}

	@Override
	protected void onHandleHttpResult(String content, int arg) throws JSONException {
		// A response without infoDesc, infoDetail or imgUrl makes getString throw JSONException,
		// and this method passes it on to its caller.
		JSONObject json = new JSONObject(content);
		((TextView) findViewById(R.id.tv_title)).setText(json.getString("infoDesc"));
		((TextView) findViewById(R.id.tv_describ)).setText(json.getString("infoDetail"));
		// The app-wide BitmapUtils loads imgUrl into the image view, passing the base class's
		// mCallBack along.
		BitmapHelper.getBitmapUtils(this).display((ImageView) findViewById(R.id.iv_image),
				json.getString("imgUrl"), mCallBack);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}

/*
 * Shows the shop-opening agreement: the text view in the layout gets the agreement string
 * resource, and the back button closes the screen.
 */
package com.ixbedor.sm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 掌上供销社开店协议
 */
public class SOpenAgreeActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sm_open_agree);
		findViewById(R.id.rl_back).setOnClickListener(this);
		((TextView) findViewById(R.id.wv_agree)).setText(R.string.agree);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is given this listener, so any click here ends the activity.
		finish();
	}
}

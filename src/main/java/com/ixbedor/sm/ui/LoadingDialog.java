/*
 * Shows a loading dialog built in code: a spinner followed by the loading text in one padded
 * horizontal row.
 */
package com.ixbedor.sm.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 
 * 网络请求时显示的加载对话框
 * 
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context ctx = getContext();
		// 16 dp in pixels, for example 32 px at density 2.0, used for the padding.
		int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);

		ProgressBar progressBar = new ProgressBar(ctx);
		layout.addView(progressBar);

		TextView tv = new TextView(ctx);
		tv.setText("加载中...");
		// The left padding separates the text from the spinner.
		tv.setPadding(pad, 0, 0, 0);
		layout.addView(tv);

		setContentView(layout);
		// Touches outside the dialog do not close it; the back key is not blocked here.
		setCanceledOnTouchOutside(false);
	}

}

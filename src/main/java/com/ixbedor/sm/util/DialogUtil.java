/*
 * Builds and shows alert dialogs with fixed Chinese button labels: a plain message, a
 * confirm-or-cancel prompt, and a list of strings from an array resource.
 */
package com.ixbedor.sm.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 
 * 通用对话框
 * 
 */
public class DialogUtil {

	/**
	 * 提示对话框，只有确定按钮
	 */
	public static void showDialog(Context ctx, String msg) {
		// The button has no listener, so clicking it only closes the dialog.
		new AlertDialog.Builder(ctx).setMessage(msg)
				.setPositiveButton("确定", null).show();
	}

	/**
	 * 确认对话框，点击确定调用onOk
	 */
	public static void showDialog(Context ctx, String msg,
			DialogInterface.OnClickListener onOk) {
		// onOk runs only for the confirm button; cancel just closes the dialog.
		new AlertDialog.Builder(ctx).setMessage(msg)
				.setPositiveButton("确定", onOk)
				.setNegativeButton("取消", null).show();
	}

	/**
	 * 列表对话框，每一项是一个TextView，点击时把该TextView交给l并关闭对话框
	 */
	public static void showArrayDialog(Context ctx, View anchor, int arrayRes,
			final View.OnClickListener l) {
		// Each string in the array resource becomes one clickable row, in array order.
		String[] items = ctx.getResources().getStringArray(arrayRes);
		float density = ctx.getResources().getDisplayMetrics().density;
		int pad = (int) (16 * density);

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The dialog is created before the rows so each row's click handler can dismiss it, and it
		// is shown only after every row has been added.
		final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(layout)
				.setNegativeButton("取消", null).create();

		for (int i = 0; i < items.length; i++) {
			TextView tv = new TextView(ctx);
			tv.setText(items[i]);
			tv.setTextSize(18);
			tv.setPadding(pad, pad, pad, pad);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The dialog is dismissed before l runs, and l receives the clicked TextView,
					// so it can read the chosen text.
					l.onClick(v);
				}
			});
			layout.addView(tv);
		}
		dialog.show();
	}

}

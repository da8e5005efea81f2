/*
 * Lets the user edit and store a delivery address and contact name in a centered popup. The
 * constructor inflates the layout, sizes the window, routes the close and save clicks to this
 * listener, and fills both fields from the "preference" file through init. onSave writes them back
 * under kAddress and kUser. DialogOrder reads the same two keys for its summary, so both classes
 * depend on that file and key pair.
 */
package com.ixbedor.sm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;

public class DialogAddress implements OnClickListener
{
    private static final String Tag = "DialogAddress";

    private Activity mActivity;
    private View mShowView;
    private PopupWindow mPopupWindow;

    private ImageView mIvClose;
    private EditText mEtAddress;
    private EditText mEtUser;
    private Button mBtnSave;

    public DialogAddress(Activity activity)
    {
        mActivity = activity;
        View view =
                LayoutInflater.from(mActivity).inflate(
                        R.layout.view_new_recv_address, null);

        // 160 / 4 is integer division, so this is Common.mCurWidthPixels minus 40 times
        // Common.mCurDensity. With 1080 and 3.0 that gives 1080 - 120 = 960, and the height below
        // gives 960 * 9 / 14 = 617 after truncation.
        int width = (int) (Common.mCurWidthPixels - 160 / 4 * Common.mCurDensity);
        int height = width * 9 / 14;

        // The final true makes the window focusable so the EditTexts can take keyboard input, and
        // the zero-color drawable is a transparent background.
        mPopupWindow = new PopupWindow(view, width, height, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Init button
        mIvClose = (ImageView) view.findViewById(R.id.iv_close);
        mIvClose.setOnClickListener(this);
        mBtnSave = (Button) view.findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(this);

        // Init et
        mEtAddress = (EditText) view.findViewById(R.id.et_address);
        mEtUser = (EditText) view.findViewById(R.id.et_user);

        // Runs after both EditTexts are bound, since init writes into them; keys that are missing
        // fall back to an empty string.
        init();
    }

    private void init()
    {
        SharedPreferences sp = mActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
        mEtAddress.setText(sp.getString("kAddress", ""));
        mEtUser.setText(sp.getString("kUser", ""));
    }

    public void show(View v)
    {
        mShowView = v;
        mPopupWindow.showAtLocation(mShowView, Gravity.CENTER, 0, 0);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.iv_close:
            onClose();
            break;
        case R.id.btn_save:
            onSave();
            break;
        }
    }

    private void onClose()
    {
        mPopupWindow.dismiss();
    }

    private void onSave()
    {
        String address = mEtAddress.getText().toString();
        String user = mEtUser.getText().toString();
        // Text made only of spaces passes this check. When the check fails, a toast is shown and
        // the popup stays open.
        if (address.equals("") || user.equals(""))
        {
            Common.showToast(mActivity, "请输入地址和联系人");
            return;
        }

        // save
        SharedPreferences sp = mActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("kAddress", address);
        editor.putString("kUser", user);
        // commit writes synchronously, so a DialogOrder built after this point reads the new
        // values.
        editor.commit();
        Common.showToast(mActivity, "保存成功");
        mPopupWindow.dismiss();
    }
}

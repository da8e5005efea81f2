/*
 * Shows a login popup that posts the phone and password through HttpUtil and, on a success reply,
 * stores the user's details locally. onClick routes clicks on the four controls by view id. The
 * register control swaps this popup for the DialogRegist built in the constructor, anchored to the
 * same view. HttpUtil calls back into onGetResult with this object as listener; it parses the JSON
 * reply and passes a resultCode of 10000 for the login request to notifyInfo, which fills the
 * UserInfo singleton, writes two SharedPreferences files and closes the window.
 */
package com.ixbedor.sm.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.util.HttpUtil;
import com.ixbedor.sm.util.HttpUtil.HttpUtilListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogLogin implements OnClickListener, HttpUtilListener
{
    private static final String Tag = "DialogLogin";

    private Context mActivity;

    private View mShowView;

    private PopupWindow mPopupWindow;

    // Elements
    private ImageView mIvClose;
    private Button mBtnLogin;
    private Button mBtnRegist;
    private TextView mTvForgetPswd;
    private EditText mEtPhone;
    private EditText mEtPswd;

    // http
    private HttpUtil mHttpUtil;

    // Dialog
    private DialogRegist mDialogRegist;

    public DialogLogin(Context activity)
    {
        mActivity = activity;
        View view =
                LayoutInflater.from(mActivity).inflate(
                        R.layout.view_new_login, null);

        // This is Common.mCurWidthPixels minus 40 times Common.mCurDensity, because 160 / 4 is
        // integer division. The height is 9/14 of the width, so a width of 960 gives a height of
        // 617.
        int width = (int) (Common.mCurWidthPixels - 160 / 4 * Common.mCurDensity);
        int height = width * 9 / 14;

        mPopupWindow = new PopupWindow(view, width, height, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));

        // init
        mIvClose = (ImageView) view.findViewById(R.id.iv_close);
        mIvClose.setOnClickListener(this);
        mBtnLogin = (Button) view.findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);
        mBtnRegist = (Button) view.findViewById(R.id.btn_regist);
        mBtnRegist.setOnClickListener(this);
        mTvForgetPswd = (TextView) view.findViewById(R.id.tv_forgetPswd);
        mTvForgetPswd.setOnClickListener(this);

        mEtPhone = (EditText) view.findViewById(R.id.et_phone);
        mEtPswd = (EditText) view.findViewById(R.id.et_pswd);

        // http
        mHttpUtil = new HttpUtil(mActivity, this);

        // dialog
        mDialogRegist = new DialogRegist(mActivity);
    }

    public void show(View v)
    {
        // Stored so that onRegist can show the register popup at the same anchor after this one is
        // dismissed.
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
        case R.id.btn_login:
            onLogin();
            break;
        case R.id.btn_regist:
            onRegist();
            break;
        case R.id.tv_forgetPswd:
            onForgetPswd();
            break;
        }
    }

    private void onClose()
    {
        mPopupWindow.dismiss();
    }

    private void onLogin()
    {
        String phone = mEtPhone.getText().toString();
        String pswd = mEtPswd.getText().toString();
        // If either field is empty, a toast is shown and no request is sent.
        if (phone.equals("") || pswd.equals(""))
        {
            Common.showToast(mActivity, "请输入手机号和密码.");
            return;
        }

        // The GET_LOGIN tag comes back as msg.what, and onGetResult checks it before treating a
        // reply as a login.
        mHttpUtil.post(mHttpUtil.getUrlLogin(),
                mHttpUtil.getLoginPair(phone, pswd), HttpUtil.GET_LOGIN, 0, null);
    }

    private void onRegist()
    {
        mPopupWindow.dismiss();
        // Dismissing first keeps a single popup on screen. mShowView is already set, because this
        // click can only happen after show.
        mDialogRegist.show(mShowView);
    }

    private void onForgetPswd()
    {
        mPopupWindow.dismiss();
    }

    @Override
    public void onGetResult(Message msg)
    {
        // what == 0 marks a failed request
        if (msg == null || msg.what == 0)
        {
            return;
        }

        try
        {
            // msg.obj is turned into text and parsed as a JSON object. A body that is not JSON
            // throws JSONException, which is caught below and only printed.
            JSONObject jsonr = new JSONObject(msg.obj.toString());
            int code = jsonr.optInt("resultCode");
            switch (code)
            {
            // 10000 is the success code. Any other code shows the server's resultMsg as a toast,
            // and if that field is absent, getString throws and no toast appears.
            case 10000:
                if (msg.what == HttpUtil.GET_LOGIN)
                {
                    notifyInfo(jsonr);
                }
                break;
            default:
                Common.showToast(mActivity, jsonr.getString("resultMsg"));
                break;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void notifyInfo(JSONObject json) throws JSONException
    {
        // A reply without a "user" object throws here, so nothing is saved and the popup stays
        // open. The optString calls give an empty string for missing fields.
        JSONObject jsonUser = json.getJSONObject("user");
        if (UserInfo.getUserInfo() != null)
        {
            UserInfo.getUserInfo().setName(jsonUser.optString("username"));
            UserInfo.getUserInfo().setEmail(jsonUser.optString("email"));
            UserInfo.getUserInfo().setPhone(jsonUser.optString("cellPhone"));
            // The password comes from the input field, not from the reply.
            UserInfo.getUserInfo().setPsd(mEtPswd.getText().toString());

            SharedPreferences sp =
                    mActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
            Editor editor = sp.edit();
            editor.putString("username", UserInfo.getUserInfo().getName());
            editor.putString("password", UserInfo.getUserInfo().getPsd());
            // The keys here, including "eamil" and "keyPhone", must match what readers use.
            // keyPhone holds the typed phone, and DialogOrder shows it as the order contact
            // number.
            editor.putString("eamil", UserInfo.getUserInfo().getEmail());
            editor.putString("phone", UserInfo.getUserInfo().getPhone());
            editor.putString("keyPhone", mEtPhone.getText()
                    .toString());
            editor.commit();
        }

        // The "spUser" file is written whether or not the block above ran, with the name and
        // password UserInfo holds at this point.
        SharedPreferences sp =
                mActivity.getSharedPreferences("spUser", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("spNameUser", UserInfo.getUserInfo().getName());
        editor.putString("spPswdUser", UserInfo.getUserInfo().getPsd());
        editor.commit();

        Common.showToast(mActivity, "登录成功.");
        mPopupWindow.dismiss();
    }
}

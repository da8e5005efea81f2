/*
 * Runs the registration popup: the user asks for a check code for a phone number, ticks the
 * agreement box, and submits the phone, password and code through HttpUtil. Both the box area and
 * the read text toggle bSelect. onGetResult handles both replies and tells them apart by msg.what.
 * The check-code reply stores the server's idcode in mCode; the register reply fills UserInfo and
 * the "preference" file, then closes the window. onRegist posts only when the typed code equals
 * mCode, so a check-code request must succeed first.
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
import android.widget.Toast;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.util.HttpUtil;
import com.ixbedor.sm.util.HttpUtil.HttpUtilListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogRegist implements OnClickListener, HttpUtilListener
{
    private static final String Tag = "DialogRegist";

    // Context
    private Context mActivity;

    // Pupup window
    private PopupWindow mPopupWindow;

    // Elements
    private ImageView mIvClose;
    private Button mBtnRegist;
    private EditText mEtPhone;
    private EditText mEtPswd;
    private EditText mEtCheckCode;
    private TextView mTvGetCode;
    private View mSelectBox;
    private TextView mTvRead;
    private ImageView mIvSelect;
    private TextView mTvAgree;

    // is selecte
    private boolean bSelect;

    private String mCode;

    // HttpUtil
    private HttpUtil mHttpUtil;

    public DialogRegist(Context activity)
    {
        mActivity = activity;
        View view =
                LayoutInflater.from(mActivity).inflate(
                        R.layout.view_new_regist, null);

        int width = (int) (Common.mCurWidthPixels - 160 / 4 * Common.mCurDensity);
        // The width is Common.mCurWidthPixels minus 40 times Common.mCurDensity. The 11/14 ratio
        // makes this window taller than the login one, e.g. a width of 960 gives a height of 754.
        int height = width * 11 / 14;

        mPopupWindow = new PopupWindow(view, width, height, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));

        // initiate items
        mIvClose = (ImageView) view.findViewById(R.id.iv_close);
        mIvClose.setOnClickListener(this);
        // mIvSelect has no listener and only shows the tick; clicks go to mSelectBox or mTvRead.
        mIvSelect = (ImageView) view.findViewById(R.id.iv_select);
        mBtnRegist = (Button) view.findViewById(R.id.btn_regist);
        mBtnRegist.setOnClickListener(this);
        mEtPhone = (EditText) view.findViewById(R.id.et_phone);
        mEtPswd = (EditText) view.findViewById(R.id.et_pswd);
        mEtCheckCode = (EditText) view.findViewById(R.id.et_checkCode);
        mTvGetCode = (TextView) view.findViewById(R.id.tv_checkCode);
        mTvGetCode.setOnClickListener(this);
        mSelectBox = view.findViewById(R.id.rl_select);
        mSelectBox.setOnClickListener(this);
        mTvRead = (TextView) view.findViewById(R.id.tv_read);
        mTvRead.setOnClickListener(this);
        mTvAgree = (TextView) view.findViewById(R.id.tv_agreeText);
        mTvAgree.setOnClickListener(this);

        // init http
        mHttpUtil = new HttpUtil(mActivity, this);

        // init select
        bSelect = true;
    }

    /**
     * This dialog stores no anchor, since it opens no further popup.
     */
    public void show(View v)
    {
        // Show
        mPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.update();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.rl_select:
        case R.id.tv_read:
            onSelect();
            break;
        case R.id.tv_agreeText:
            onAgreeText();
            break;
        case R.id.btn_regist:
            onRegist();
            break;
        case R.id.iv_close:
            onClose();
            break;
        case R.id.tv_checkCode:
            onGetCheckCode();
            break;
        }
    }

    private void onClose()
    {
        mPopupWindow.dismiss();
    }

    private void onGetCheckCode()
    {
        // Post http and Check the result.
        String phone = mEtPhone.getText().toString();
        // Only emptiness is checked; any other text is sent as the phone number.
        if (phone.equals(""))
        {
            Common.showToast(mActivity, "请输入手机号");
        }
        else
        {
            // This toast shows before the post. A successful reply later adds a second, longer
            // toast from handleGetCode.
            Common.showToast(mActivity, "验证码正在获取，请稍后.");
            mHttpUtil.post(mHttpUtil.getUrlCheckCode(),
                    mHttpUtil.getPhoneCodePair(mEtPhone.getText().toString()),
                    HttpUtil.GET_CHECKCODE, 0, null);
        }
    }

    private void onRegist()
    {
        // check the input
        // check the select box
        // post http and check the result.
        String phone = mEtPhone.getText().toString();
        String pswd = mEtPswd.getText().toString();
        String code = mEtCheckCode.getText().toString();
        // Empty fields are checked first, so this toast takes priority over the agreement and code
        // checks.
        if (phone.equals("") || pswd.equals("") || code.equals(""))
        {
            Common.showToast(mActivity, "请输入手机号、密码和验证码.");
            return;
        }

        if (!bSelect)
        {
            Common.showToast(mActivity, "请选择同意掌上供用户协议.");
        }
        else if (!code.equals(mCode))
        {
            // This branch runs when the typed code differs from mCode. mCode is null until a
            // check-code reply arrives, and equals(null) is false, so this branch also catches
            // that case. Each new reply replaces mCode, so only the latest code matches.
            Common.showToast(mActivity, "验证码不一致，请重新输入");
        }
        else
        {
            // The typed code is sent along with the phone and password under the GET_REGIST tag.
            mHttpUtil.post(mHttpUtil.getUrlRegist(),
                    mHttpUtil.getRegistPair(phone, pswd, code), HttpUtil.GET_REGIST, 0,
                    null);
        }
    }

    private void onSelect()
    {
        // bSelect starts true in the constructor, so the first toggle clears it; the tick's
        // visibility follows the flag, and GONE removes the icon from the layout.
        bSelect = !bSelect;
        if (bSelect)
        {
            mIvSelect.setVisibility(View.VISIBLE);
        }
        else
        {
            mIvSelect.setVisibility(View.GONE);
        }
    }

    private void onAgreeText()
    {
        Common.showToast(mActivity, "请阅读并遵守掌上供相关协议");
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
            // A body that is not JSON throws and is only printed. A failure reply shows resultMsg,
            // or nothing if that field is missing.
            JSONObject jsonr = new JSONObject(msg.obj.toString());
            int code = jsonr.optInt("resultCode");
            switch (code)
            {
            case 10000:
                if (msg.what == HttpUtil.GET_CHECKCODE)
                {
                    handleGetCode(jsonr);
                }
                else if (msg.what == HttpUtil.GET_REGIST)
                {
                    handleRegist(jsonr);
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

    private void handleGetCode(JSONObject json)
    {
        try
        {
            // If idcode is missing, the exception is printed, mCode keeps its previous value, and
            // the success toast below still shows.
            mCode = json.getString("idcode");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        Toast.makeText(mActivity, "成功获取验证码,请耐心等候短信通知.",
                Toast.LENGTH_LONG).show();
    }

    private void handleRegist(JSONObject json)
    {
        try
        {
            // registe user info to local
            JSONObject jsonUser = json.getJSONObject("user");
            // If UserInfo.getUserInfo() returns null, nothing is stored, no toast appears and the
            // popup stays open.
            if (UserInfo.getUserInfo() != null)
            {
                // Unlike the optString calls below, getString throws when username is missing, so
                // such a reply saves nothing.
                UserInfo.getUserInfo().setName(jsonUser.getString("username"));
                UserInfo.getUserInfo().setEmail(jsonUser.optString("email"));
                UserInfo.getUserInfo().setPhone(jsonUser.optString("cellPhone"));
                UserInfo.getUserInfo().setPsd(mEtPswd.getText().toString());

                SharedPreferences sp =
                        mActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
                Editor editor = sp.edit();
                editor.putString("username", UserInfo.getUserInfo().getName());
                editor.putString("password", UserInfo.getUserInfo().getPsd());
                editor.putString("eamil", UserInfo.getUserInfo().getEmail());
                editor.putString("phone", UserInfo.getUserInfo().getPhone());
                // These are the same keys the login dialog writes, so whichever dialog succeeded
                // last decides the contact phone DialogOrder shows.
                editor.putString("keyPhone", mEtPhone.getText()
                        .toString());
                editor.commit();
                Common.showToast(mActivity, "注册成功!");
                mPopupWindow.dismiss();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}

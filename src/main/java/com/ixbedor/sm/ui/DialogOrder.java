/*
 * Shows an order confirmation popup, submits the order through HttpUtil and, on success, opens a
 * messaging app with an order text addressed to the shop. The constructor stores the amount,
 * content text, shop phone and product list. init then fills in the time and amount, plus the
 * address, contact name and phone from the "preference" file that DialogAddress and the login and
 * register dialogs write. The confirm control builds the product string and posts it. onGetResult
 * calls sendSMS once the submit reply has resultCode 10000.
 */
package com.ixbedor.sm.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.util.HttpUtil;
import com.ixbedor.sm.util.HttpUtil.HttpUtilListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogOrder implements OnClickListener, HttpUtilListener
{
    private static final String Tag = "DialogOrder";

    private Activity mActivity;
    private View mShowView;
    private PopupWindow mPopupWindow;

    private ImageView mIvClose;
    private Button mBtnChange;
    private Button mBtnYes;

    private TextView mTvOrderTime;
    private TextView mTvOrderMoney;
    private TextView mTvOrderAddress;
    private TextView mTvUserName;
    private TextView mTvPhone;

    private String mOrderContent;
    private String mShopPhone;
    private ArrayList<ProductInfo> mPros;
    private String mOrderMoney;

    private DialogAddress mDialogAddress;
    private HttpUtil mHttpUtil;

    public DialogOrder(Activity activity, String orderMoney, String content,
            String phone, ArrayList<ProductInfo> listPros)
    {
        mActivity = activity;
        mOrderMoney = orderMoney;
        mOrderContent = content;
        mShopPhone = phone;
        mPros = listPros;

        View view =
                LayoutInflater.from(mActivity).inflate(R.layout.view_new_order,
                        null);
        int width = (int) (Common.mCurWidthPixels - 160 / 4 * Common.mCurDensity);
        // The width is Common.mCurWidthPixels minus 40 times Common.mCurDensity. The 189/196 ratio
        // makes the window nearly square, e.g. a width of 960 gives 960 * 189 / 196 = 925.
        int height = width * 189 / 196;

        mPopupWindow = new PopupWindow(view, width, height, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Init button
        mIvClose = (ImageView) view.findViewById(R.id.iv_close);
        mIvClose.setOnClickListener(this);
        mBtnChange = (Button) view.findViewById(R.id.btn_change);
        mBtnChange.setOnClickListener(this);
        mBtnYes = (Button) view.findViewById(R.id.btn_yes);
        mBtnYes.setOnClickListener(this);

        // Init TextView
        mTvOrderTime = (TextView) view.findViewById(R.id.tv_orderTime);
        mTvOrderMoney = (TextView) view.findViewById(R.id.tv_orderMoney);
        mTvOrderAddress = (TextView) view.findViewById(R.id.tv_orderAddress);
        mTvUserName = (TextView) view.findViewById(R.id.tv_orderUserName);
        mTvPhone = (TextView) view.findViewById(R.id.tv_orderPhone);

        // init dialog
        mDialogAddress = new DialogAddress(mActivity);

        mHttpUtil = new HttpUtil(mActivity, this);
        init();
    }

    private void init()
    {
        // init time
        Calendar c1 = Calendar.getInstance();
        c1.setTime(new Date());
        // The date part is zero-padded, but H, m and s are not, so 09:05:07 shows as "9:5:7". The
        // time is when this object is built, not when it is shown.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m:s");
        String time = format.format(c1.getTime());
        mTvOrderTime.setText(time);

        // init money
        mTvOrderMoney.setText(mOrderMoney);
        // Init address
        SharedPreferences sp = mActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The stored values are read once, at construction. The text views filled here are what
        // onYes submits and sendSMS puts in the message.
        String address = sp.getString("kAddress", "");
        mTvOrderAddress.setText(address);
        // Init user
        String userName = sp.getString("kUser", "");
        mTvUserName.setText(userName);
        // Init Phone
        String phone = sp.getString("keyPhone", "");
        // keyPhone is written on a successful login or registration; before either, it is an empty
        // string.
        mTvPhone.setText(phone);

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
        case R.id.btn_change:
            onChange();
            break;
        case R.id.btn_yes:
            onYes();
            break;
        }
    }

    private void onClose()
    {
        mPopupWindow.dismiss();
    }

    private void onChange()
    {
        mPopupWindow.dismiss();
        // Reuses the anchor set by show. The DialogAddress built in the constructor read
        // "preference" there, so it opens with the stored address and contact already filled in.
        mDialogAddress.show(mShowView);
    }

    private void onYes()
    {
        // Get the params
        String proId = "";
        // Each product adds "id,num;". For example, ids 3 and 7 with counts 2 and 1 give
        // "3,2;7,1;", which is trimmed below to "3,2;7,1".
        for (int i = 0; i < mPros.size(); i++)
        {
            proId +=
                    mPros.get(i).getId() + "," + mPros.get(i).getNum() + ";";
        }
        // Remove the last [;]
        if (proId.length() > 0 && !proId.equals(""))
        {
            proId = proId.substring(0, proId.length() - 1);
        }

        // With an empty product list proId stays empty and nothing is posted, so mPros.get(0) is
        // only reached when there is at least one product. The shop id is taken from the first
        // product only.
        if (!proId.equals(""))
        {
            mHttpUtil.post(
                    mHttpUtil.getUrlOrderSubmit(),
                    mHttpUtil.getSubmitPros(mPros.get(0).getShopId() + "", proId,
                            mTvUserName.getText().toString(), mTvOrderAddress
                                    .getText().toString(), mTvPhone.getText()
                                    .toString()), HttpUtil.GET_ORDER_SUBMIT, 0, null);
        }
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
            // A body that fails to parse, or a failure reply with no resultMsg, lands in the catch
            // block and only prints a stack trace.
            JSONObject jsonr = new JSONObject(msg.obj.toString());
            int code = jsonr.optInt("resultCode");
            switch (code)
            {
            case 10000:
                // The SMS step runs only for the GET_ORDER_SUBMIT tag.
                if (msg.what == HttpUtil.GET_ORDER_SUBMIT)
                {
                    sendSMS();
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

    private void sendSMS()
    {
        // The text joins the name, address, phone and mOrderContent with underscores, using the
        // same text-view values that were sent in the submit request.
        String content =
                "[掌上供]姓名:" + mTvUserName.getText().toString();
        content += "_地址:" + mTvOrderAddress.getText().toString();
        content += "_电话:" + mTvPhone.getText().toString();
        content += "_订单(数量):" + mOrderContent;

        // ACTION_SENDTO with an smsto: URI opens a messaging app to compose a text to the shop
        // number, with the body taken from the "sms_body" extra.
        Uri uri = Uri.parse("smsto:" + mShopPhone);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", content);
        mActivity.startActivity(it);

        mPopupWindow.dismiss();
        Common.showToast(mActivity, "把我的订单短信发送给商户");
    }

}

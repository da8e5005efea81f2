/*
 * Starts password recovery by phone or by email. Two tabs set mType and recolour themselves, and
 * the button sends the text field's value to the reset endpoint for the chosen type. Both request
 * codes share one reply handler that just shows the server's message, while non-success replies
 * are toasted by the base class.
 */
package com.ixbedor.sm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FloorFindPassFragment extends BaseFragment implements View.OnClickListener{
    public static final String Tag = "FloorFindPassFragment";
    private View mBack;
    /**
     * 1 selects phone recovery and 2 selects email. initView starts it at 1, and only the two tab
     * clicks change it.
     */
    private int mType;
    private TextView mTvPhoneFind;
    private TextView mTvEmailFind;
    private EditText mEtPhoneEmail;
    private View mGetCode;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mActivity = getActivity();
        rootView = (RelativeLayout) inflater.inflate(R.layout.p_floor_findpass, null);
        initView();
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
    
    private void initView() {
        mType = 1;
        
        mBack = rootView.findViewById(R.id.ll_back);
        mBack.setOnClickListener(this);
        
        mEtPhoneEmail = (EditText) rootView.findViewById(R.id.et_phoneEmail);
        mGetCode = rootView.findViewById(R.id.rl_getCode);
        mGetCode.setOnClickListener(this);

        mTvPhoneFind = (TextView) rootView.findViewById(R.id.tv_phoneFind);
        mTvEmailFind = (TextView) rootView.findViewById(R.id.tv_emailFind);
        mTvPhoneFind.setOnClickListener(this);
        mTvEmailFind.setOnClickListener(this);
    }
    
    private void getCode() {
        // Only emptiness is checked. The same field holds a phone number or an email address, and
        // its format is left to the server.
        if (mEtPhoneEmail.getText().toString().equals("")) {
            Common.showToast(mActivity, "请输入完整信息");
        } else {
            // Any value other than 1 takes the email branch.
            if (mType == 1) {
                mList = ProtocolUtil.getPhoneFindPair(mEtPhoneEmail.getText().toString());
                post("http://www.mall-guide.example:80/palm/user/reset/cellphone", ProtocolUtil.POST_PhoneFind);
            } else {
                mList = ProtocolUtil.getEmailFindPair(mEtPhoneEmail.getText().toString());
                post("http://www.mall-guide.example:80/palm/user/reset/email", ProtocolUtil.POST_EmailFind);
            }
        }
    }

    @Override
    protected void onHandleHttpResult(String content, int arg)
            throws JSONException {
        switch (arg) {
        case ProtocolUtil.POST_PhoneFind:
        // Both codes fall through to the same handler, which only toasts resultMsg.
        case ProtocolUtil.POST_EmailFind:
            handleResult(content);
            break;
            
        default:
            break;
        }
    }
    
    private void handleResult(String content) throws JSONException {
        JSONObject json = new JSONObject(content);
        String resultMsg = json.getString("resultMsg");
        Common.showToast(mActivity, resultMsg);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ll_back:
                mActivity.onBackPressed();
                break;
                
            case R.id.tv_phoneFind:
                // The selected tab turns red and the other black. The text field is not cleared,
                // so an entry typed under one tab is sent as the other type after switching.
                mTvPhoneFind.setTextColor(getResources().getColor(R.color.red));
                mTvEmailFind.setTextColor(getResources().getColor(R.color.black));
                mType = 1;
                break;
                
            case R.id.tv_emailFind:
                mTvPhoneFind.setTextColor(getResources().getColor(R.color.black));
                mTvEmailFind.setTextColor(getResources().getColor(R.color.red));
                mType = 2;
                break;
                
            case R.id.rl_getCode:
                getCode();
                break;

            default:
                break;
        }
    }
}

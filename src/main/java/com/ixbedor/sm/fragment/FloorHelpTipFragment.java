/*
 * Shows a fixed help and rules page: onCreateView inflates the layout, initView wires the back
 * button and fills the agree label from resources, and onClick hands the back tap to the host
 * activity. The analytics session calls are paired across onResume and onPause.
 */
package com.ixbedor.sm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.R;
import com.umeng.analytics.MobclickAgent;

public class FloorHelpTipFragment extends BaseFragment implements View.OnClickListener {

    public final static String Tag = "FloorHelpTipFragment";

    private RelativeLayout rlBack;  //返回
    private TextView tvAgree;   //同意规则

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mActivity has to be set before initView runs, because initView reads the agree string
        // through it.
        mActivity = getActivity();
        rootView = (RelativeLayout)inflater.inflate(R.layout.p_floor_helptip, null);
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is paired with MobclickAgent.onPause below, so the analytics session for this
        // screen opens and closes with the fragment.
        MobclickAgent.onResume(mActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(mActivity);
    }

    private void initView(){
        rlBack  = (RelativeLayout)rootView.findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
        tvAgree = (TextView)rootView.findViewById(R.id.wv_agree);
        tvAgree.setText(mActivity.getResources().getString(R.string.agree));
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.rl_back:
                mActivity.onBackPressed();
                break;
        }
    }
}

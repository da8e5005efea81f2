/*
 * Shows the shop guide as a web page. onCreateView inflates the layout, and initView wires the
 * back arrow and configures a WebView for auto-loaded images, zoom and single-column layout. It
 * then loads the guide URL for the current Common.mShopType.
 */
package com.ixbedor.sm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.umeng.analytics.MobclickAgent;

public class FloorAboutUsFragment extends BaseFragment implements View.OnClickListener{
    public static final String Tag = "FloorAboutUsFragment";
    private RelativeLayout rlBack;
    private WebView mWvContent;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mActivity = getActivity();
        rootView = (RelativeLayout) inflater.inflate(R.layout.p_floor_aboutus, null);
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
        rlBack = (RelativeLayout) rootView.findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
        mWvContent = (WebView) rootView.findViewById(R.id.wv_operateTip);
        WebSettings webSettingsJs = mWvContent.getSettings();
        webSettingsJs.setLoadsImagesAutomatically(true);
        webSettingsJs.setSupportZoom(true);
        // Starts zoomed out at the FAR density; the built-in controls let the user zoom in.
        webSettingsJs.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webSettingsJs.setBuiltInZoomControls(true);
        WebSettings webSettings = mWvContent.getSettings();   
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // The guide type is appended to the query string. The page shown follows whatever
        // Common.mShopType holds when the view is built, and does not change later.
        mWvContent.loadUrl("http://www.mall-guide.example:80/palm/guide/detail?guideType=" + Common.mShopType);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.rl_back:
                // The back arrow behaves like the system back key.
                mActivity.onBackPressed();
                break;
                
            default:
                break;
        }
    }
}

/*
 * Shows one shop's details. reqData reads the shopId argument and sends two posts with the same
 * parameters: one for the shop record and one for its about HTML. The base class routes each reply
 * back by request code, either to handleResult, which fills the name, phone, site, logo and two
 * horizontal image strips, or to handleAbout, which renders the HTML in the page's WebView.
 * Tapping the phone number dials it, and tapping the site text loads that address into the same
 * WebView.
 */
package com.ixbedor.sm.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.R;
import com.ixbedor.sm.ui.HorizontalListView;
import com.ixbedor.sm.util.BitmapHelper;
import com.ixbedor.sm.util.Log;
import com.ixbedor.sm.util.ProtocolUtil;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloorBannerShopDetailFragment extends BaseFragment implements
        View.OnClickListener {
    public static final String Tag = "FloorBannerShopDetailFragment";

    private int mShopId;

    private RelativeLayout rlBack;
    private ImageView ivShopIcon;
    private TextView tvTitle;
    private TextView tvShopName;
    private TextView tvTelPhone;

    private HorizontalListView lvHornor;
    private HorizontalListView lvProducts;
    private WebView wvShop;

    private ImageAdapter mAdapterHornor;
    private ImageAdapter mAdapterProducts;
    private ArrayList<String> mListHornor;
    private ArrayList<String> mListProducts;
    
    private TextView mTvSite;
    private WebView mWvSite;
    
    /**
     * Shared by the logo and every strip item. On success it sets the bitmap directly; on failure
     * the ImageView is left as it was.
     */
    private BitmapLoadCallBack<ImageView> mCallBack = new BitmapLoadCallBack<ImageView>() {

        @Override
        public void onLoadCompleted(ImageView container, String uri,
                Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
            container.setImageBitmap(bitmap);
        }

        @Override
        public void onLoadFailed(ImageView container, String uri,
                Drawable drawable) {

        }

        @Override
        public void onLoadStarted(ImageView container, String uri,
                BitmapDisplayConfig config) {
            super.onLoadStarted(container, uri, config);
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mActivity = getActivity();
        rootView = (RelativeLayout) inflater.inflate(
                R.layout.p_floor_banner_shopdetail, null);
        initView();
        reqData();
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.rl_back:
            mActivity.onBackPressed();
            break;
        case R.id.tv_telphone:
            // Dials whatever text handleResult put in the phone view. ACTION_CALL places the call
            // directly rather than opening the dialer.
            String phoneNum = tvTelPhone.getText().toString();
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                    + phoneNum));
            startActivity(intent);
            break;
            
        case R.id.tv_site:
            // The site URL goes into the same WebView that shows the about HTML, replacing that
            // content; mWvSite is only another reference to wvShop.
            mWvSite = wvShop;
            mWvSite.loadUrl(mTvSite.getText().toString());
            break;

        default:
            break;
        }
    }

    private void initView() {
        rlBack = (RelativeLayout) rootView.findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        ivShopIcon = (ImageView) rootView.findViewById(R.id.iv_shopIcon);
        tvShopName = (TextView) rootView.findViewById(R.id.tv_shopName);
        tvTelPhone = (TextView) rootView.findViewById(R.id.tv_telphone);
        tvTelPhone.setOnClickListener(this);
        
        mTvSite = (TextView) rootView.findViewById(R.id.tv_site);
        mTvSite.setOnClickListener(this);

        wvShop = (WebView) rootView.findViewById(R.id.wv_shop);
        WebSettings webSettingsJs = wvShop.getSettings();
        webSettingsJs.setLoadsImagesAutomatically(true);
        webSettingsJs.setSupportZoom(true);
        webSettingsJs.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        WebSettings webSettings = wvShop.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Each adapter keeps a reference to its list, so handleResult adds URLs to these lists and
        // then calls notifyDataSetChanged to show them.
        mListHornor = new ArrayList<String>();
        lvHornor = (HorizontalListView) rootView.findViewById(R.id.lv_honor);
        mAdapterHornor = new ImageAdapter(mListHornor);
        lvHornor.setAdapter(mAdapterHornor);

        mListProducts = new ArrayList<String>();
        lvProducts = (HorizontalListView) rootView.findViewById(R.id.lv_Products);
        mAdapterProducts = new ImageAdapter(mListProducts);
        lvProducts.setAdapter(mAdapterProducts);
    }

    private void handleResult(String content) throws JSONException {
        // All fields live under a shop object. Any missing key throws JSONException, which the
        // base class turns into the generic toast.
        JSONObject json = (new JSONObject(content)).getJSONObject("shop");

        // shopName fills both the header title and the name line.
        tvTitle.setText(json.getString("shopName"));
        tvShopName.setText(json.getString("shopName"));
        tvTelPhone.setText(json.getString("cellphone"));
        mTvSite.setText(json.getString("site"));
        
        BitmapHelper.getBitmapUtils(mActivity).display(ivShopIcon,
                json.getString("imgUrl"), mCallBack);

        JSONArray jsonHornors = json.getJSONArray("honourImageList");
        JSONObject jsonH;
        // URLs are appended without clearing the list first. A second reply with three honour
        // images would leave six items in the strip.
        for (int i = 0; i < jsonHornors.length(); i++) {
            jsonH = jsonHornors.getJSONObject(i);
            mListHornor.add(jsonH.getString("imgUrl"));
        }
        mAdapterHornor.notifyDataSetChanged();

        JSONArray jsonPros = json.getJSONArray("productImgList");
        JSONObject jsonP;
        for (int i = 0; i < jsonPros.length(); i++) {
            jsonP = jsonPros.getJSONObject(i);
            mListProducts.add(jsonP.getString("imgUrl"));
        }
        mAdapterProducts.notifyDataSetChanged();
    }

    private void handleAbout(String content) throws JSONException {
        JSONObject jsonr = new JSONObject(content);
        // With a null base URL, relative links in the HTML have nothing to resolve against.
        wvShop.loadDataWithBaseURL(null, jsonr.getString("about"), "text/html",
                "UTF-8", null);
    }

    private void reqData() {
        // The shopId argument must be stored as an Integer; the cast and unboxing fail on a
        // missing key or another type.
        mShopId = (Integer) getArguments().get("shopId");
        // Both posts below send these same pairs, because post reads mList at call time and never
        // clears it.
        mList = ProtocolUtil.getShopDetailPair(mShopId + "");
        post("http://www.mall-guide.example:80/palm/shop/detail", ProtocolUtil.POST_ShopDetail);

        // The two replies can arrive in either order. Each one updates different views, so neither
        // depends on the other.
        post("http://www.mall-guide.example:80/palm/shop/about", ProtocolUtil.POST_ShopAbout);
    }

    /**
     * Caches a row's ImageView so a recycled row skips findViewById.
     */
    private class ViewHolder {
        private ImageView ivProduct;

        public void setIvProduct(ImageView iv) {
            ivProduct = iv;
        }

        public ImageView getIvProduct() {
            return ivProduct;
        }
    }

    private class ImageAdapter extends BaseAdapter {
        private ArrayList<String> imgUrls;

        public ImageAdapter(ArrayList<String> imgUrls) {
            this.imgUrls = imgUrls;
        }

        @Override
        public int getCount() {
            return imgUrls == null ? 0 : imgUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return imgUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            com.ixbedor.sm.util.Log.d(Tag, "getView");
            ViewHolder holder = null;
            // A row is inflated only when no recycled view is offered. Otherwise the holder stored
            // in its tag is reused and only the image changes.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(
                        R.layout.sm_layout_product_item, null);
                holder = new ViewHolder();
                holder.setIvProduct((ImageView) convertView
                        .findViewById(R.id.iv_product));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each call starts a new load into the possibly recycled ImageView for the URL at this
            // position.
            BitmapHelper.getBitmapUtils(mActivity).display(
                    holder.getIvProduct(), imgUrls.get(position).toString(),
                    mCallBack);

            return convertView;
        }
    }

    @Override
    protected void onHandleHttpResult(String content, int arg)
            throws JSONException {
        // Dispatches on the request code passed to post in reqData; any other code is ignored.
        switch (arg) {
        case ProtocolUtil.POST_ShopDetail:
            handleResult(content);
            break;

        case ProtocolUtil.POST_ShopAbout:
            handleAbout(content);
            break;

        default:
            break;
        }

    }
}

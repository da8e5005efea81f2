/*
 * Shows one product's detail page. On creation it reads the product id, name and shop id from the
 * fragment arguments, binds the views and posts a detail request. handleResult parses the reply
 * into a ProductInfo and a ShopInfo, and setView then fills the text views, the shop icon and a
 * horizontal strip of product images. imgUrls is the one list the image adapter reads, so it is
 * refilled before the adapter is attached. proInfo and shopInfo stay null until the reply is
 * parsed, and the add-to-cart and enter-shop handlers check for that first.
 */
package com.ixbedor.sm.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.dao.ProductDao;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.entity.ShopInfo;
import com.ixbedor.sm.entity.UserInfo;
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

public class FloorProductDetailFragment extends BaseFragment implements View.OnClickListener{

    public static final String Tag = "FloorProductDetailFragment";
    private RelativeLayout rlBack;
    private TextView tvTitle;
    private TextView tvShopName;
    private TextView tvTelPhone;
    private ImageView ivEnterShop;
    private TextView tvAddShopCar;
    private TextView tvDescrib;
    private TextView mTvPrice;
    private ProductDao productDao;
    private ImageView ivShopIcon;
    private HorizontalListView listview;

    private String productId;
    private String productName;
    private int mShopId;
    private ProductInfo proInfo;
    private ShopInfo shopInfo;

    private ArrayList<String> imgUrls;
    private ImageAdapter mAdapter;
    /**
     * Shared by the shop icon and every image row. A finished load draws the bitmap into the view
     * it was requested for, and a failed load leaves that view unchanged.
     */
    private BitmapLoadCallBack<ImageView> mCallBack = new BitmapLoadCallBack<ImageView>() {

        @Override
        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
                BitmapDisplayConfig config, BitmapLoadFrom from) {
            container.setImageBitmap(bitmap);

        }

        @Override
        public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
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

        // mActivity must be set before initView and the navigation helpers run. Those helpers cast
        // it to OnChangeFloorInterface, so a host activity without that interface makes them throw
        // ClassCastException.
        mActivity = getActivity();
        rootView = (RelativeLayout) inflater.inflate(R.layout.p_floor_product_detail, null);
        productDao = new ProductDao(mActivity);
        initView();
        // The request is sent on every view creation, so coming back to this fragment through the
        // back stack fetches the detail again.
        reqData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause paired per page, hence the matching
        // call in onPause.
        MobclickAgent.onResume(mActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(mActivity);
    }

    private void initView(){
        //获取传递过来的商品信息
        productId = getArguments().getInt("id")+"";
        productName = getArguments().getString("name");
        mShopId = getArguments().getInt("shopId");

        Log.d(Tag, "productId>>"+productId+"productName->"+productName+"shopId>>"+mShopId);

        tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        tvTitle.setText(productName);
        rlBack = (RelativeLayout) rootView.findViewById(R.id.rl_back);
        rlBack.setOnClickListener(this);
        tvShopName = (TextView) rootView.findViewById(R.id.tv_shopName);
        tvTelPhone = (TextView) rootView.findViewById(R.id.tv_telphone);
        ivEnterShop = (ImageView) rootView.findViewById(R.id.iv_enterShop);
        ivEnterShop.setOnClickListener(this);
        tvAddShopCar = (TextView) rootView.findViewById(R.id.tv_addShopCar);
        tvAddShopCar.setOnClickListener(this);
        tvDescrib = (TextView) rootView.findViewById(R.id.tv_describ);
        ivShopIcon = (ImageView) rootView.findViewById(R.id.iv_shopIcon);
        mTvPrice = (TextView) rootView.findViewById(R.id.tv_price);

        imgUrls = new ArrayList<String>();
        listview = (HorizontalListView) rootView.findViewById(R.id.lv_Images);
        // The adapter is only attached in setView, after imgUrls has been filled from the reply.
        mAdapter = new ImageAdapter();

    }

    private void reqData(){

        // mList holds the parameter pairs that post sends, so it must be set before post is
        // called.
        mList = ProtocolUtil.getProductDetailPair(productId,mShopId+"");

        // The request id is what onHandleHttpResult compares to pick handleResult as the parser
        // for this reply.
        post("http://www.shop.example:80/palm/product/detail", ProtocolUtil.POST_ProductDetail);

    }

    @Override
    protected void onHandleHttpResult(String content, int requestId)
            throws JSONException {

        if(requestId == ProtocolUtil.POST_ProductDetail){
            handleResult(content);
        }

    }

    //解析返回的商品和商铺信息并展示
    private void handleResult(String content) throws JSONException{
        // Each getX call below throws JSONException when its key is missing or has the wrong type,
        // so a reply lacking "product" or "shop" stops parsing part way through.
        JSONObject jsonr = new JSONObject(content);
        proInfo = new ProductInfo();
        //获取商品信息
        JSONObject json = jsonr.getJSONObject("product");

        proInfo.setId(json.getInt("productId"));
        proInfo.setShopId(mShopId);
        proInfo.setName(json.getString("productName"));
        proInfo.setDesc(json.getString("productDesc"));
        proInfo.setPrice(json.getString("productPrice"));
        JSONArray subs = json.getJSONArray("images");
        // The list is cleared rather than replaced, so the adapter keeps reading the same list
        // object.
        imgUrls.clear();
        for(int i = 0; i<subs.length(); i++){
            JSONObject jsonItem = subs.getJSONObject(i);

            imgUrls.add(jsonItem.getString("imgUrl"));

        }
        proInfo.setImgUrls(imgUrls);
        // The first image becomes the main image; with no images it is set to "" instead of being
        // left unset.
        if(imgUrls.size()>0){
            proInfo.setImgUrl(imgUrls.get(0));
        } else{
            proInfo.setImgUrl("");
        }

        //获取商铺详细信息
        shopInfo = new ShopInfo();
        JSONObject jsonShop = jsonr.getJSONObject("shop");

        shopInfo.setId(jsonShop.getInt("shopId"));
        shopInfo.setName(jsonShop.getString("shopName"));
        shopInfo.setMobile(jsonShop.getString("cellphone"));
        shopInfo.setTelPhone(jsonShop.getString("telephone"));
        shopInfo.setAddress(jsonShop.getString("address"));
        shopInfo.setAnouncement(jsonShop.getString("announcement"));
        shopInfo.setVip(jsonShop.getInt("vip"));
        shopInfo.setImgUrl(jsonShop.getString("imgUrl"));

        // The cart entry carries the shop name and the shop's cellphone as its telephone. The shop
        // name is also the key addShopCar uses to look for an existing entry.
        proInfo.setShopName(shopInfo.getName());
        proInfo.setSelected(0);
        proInfo.setTelephone(shopInfo.getMobile());

        setView();

    }

    private void setView(){

        // The title passed in the arguments is kept unless it was empty, in which case the name
        // from the reply is used.
        if(productName.equals("")){
            tvTitle.setText(proInfo.getName());
        }
        tvShopName.setText(shopInfo.getName());

        // The cellphone number is preferred; if both numbers are empty the text view keeps
        // whatever text the layout gave it.
        if(!shopInfo.getMobile().equals("")){
            tvTelPhone.setText(shopInfo.getMobile());
        } else if (!shopInfo.getTelPhone().equals("")){
            tvTelPhone.setText(shopInfo.getTelPhone());
        }
        tvDescrib.setText(proInfo.getDesc().toString());
        mTvPrice.setText(proInfo.getPrice());
        BitmapHelper.getBitmapUtils(mActivity).display(ivShopIcon,
                shopInfo.getImgUrl(),mCallBack);

        // Attaching the adapter here, after parsing, keeps the strip empty until the detail reply
        // has arrived.
        listview.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    //将商品保存在购物车
    private void addShopCar(){
        try {
            // The login prompt appears only when a user object exists whose name is non-null but
            // empty and the shop type is "0". Otherwise the product is added, provided the detail
            // has loaded.
            if (UserInfo.getUserInfo() != null && UserInfo.getUserInfo().getName() != null &&
                    UserInfo.getUserInfo().getName().equals("") &&
                    Common.mShopType != null && Common.mShopType.equals("0")){
                Common.showToast(mActivity, "请首先登录");

                changeToFloorLoginFragment();

            } else if(proInfo!=null){
                // A product already stored under the same id and shop name is not saved again, and
                // both branches end on the cart page. Example: tapping add twice for product 12 of
                // one shop saves it once, and the second tap shows the already-in-cart toast.
                ProductInfo findProInfo = productDao.find(proInfo.getId(), shopInfo.getName());
                if(findProInfo != null){
                    Common.showToast(mActivity, proInfo.getName()+"已放到购物车.");

                    changeToFloorShopCarFragment();
                } else {
                    productDao.save(proInfo);
                    Common.showToast(mActivity, proInfo.getName()+"已添加到购物车");

                    changeToFloorShopCarFragment();
                }
            }
        } catch (Exception e){

        }
    }

    //进入商铺详情页
    public void changeToFloorShopDetailFragment(String name, int id) {

        // The new page receives the shop's name and id under "name" and "id", and this fragment's
        // tag is passed along with the new fragment's name.
        OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
        FloorShopDetailFragment frag = new FloorShopDetailFragment();

        Bundle args = new Bundle();
        args.putString("name", name);
        args.putInt("id", id);
        frag.setArguments(args);

        host.replaceCurrentTab(frag, getTag(), "FloorShopDetailFragment");

    }

    /**
     * Opens the cart with no arguments, once addShopCar has stored or found the product.
     */
    public void changeToFloorShopCarFragment(){

        OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
        FloorShopCarFragment frag = new FloorShopCarFragment();

        host.replaceCurrentTab(frag, getTag(), "FloorShopCarFragment" );
    }

    public void changeToFloorLoginFragment(){

        OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
        LoginFragment frag = new LoginFragment();

        host.replaceCurrentTab(frag, getTag(), "LoginFragment" );

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.rl_back:
            mActivity.onBackPressed();
            break;

        case R.id.iv_enterShop:
            // shopInfo stays null until the detail reply is parsed, so taps before then do
            // nothing.
            if(shopInfo!=null)
                FloorProductDetailFragment.this.changeToFloorShopDetailFragment(shopInfo.getName(), shopInfo.getId());
            break;

        case R.id.tv_addShopCar:
            addShopCar();
            break;

        default:
            break;
        }

    }

    /**
     * Feeds the horizontal image strip directly from imgUrls, one row per URL in the order the
     * reply listed them.
     */
    private class ImageAdapter extends BaseAdapter{

        @Override
        public int getCount() {

            return imgUrls==null?0:imgUrls.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder  holder;
            // A recycled row reuses the ImageView stored in its tag, so inflation and findViewById
            // run once per row view rather than on every scroll.
            if(convertView ==null){
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.sm_layout_product_item,null);

                holder = new ViewHolder();
                holder.setIvProduct((ImageView) convertView.findViewById(R.id.iv_product));
                convertView.setTag(holder);
            } else{
                holder = (ViewHolder) convertView.getTag();
            }

            // Each call starts a load for the row's current URL, and the shared callback draws the
            // result into the holder's ImageView.
            BitmapHelper.getBitmapUtils(mActivity)
            .display(holder.getIvProduct(), imgUrls.get(position).toString(), mCallBack);

            return convertView;
        }

    }

    /**
     * Holds a row's ImageView so that getView can get it back from a recycled view through getTag.
     */
    private class ViewHolder{
        private ImageView ivProduct;

        public void setIvProduct(ImageView v){
            ivProduct = v;
        }
        public ImageView getIvProduct(){
            return ivProduct;
        }
    }

}

/*
 * Shows one shop's cart, lets the user edit quantities or remove items, and places the order. init
 * finds the shop in Common.mShops by the name argument, binds that shop's product list to
 * MyProductAdapter and shows the total through showSum; every quantity edit or deletion calls
 * showSum again. submitPro checks the name and address fields, joins the product ids and posts an
 * order. When a reply with the POST_SubmitPros code arrives, sendSMS opens a messaging app with
 * the order text addressed to the shop's mobile number. delPros empties the whole cart from both
 * Common.mShops and the ProductDao store.
 */
package com.ixbedor.sm.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.adapter.EntityAdapter;
import com.ixbedor.sm.dao.ProductDao;
import com.ixbedor.sm.entity.EntityInfo;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.util.BitmapHelper;
import com.ixbedor.sm.util.DialogUtil;
import com.ixbedor.sm.util.ProtocolUtil;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FloorProSubmitFragment extends BaseFragment implements View.OnClickListener {

    public final static String Tag = "FloorProSubmitFragment";

    private ImageView mIvSubmit;
    private EditText mEtAddress, mEtName;       //地址
    private TextView mTvTitle, mTvDelete, mTvSum;
    private RelativeLayout mRlBack;
    private MyProductAdapter mAdapter;
    private ListView mLvShopCar;
    private ProductDao mDao;

    /**
     * Both values come from the arguments. mName picks the shop and becomes the title, and mMobile
     * is the SMS recipient.
     */
    private String mName, mMobile;
    /**
     * mPros is the list the rows render, and it is also what showSum, delPros, submitPro and
     * sendSMS read. All of them therefore see the quantities edited in the rows.
     */
    private ArrayList<ProductInfo> mPros;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity = getActivity();
        rootView = (RelativeLayout)inflater.inflate(R.layout.p_floor_prosubmit, null);
        initView();
        // initView must come first, because init sets text and listeners on the views that
        // initView finds.
        init();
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

    private void initView(){
        mLvShopCar = (ListView)rootView.findViewById(R.id.lv_shopcars);
        mIvSubmit  = (ImageView) rootView.findViewById(R.id.iv_submitPro);
        mEtAddress = (EditText) rootView.findViewById(R.id.et_address);
        mEtName    = (EditText) rootView.findViewById(R.id.et_name);
        mTvSum     = (TextView)rootView.findViewById(R.id.tv_pricesum);
        mTvTitle   = (TextView)rootView.findViewById(R.id.tv_title);
        mRlBack = (RelativeLayout)rootView.findViewById(R.id.rl_back);

        mTvDelete = (TextView)rootView.findViewById(R.id.tv_delete);
        mTvDelete.setOnClickListener(this);
    }

    private void init(){
        mDao = new ProductDao(mActivity);
        // The fragment must be given arguments holding name and mobile. A missing bundle or a null
        // name throws here or in the equals call below.
        mName = getArguments().getString("name");
        mMobile = getArguments().getString("mobile");

        mTvTitle.setText(mName);

        // Only the first shop whose name equals mName is used.
        for (int i = 0; i < Common.mShops.size(); i++){
            if(mName.equals(Common.mShops.get(i).getName())){
                mPros = Common.mShops.get(i).getProList();
                break;
            }
        }
        // With no matching shop, the cart is a new empty list. The sum then shows 0, and submitPro
        // stops after its field check.
        if(mPros == null){
            mPros = new ArrayList<ProductInfo>();
        }
        Log.d(Tag, "mPros size>>" + mPros.size());

        mAdapter = new MyProductAdapter(mActivity, mPros);
        mLvShopCar.setAdapter(mAdapter);

        mIvSubmit.setOnClickListener(this);
        mRlBack.setOnClickListener(this);

        showSum();
    }

    //计算总价
    private void showSum(){
        // BigDecimal keeps the sum exact. For example, price 2.5 with quantity 3 plus price 1 with
        // quantity 2 gives 7.5 + 2 = 9.5, which is shown as 9.5元.
        BigDecimal fsum = BigDecimal.ZERO, fPrice;
        for (int i = 0; i < mPros.size(); i++){

            fPrice = new BigDecimal(mPros.get(i).getPrice());
            fsum = fsum.add(fPrice.multiply(new BigDecimal(mPros.get(i).getNum())));
        }
        mTvSum.setText(fsum.doubleValue() + "元");
    }



    @Override
    public void onClick(View v) {


        int id = v.getId();

        switch (id){
            case R.id.rl_back:
                mActivity.onBackPressed();
                break;
            case R.id.tv_delete:
                delPros();
                break;
            case R.id.iv_submitPro:
                submitPro();
                break;
        }
    }

    /**
     * Row adapter whose getView reads each item from the outer mPros by position.
     */
    private class MyProductAdapter extends EntityAdapter{

        public MyProductAdapter(Context context, ArrayList<? extends EntityInfo> lists) {
            super(context, lists);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are recycled. A new row gets a holder with three text views, two images and one
            // edit field, while a reused row takes its holder back from the row's tag.
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.sm_shopcar_list_item, null);
                holder = new ViewHolder(new TextView[3], new ImageView[2], new EditText[1]);
                holder.setTv(0, (TextView)convertView.findViewById(R.id.tv_title));
                holder.setTv(1, (TextView)convertView.findViewById(R.id.tv_shop));
                holder.setTv(2, (TextView)convertView.findViewById(R.id.tv_price));
                holder.setIv(0, (ImageView)convertView.findViewById(R.id.iv_icon));
                holder.setIv(1, (ImageView)convertView.findViewById(R.id.iv_delete));
                holder.setEt(0, (EditText)convertView.findViewById(R.id.et_productNum));
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            final EditText et = holder.getEt(0);
            final ProductInfo info = mPros.get(position);
            holder.getTv(0).setText(info.getName());
            holder.getTv(1).setText(info.getShopName());
            holder.getTv(2).setText(info.getPrice());

            // The edit field's tag holds its current TextWatcher. Removing it before setText stops
            // this position's quantity from firing the watcher of the product the recycled row
            // showed before, which would overwrite that product's count.
            et.removeTextChangedListener((TextWatcher) et.getTag());
            et.setText(info.getNum() + "");
            // Every edit writes the quantity back and recomputes the total. Empty text sets 0,
            // digits are parsed, and anything else sets 0 and shows a prompt to enter a number.
            et.setTag(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if(et.getText().toString().equals("")){
                        info.setNum(0);
                    }else{
                    	// The empty case is handled just above, so here isNumber only has to
                    	// accept or reject non-empty text.
                    	if(isNumber(et.getText().toString())){
                    		info.setNum(Integer.parseInt(et.getText().toString()));
                    	}else{
                    		info.setNum(0);
                    		Common.showToast(mContext, "请输入数字");
                    	}
                    	
                    }

                    showSum();
                }
            });
            // The watcher is attached only after setText, so filling in the stored quantity does
            // not itself call setNum or showSum.
            et.addTextChangedListener((TextWatcher) et.getTag());

            // The icon loads through the shared bitmap helper, and mCallBack puts the finished
            // bitmap into this row's image view.
            BitmapHelper.getBitmapUtils(mContext).display(holder.getIv(0), mPros.get(position).getImgUrl().toString(), mCallBack);

            holder.getIv(1).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Nothing changes until the dialog is confirmed. Then the product is deleted
                    // from the DAO by id and shop name, removed from mPros at the bound position,
                    // and the list and total are refreshed.
                    DialogUtil.showDialog(mContext, "您确定要删除该商品吗", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            mDao.delete(info.getId(), info.getShopName());
                            mPros.remove(position);
                            MyProductAdapter.this.notifyDataSetChanged();
                            showSum();
                        }
                    });
                }
            });

            return convertView;
        }
    }

    /**
     * On a failed load the image view is left as it was. On a completed load the bitmap is set
     * directly.
     */
    private BitmapLoadCallBack<ImageView> mCallBack = new BitmapLoadCallBack<ImageView>() {

        public void onLoadStarted(ImageView container, String uri,
                                  BitmapDisplayConfig config) {
            super.onLoadStarted(container, uri, config);
        }

        public void onLoadFailed(ImageView container, String uri,
                                 Drawable drawable) {

        }

        public void onLoadCompleted(ImageView container, String uri,
                                    Bitmap bitmap, BitmapDisplayConfig config,
                                    BitmapLoadFrom from) {

            container.setImageBitmap(bitmap);
        }
    };

    private void delPros(){

        //删除商户列表缓存中的商品数据
        for (int i = 0; i < Common.mShops.size(); i++){
            if(mName.equals(Common.mShops.get(i).getName())){
                Common.mShops.remove(i);
                break;
            }
        }

        //删除缓存数据库中购物车商品
        Integer[] ids = new Integer[mPros.size()];
        for (int i = 0; i < mPros.size(); i++){
            ids[i] = mPros.get(i).getId();
            mDao.delete(mPros.get(i).getId(), mPros.get(i).getShopName());
        }
        // mPros is cleared only after the DAO loop, because that loop reads from it.
        mPros.clear();
        mAdapter.notifyDataSetChanged();
        showSum();
    }

    private void submitPro(){

        // Both fields are required. Text made only of spaces passes, because only the empty string
        // is rejected.
        if(mEtName.getText().toString().equals("") || mEtAddress.getText().toString().equals("")){
            Common.showToast(mActivity, "请输入姓名、地址信息");
            return;
        }

        String proId = "";
        // Ids are joined with commas and the trailing comma is then cut off. For example, ids 3
        // and 7 give "3,7," and then "3,7".
        for (int i = 0; i < mPros.size(); i++){
            proId += mPros.get(i).getId() + ",";
        }
        if(proId.length() > 0 && !proId.equals("")){
            proId = proId.substring(0, proId.length() - 1);
        }
        // An empty cart stops here, which also keeps mPros.get(0) below from running on an empty
        // list.
        if(proId.equals("")){
            return;
        }
        // The order carries the first product's shop id, the joined ids, and the name and address
        // text. mList is set just before post is called.
        mList = ProtocolUtil.getSubmitPros(mPros.get(0).getShopId() + "", proId, mEtName.getText().toString(), mEtAddress.getText().toString());
        post("http://www.shop.example:80/palm/order/create", ProtocolUtil.POST_SubmitPros);
    }

    @Override
    protected void onHandleHttpResult(String content, int arg) throws JSONException {

        if(arg == ProtocolUtil.POST_SubmitPros){
            handleSubmit(content);
        }
    }

    private void handleSubmit(String content) throws JSONException{

        JSONObject jsons = new JSONObject(content);
        // getString throws JSONException when resultMsg is absent, so sendSMS is reached only for
        // a reply that carries that key.
        jsons.getString("resultMsg");

        sendSMS();
    }

    private void sendSMS(){

        // The body is this prefix followed by the name, the address and each product as
        // name(quantity), all run together, e.g. A(2)B(1).
        String content = "[来自掌上供销社]";
        content += "姓名:" + mEtName.getText().toString();
        content += "地址:" + mEtAddress.getText().toString();
        content += "订单(数量):";
        for (int i = 0; i < mPros.size(); i++){
            content += mPros.get(i).getName() + "(" + mPros.get(i).getNum() + ")";
        }

        // A smsto: URI with sms_body opens a messaging app prefilled with the shop's number and
        // the text. The user still has to send the message.
        Uri uri = Uri.parse("smsto:" + mMobile);
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        sendIntent.putExtra("sms_body", content);
        startActivity(sendIntent);
        Common.showToast(mActivity, "把我的订单短信发送给商户");
    }

    /**
     * 判断字符串是否是数字
     */
    public boolean isNumber(String value) {
        // The pattern also matches the empty string, which is why afterTextChanged tests for empty
        // text before calling this method.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher match = pattern.matcher(value);

        return match.matches();
    }
}

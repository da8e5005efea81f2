/*
 * Lists products in a paged grid. For a category, pages are fetched from the server one at a time
 * through a "more" footer; when the category id is 0, search results passed in the arguments are
 * parsed once instead. Each reply is appended to mProducts, the list the grid adapter reads. In
 * selection mode, entered and left with the choose and add buttons, tapping a product marks it by
 * setting its type to 3. The add button sends the marked ids to the server, and the reply, success
 * or failure, clears all marks. Outside selection mode a tap opens the shops that sell that
 * product, and Common.mShopType decides which buttons are shown.
 */
package com.ixbedor.sm.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.adapter.PProductGridAdapter;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.ui.GridViewWithHeaderAndFooter;
import com.ixbedor.sm.util.Log;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloorProductsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

    public static final String Tag = "FloorProductsFragment";
    private static final int REQ_LIST = 1001;
    private static final int REQ_ADDPRO = 1002;

    private RelativeLayout rlBack;
    private TextView mTvTitle;
    private ImageView mIvToStore;
    private ImageView mIvChoosePro;
    private ImageView mIvAddPro;
    private ImageView mIvHome;
    private GridViewWithHeaderAndFooter gvPros;
    private PProductGridAdapter mAdapter;

    /**
     * One-based page index sent with each list request; it is only ever increased, by the footer.
     */
    private int currentPage = 1;
    private int page_size = 15;
    /**
     * Page count from the last list reply. It is 0 until a reply sets it, and also 0 when the
     * reply has no "totalPages".
     */
    private int total_num = 0;
    private View footer;

    private String categoryId;
    private boolean mChoose;
    private ArrayList<ProductInfo> mProducts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mActivity = getActivity();
        rootView = (RelativeLayout) inflater.inflate(R.layout.p_floor_products, null);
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

    private void init(){
        rlBack = (RelativeLayout) rootView.findViewById(R.id.rl_back);
        mTvTitle = (TextView) rootView.findViewById(R.id.tv_title);
        mIvToStore = (ImageView) rootView.findViewById(R.id.iv_lookstore);
        mIvChoosePro = (ImageView) rootView.findViewById(R.id.iv_choosePro);
        mIvAddPro = (ImageView) rootView.findViewById(R.id.iv_AddPro);

        mIvHome = (ImageView) rootView.findViewById(R.id.iv_home);
        mIvHome.setOnClickListener(this);

        gvPros = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gv_category);

        footer = LayoutInflater.from(getActivity()).inflate(R.layout.more_footer, null);
        footer.setBackgroundColor(getResources().getColor(R.color.footer_gray));
        gvPros.addFooterView(footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is advanced before the check, so the footer hides on the tap after the
                // last page rather than on the last page itself. Example: with totalPages 3 and
                // pages 1 to 3 loaded, the next tap makes currentPage 4, which exceeds 3, so the
                // footer hides and no request is made.
                currentPage++;
                if(currentPage>total_num || categoryId.equals("0")){ // 0: a search, which comes whole
                    footer.setVisibility(View.GONE);
                }else{
                    reqData();
                }
            }
        });

        rlBack.setOnClickListener(this);
        mIvToStore.setOnClickListener(this);
        mIvChoosePro.setOnClickListener(this);
        mIvAddPro.setOnClickListener(this);

        mChoose = false;
        mProducts = new ArrayList<ProductInfo>();
        mAdapter = new PProductGridAdapter(mActivity, mProducts);
        gvPros.setAdapter(mAdapter);
        // A transparent selector, so pressed grid cells show no highlight.
        gvPros.setSelector(new ColorDrawable(0));
        gvPros.setOnItemClickListener(this);

        //获取传递过来的分类Id
        categoryId = getArguments().getInt("id")+"";
        String name = getArguments().getString("name");
        mTvTitle.setText(name);

        if(!categoryId.equals("0")){
            //获取数据
            reqData();
        }else {
            String searchContent = getArguments().getString("productSearch");
            // Search results go through the same parser as a list reply, so they must have the
            // same "products" layout.
            handleList(searchContent);
        }

        //用户类型为0或3时不显示查看店面和选择商品
        if(Common.mShopType.equals("0") ||
                Common.mShopType.equals("3")){
            mIvToStore.setVisibility(View.GONE);
            mIvChoosePro.setVisibility(View.GONE);
        }

        if(Common.mShopType.equals("1") ||
                Common.mShopType.equals("2")){
            mIvHome.setVisibility(View.GONE);
        }

    }

    private void addPro(){

        String proId="";
        // Any product whose type is not 0 counts as chosen; onItemClick sets type 3 when a product
        // is chosen.
        for(int i=0; i<mProducts.size(); i++){
            if(mProducts.get(i).getType()!=0){
                proId += mProducts.get(i).getId()+",";
            }
        }

        if(proId.length()>0 && !proId.equals("")){
            // Drops the trailing comma. Example: chosen ids 5 and 9 give "5,9," and then "5,9".
            proId = proId.substring(0, proId.length()-1);
        }
        // With nothing chosen, no request is sent and only a toast is shown.
        if(proId.equals("")){
            Common.showToast(mActivity, "请首先选择商品.");
        }
        else {
            mList = ProtocolUtil.getAddProToStorePair(Common.mShopId, proId);
            post("http://www.shop.example:80/palm/shop/addProductBase", ProtocolUtil.POST_AddProToStore);
        }

    }

    private void reqData(){

        // Sends the category, page, stored location and shop type. handleList appends the reply,
        // so successive pages build up in one list.
        mList = ProtocolUtil.getCategoryGridsPair(categoryId, currentPage+""
                ,Common.longitude+"",Common.latitude+"",Common.mShopType);
        post("http://www.shop.example:80/palm/product/list", ProtocolUtil.POST_Products);

    }

    @Override
    protected void onHandleHttpResult(String content, int requestId)
            throws JSONException {
        if(requestId == ProtocolUtil.POST_Products){
            handleList(content);
        } else if(requestId == ProtocolUtil.POST_AddProToStore){
            handlePro(content);
        }

    }

    @Override
    protected void onHandleFailResult(String content, int requestId)
            throws JSONException {

        // A failed add-to-store reply is parsed like a successful one, so the selection is cleared
        // and the server's message is shown in both cases.
        if(requestId == ProtocolUtil.POST_AddProToStore){
            handlePro(content);
        }

    }

    private void handleList(String content){

        try {

            JSONObject jsonr = new JSONObject(content);

            JSONArray subs = jsonr.getJSONArray("products");

            // Products are appended, not replaced, so each page adds to what earlier pages loaded.
            for(int i=0; i<subs.length(); i++){
                JSONObject json  = subs.getJSONObject(i);
                ProductInfo proInfo = new ProductInfo();
                proInfo.setId(json.getInt("productId"));
                proInfo.setName(json.getString("productName"));
                proInfo.setDesc(json.getString("productDesc"));
                proInfo.setPrice(json.getString("productPrice"));
                JSONArray jsonImgs = json.getJSONArray("images");
                ArrayList<String> imgList = new ArrayList<String>();
                for(int j=0; j<jsonImgs.length();j++){
                    JSONObject jsonImg = jsonImgs.getJSONObject(j);
                    String imgurl = jsonImg.getString("imgUrl");
                    imgList.add(imgurl);
                }
                proInfo.setImgUrls(imgList);
                mProducts.add(proInfo);

            }

            // optInt gives 0 when the key is missing, which makes the footer hide on its first
            // tap.
            total_num = jsonr.optInt("totalPages");
            Log.d(Tag, "taotalNum-"+total_num);

            mAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            // A malformed reply is only logged, and products parsed before the error stay in the
            // list.
            e.printStackTrace();
        }

    }

    private void handlePro(String content) throws JSONException{

        JSONObject jsons = new JSONObject(content);
        // 10000 is the code that gets the success toast; any other code shows the server's
        // resultMsg instead.
        int resultCode = jsons.getInt("resultCode");
        String resultMsg = jsons.getString("resultMsg");
        // Marks are cleared before the result code is checked, so a failed add also drops the
        // selection.
        for (int i = 0; i < mProducts.size(); i++) {
            mProducts.get(i).setType(0);//默认未被选择的状态
        }
        mAdapter.notifyDataSetChanged();
        if(resultCode != 10000){
            Common.showToast(mActivity, resultMsg);
        } else {
            Common.showToast(mActivity, "操作成功.");
        }
        mChoose = false;
        mIvChoosePro.setVisibility(View.VISIBLE);
        mIvAddPro.setVisibility(View.GONE);
    }

    //返回首页
    public void changeToMainOneFragment() {

        // Pops every entry off this fragment manager's back stack, including the first one.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }

    //根据所选商品进入商铺列表
    public void changeToFloorShopsFromProsFragment(String name, int id) {

        // The class constant Tag is passed as this fragment's tag, not getTag().
        OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
        FloorShopsFromProsFragment frag = new FloorShopsFromProsFragment();

        Bundle args = new Bundle();
        args.putString("name", name);
        args.putInt("id", id);
        frag.setArguments(args);

        host.replaceCurrentTab(frag, Tag, "FloorShopsFromProsFragment");

    }

    //进入自己的店面查看
    private void changeToStore(){
        OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
        FloorStoreFragment frag = new FloorStoreFragment();

        Bundle args = new Bundle();
        args.putInt("type", 1);
        frag.setArguments(args);

        host.replaceCurrentTab(frag, Tag, "FloorStoreFragment");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        case R.id.rl_back:
            mActivity.onBackPressed();
            break;
        case R.id.iv_home:
            changeToMainOneFragment();
            break;
        case R.id.iv_lookstore:
            changeToStore();
            break;
        case R.id.iv_choosePro:
            // Entering selection mode clears any earlier marks, so each new selection starts
            // empty.
            mChoose = true;
            mIvAddPro.setVisibility(View.VISIBLE);
            mIvChoosePro.setVisibility(View.GONE);
            for (int i = 0; i < mProducts.size(); i++) {
                mProducts.get(i).setType(0);
            }
            mAdapter.notifyDataSetChanged();
            break;
        case R.id.iv_AddPro:
            // Leaving selection mode and sending happen together; with nothing chosen, addPro only
            // shows a toast, and the buttons have already been reset.
            mChoose = false;
            mIvAddPro.setVisibility(View.GONE);
            mIvChoosePro.setVisibility(View.VISIBLE);
            addPro();
            mAdapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or beyond mProducts.size() are ignored.
        if(position<mProducts.size()){
            ProductInfo info = mProducts.get(position);
            if(mChoose){
                // Each tap toggles a product between 0 (not chosen) and 3 (chosen).
                if(info.getType() == 0){
                    info.setType(3);
                } else{
                    info.setType(0);
                }
                mAdapter.notifyDataSetChanged();
            }else{
                Log.d(Tag, "name>>"+info.getName()+"id>>"+info.getId());
                changeToFloorShopsFromProsFragment(info.getName(), info.getId());
            }

        }
    }

}

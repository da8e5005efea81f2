/*
 * Shows one shop's detail page with four tabs: products, discount, service (recommended products)
 * and about. A tab click restyles the four buttons, shows either a product grid or the web view,
 * and sets mReqUrl and mReqIndex. It then calls reqData, which posts the shop id on a worker
 * thread and passes the answer to the main-thread handler. handleResult branches on mReqIndex to
 * fill the grid or web view and mark the tab loaded, so those two fields must stay set until the
 * answer arrives. The shop id and name come from the "id" and "name" arguments, and tapping a
 * product asks the host activity to open FloorProductDetailFragment.
 */
package com.ixbedor.sm.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.adapter.ProductAdapter;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.util.HttpTools;
import com.ixbedor.sm.util.Log;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 楼层商家详情页面
 * */
public class FloorShopDetailFragment extends BaseFragment implements OnClickListener{
	public static final String Tag = "FloorShopDetailFragment";
	private Button btnProduct, btnDiscount, btnUser, btnAbout;
	private RelativeLayout rlBack;
	private GridView gvProducts;
	private TextView tvShopName, tvTelephone;
	private ImageView ivShare, ivTel;
	private WebView wvShop;
	/**
	 * Backs the product-tab grid (gvProducts) and is filled from the "products" array of the shop
	 * detail answer.
	 */
	private ArrayList<ProductInfo> products;
	private ProductAdapter productAdapter;
	private int mShopId;
	private String mShopName;
	// one flag per tab, set to 1 once that tab's data has been loaded
	private int[] loaded = new int[4];
	/**
	 * tel starts empty, so tapping the phone text before the detail answer arrives dials nothing.
	 */
	private String mReqUrl, tel = "";
	/**
	 * Ranges 0 to 3 (product, discount, service, about); it picks the branch in handleResult and
	 * the slot in loaded.
	 */
	private int mReqIndex;
	private GridView mGvPros;
	private ProductAdapter mProAdapter;
	/**
	 * Backs the service-tab grid (mGvPros), filled by handlePros.
	 */
	private ArrayList<ProductInfo> mPros;
	/**
	 * Visible only when the detail answer has serviceWay equal to 1.
	 */
	private View mRlOnDoor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mActivity must be set before initView and before any answer arrives, since listeners,
		// the handler and the adapters all use it.
		mActivity = getActivity();
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.p_floor_shopdetail, null);

		// initView reads mShopId from the arguments, and reqData's thread needs that value, so
		// initView must come first.
		initView();
		
		mReqUrl = "http://www.supply-shop.example:80/palm/shop/detail";
		mReqIndex = 0;
		// loaded is a field of the fragment instance, so a tab whose flag is already 1 is not
		// requested again.
		if (loaded[mReqIndex] == 0) {
			reqData();
		}

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Session tracking for the analytics library is paired with the onPause call below.
		MobclickAgent.onResume(mActivity);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mActivity);
	}
	
	private void initView(){
		rlBack = (RelativeLayout)rootView.findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		btnProduct = (Button) rootView.findViewById(R.id.btn_product);
		btnProduct.setOnClickListener(this);
		btnUser = (Button) rootView.findViewById(R.id.btn_service);
		btnUser.setOnClickListener(this);
		btnDiscount = (Button) rootView.findViewById(R.id.btn_discount);
		btnDiscount.setOnClickListener(this);
		btnAbout = (Button) rootView.findViewById(R.id.btn_about);
		btnAbout.setOnClickListener(this);
		wvShop = (WebView) rootView.findViewById(R.id.wv_shop);
		wvShop.getSettings().setLoadsImagesAutomatically(true);
		// Scale is a percentage: the density times 60, truncated to int; a density of 1.5 gives
		// 90.
		wvShop.setInitialScale((int) (Common.mCurDensity * 60.f));
		tvShopName = (TextView) rootView.findViewById(R.id.tv_shopName);
		tvTelephone = (TextView) rootView.findViewById(R.id.tv_telephone);
		tvTelephone.setOnClickListener(this);
		ivShare = (ImageView) rootView.findViewById(R.id.iv_share);
		ivShare.setOnClickListener(this);
		ivTel = (ImageView) rootView.findViewById(R.id.iv_telephone);
		ivTel.setOnClickListener(this);
		gvProducts = (GridView) rootView.findViewById(R.id.gv_product);
		// A transparent selector hides the grid's default press highlight.
		gvProducts.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gvProducts.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes products, the same list the grid's adapter shows.
				Log.d(Tag, "name->" + products.get(position).getName() + "|id->"
						+ products.get(position).getId());
				changeToFloorProductDetailFragment(
						products.get(position).getName(), products
								.get(position).getId(), mShopId);
			}
		});
		mGvPros = (GridView) rootView.findViewById(R.id.gv_pros);
		mGvPros.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGvPros.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				changeToFloorProductDetailFragment(
						mPros.get(position).getName(), 
						mPros.get(position).getId(), 
						mShopId);
			}
		});
		
		// getArguments() must return a bundle here; an absent "id" yields 0.
		mShopId = getArguments().getInt("id");
		mShopName = getArguments().getString("name");
		
		tvShopName.setText(mShopName);
		mRlOnDoor = rootView.findViewById(R.id.rl_onDoor);
	}
	
	/**
	 * Builds the product page's arguments (name, id, shopId) and asks the host to swap tabs. The
	 * new tag is this fragment's tag, the class name and the product id; tag "floor" with id 7
	 * gives "floorFloorProductDetailFragment7", so each product gets its own tag.
	 */
	public void changeToFloorProductDetailFragment(String name, int id, int shopid){
		// Throws ClassCastException if the hosting activity does not implement
		// OnChangeFloorInterface.
		OnChangeFloorInterface host = (OnChangeFloorInterface)mActivity;
		FloorProductDetailFragment frag = new FloorProductDetailFragment();
		Bundle args =  new Bundle();
		args.putString("name", name);
		args.putInt("id", id);
		args.putInt("shopId", shopid);
		frag.setArguments(args);
		host.replaceCurrentTab(frag, getTag(), getTag() + "FloorProductDetailFragment" + id);
	}
	
	private void reqData(){
		showDialog(); // no other tab is tapped until this one's answer is in
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// mShopId and mReqUrl are read when the thread runs, not when reqData was called.
				List<NameValuePair> list = ProtocolUtil.getShopDetailPair(mShopId + "");
				String result = HttpTools.post(mReqUrl, list);
				
				Log.d(Tag, "list>>" + list);
				Log.d(Tag, "result>>" + result);
				
				// what 0 marks a null or empty answer and gets a system-error toast; what 1
				// carries the response text in obj.
				Message msg = new Message();
				if (result==null || result.equals("")) {
					msg.what = 0;
				} else {
					msg.what = 1;
					msg.obj = result.toString();
				}
				
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * A no-argument Handler binds to the looper of the thread that builds this fragment, so
	 * handleMessage runs there and may touch views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// The dialog is dismissed on both outcomes, which lets taps through again.
			dissDialog();
			switch (msg.what) {
			case 0:
				Common.showToast(mActivity, 
						mActivity.getResources().getString(R.string.toast_system_error));
				break;
			case 1:
				handleResult(msg.obj.toString());
				break;
			}
		};
	};

	/**
	 * Only resultCode 10000 counts as success; any other code shows resultMsg as a toast. A
	 * missing key throws JSONException, which is only printed, and the tab's loaded flag stays 0
	 * so it is requested again next time.
	 */
	private void handleResult(String content) {
		try {
			JSONObject jsonr = new JSONObject(content);
			int code = jsonr.getInt("resultCode");
			String resultMsg = jsonr.getString("resultMsg");
			if (code == 10000) {
				switch (mReqIndex) {
				case 0:
					// getJSONObject throws when "shop" is absent, skipping the flag. handleDetail
					// catches its own errors, so the flag becomes 1 even if its parsing stops
					// partway.
					JSONObject json = jsonr.getJSONObject("shop");
					handleDetail(json);
					loaded[mReqIndex] = 1;
					break;
				case 1:
					String discount = jsonr.getString("discountInfo");
					handleWebview(discount);
					loaded[mReqIndex] = 1;
					break;
				case 2:
					handlePros(jsonr);
					loaded[mReqIndex] = 1;
					break;
				case 3:
					String abount = jsonr.getString("about");
					handleWebview(abount);
					loaded[mReqIndex] = 1;
					break;
				default:
					break;
				}
			} else {
				Common.showToast(mActivity, resultMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills the phone number, the on-door badge and the product grid from the "shop" object.
	 */
	private void handleDetail(JSONObject json){
		try {
			// cellphone is required; if it is missing, the catch below runs and nothing on screen
			// changes.
			this.tel = json.getString("cellphone");
			tvTelephone.setText(tel);
			// optInt returns 0 for an absent key, so a missing serviceWay hides the badge.
			if(json.optInt("serviceWay")==1){
				mRlOnDoor.setVisibility(View.VISIBLE);
			}else{
				mRlOnDoor.setVisibility(View.GONE);
			}
			if(products==null){
				products = new ArrayList<ProductInfo>();
			}
			// The list is reused and emptied, so a repeated load replaces entries rather than
			// adding duplicates.
			products.clear();
			JSONArray jsons = json.optJSONArray("products");
			// Without a "products" array the list is left empty and the grid keeps its previous
			// adapter.
			if(jsons!=null){
				for (int i = 0; i < jsons.length(); i++) {
					JSONObject js = jsons.getJSONObject(i);
					ProductInfo product = new ProductInfo();
					product.setId(js.getInt("productId"));
					product.setName(js.getString("productName"));
					// The integer price is stored as text, e.g. 15 becomes "15".
					product.setPrice(js.getInt("productPrice")+"");
					product.setDesc(js.getString("productDesc"));
					product.setShopId(mShopId);
					product.setShopName(mShopName);
					product.setTelephone(tel);
					// Each product must have an "images" array; an error here leaves products
					// holding only the entries parsed so far.
					JSONArray jsonImgs = js.getJSONArray("images");
					ArrayList<String> imgList = new ArrayList<String>();
					for (int j = 0; j < jsonImgs.length(); j++) {
						String imgurl = jsonImgs.getJSONObject(j).getString("imgUrl");
						imgList.add(imgurl);
					}
					product.setImgUrls(imgList);
					products.add(product);
				}
				// A new adapter is bound on every load instead of updating the old one.
				productAdapter = new ProductAdapter(mActivity, products);
				productAdapter.setRootView(rootView);
				gvProducts.setAdapter(productAdapter);
				productAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(Tag, "e>>" + e.toString());
		}
	}
	
	/**
	 * Same mapping as handleDetail but into mPros for the service grid. tel comes from the detail
	 * answer and is empty if that has not loaded yet.
	 */
	private void handlePros(JSONObject json){
		Log.d(Tag, "handlePros>>" + json.toString());
		try {
			if(mPros==null){
				mPros = new ArrayList<ProductInfo>();
			}
			mPros.clear();
			JSONArray jsons = json.optJSONArray("products");
			if(jsons!=null){
				for (int i = 0; i < jsons.length(); i++) {
					JSONObject js = jsons.getJSONObject(i);
					ProductInfo product = new ProductInfo();
					product.setId(js.getInt("productId"));
					product.setName(js.getString("productName"));
					product.setPrice(js.getInt("productPrice")+"");
					product.setDesc(js.getString("productDesc"));
					product.setShopId(mShopId);
					product.setShopName(mShopName);
					product.setTelephone(tel);
					JSONArray jsonImgs = js.getJSONArray("images");
					ArrayList<String> imgList = new ArrayList<String>();
					for (int j = 0; j < jsonImgs.length(); j++) {
						String imgurl = jsonImgs.getJSONObject(j).getString("imgUrl");
						imgList.add(imgurl);
					}
					product.setImgUrls(imgList);
					mPros.add(product);
				}
				
				mProAdapter = new ProductAdapter(mActivity, mPros);
				mProAdapter.setRootView(rootView);
				mGvPros.setAdapter(mProAdapter);
				mProAdapter.notifyDataSetChanged();
				Log.d(Tag, "mProAdapter.notifyDataSetChanged()");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(Tag, "e>>" + e.toString());
		}
	}

	private void handleWebview(String content) {
		// The HTML string is loaded with a null base URL, so relative links in it have no base to
		// resolve against.
		wvShop.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			mActivity.onBackPressed();
			break;
		case R.id.iv_share:
			Common.shareText(mActivity, "掌上供销社");
			break;
		case R.id.btn_product:
			btnProduct.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_select));
			btnProduct.setTextColor(mActivity.getResources().getColor(R.color.white));
			btnDiscount.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
			btnDiscount.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
			btnUser.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
			btnUser.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
			btnAbout.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
			btnAbout.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
			gvProducts.setVisibility(View.VISIBLE);
			wvShop.setVisibility(View.GONE);
			mGvPros.setVisibility(View.GONE);
			
			// The product tab reuses its cached grid once loaded[0] is 1.
			mReqUrl = "http://www.supply-shop.example:80/palm/shop/detail";
			mReqIndex = 0;
			if (loaded[mReqIndex] == 0) {
				reqData();
			}
			break;
		case R.id.btn_discount:
			btnProduct.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
			btnProduct.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
			btnDiscount.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_select));
			btnDiscount.setTextColor(mActivity.getResources().getColor(R.color.white));
			btnUser.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
			btnUser.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
			btnAbout.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
			btnAbout.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
			gvProducts.setVisibility(View.GONE);
			mGvPros.setVisibility(View.GONE);
			wvShop.setVisibility(View.VISIBLE);
			
			mReqUrl = "http://www.supply-shop.example:80/palm/shop/discount";
			mReqIndex = 1;
			// Unlike the grid tabs, discount and about always re-request and first blank the web
			// view, so the other tab's HTML is not shown while waiting.
			wvShop.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
			reqData();
			break;
		case R.id.btn_service:
			btnProduct.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
			btnProduct.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
			btnDiscount.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
			btnDiscount.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
			btnUser.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_select));
			btnUser.setTextColor(mActivity.getResources().getColor(R.color.white));
			btnAbout.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
			btnAbout.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
			mGvPros.setVisibility(View.VISIBLE);
			gvProducts.setVisibility(View.GONE);
			wvShop.setVisibility(View.GONE);
			
			mReqUrl = "http://www.supply-shop.example:80/palm/shop/productRecommend";
			mReqIndex = 2;
			// The service tab, like the product tab, is fetched only once.
			if(loaded[mReqIndex]==0){
				reqData();
			}
			break;
		case R.id.btn_about:
			btnProduct.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
			btnProduct.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
			btnDiscount.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
			btnDiscount.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
			btnUser.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
			btnUser.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
			btnAbout.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_select));
			btnAbout.setTextColor(mActivity.getResources().getColor(R.color.white));
			gvProducts.setVisibility(View.GONE);
			mGvPros.setVisibility(View.GONE);
			wvShop.setVisibility(View.VISIBLE);
			
			mReqUrl = "http://www.supply-shop.example:80/palm/shop/about";
			mReqIndex = 3;
			wvShop.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
			reqData();
			break;
		case R.id.tv_telephone:
			// Dials only after a non-empty cellphone has arrived; ACTION_CALL needs the CALL_PHONE
			// permission.
			if(tel!=null && !tel.equals("")){
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
				startActivity(intent);
			}
			break;
		case R.id.iv_telephone:
			// Dials whatever text the view shows, which before the detail answer is the layout's
			// own text.
			String phoneNum1 = tvTelephone.getText().toString();
			Intent intent1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum1));
			startActivity(intent1);
			break;
		}
	}

}

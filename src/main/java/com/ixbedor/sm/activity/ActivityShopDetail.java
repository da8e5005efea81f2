/*
 * Shows one shop's page with four tabs, each of which posts the shop id to a server address on a
 * worker thread and renders the JSON reply. A tap on a tab sets mReqUrl and mReqIndex, then
 * reqData sends the request and the main-thread handler passes the raw text to handleResult.
 * handleResult picks a parser by mReqIndex: product and shop details fill the grid and header,
 * suites fill the same grid, and the about tab first loads a photo strip and then chains a second
 * request whose HTML goes into the WebView. The product list and the image URL list are kept in
 * fields and refilled on each reply before their adapters are notified.
 */
package com.ixbedor.sm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixbedor.sm.BaseActivity;
import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.adapter.ProductAdapter;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.ui.DialogAddress;
import com.ixbedor.sm.ui.DialogLogin;
import com.ixbedor.sm.ui.DialogOrder;
import com.ixbedor.sm.ui.HorizontalListView;
import com.ixbedor.sm.util.BitmapHelper;
import com.ixbedor.sm.util.ExitApplication;
import com.ixbedor.sm.util.HttpTools;
import com.ixbedor.sm.util.ProtocolUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_shopdetail)
public class ActivityShopDetail extends BaseActivity {
	private static final String Tag = "ActivityShopDetail";

	@ViewInject(R.id.rl_rootView) private View mRootView;
	
	private Activity mActivity;
	private int mShopId;
	private String mShopName;		//店铺名称
	private String mPhone;
	
	/**
	 * Stays true until a display reply with images has been handled. While it is true, tapping the
	 * about tab sends a request; afterwards the tab only switches views and keeps what was already
	 * loaded.
	 */
	private boolean reqImage = true;
	
	@ViewInject(R.id.sc_shopimage) private ScrollView mPhotoBar;
	@ViewInject(R.id.hlv_shopImage) private HorizontalListView mHlvShopImage;
	
	@ViewInject(R.id.tv_shopName) private TextView mTvShopName;
	@ViewInject(R.id.tv_shopAddress) private TextView mTvShopAddress;
	@ViewInject(R.id.tv_gonggao) private TextView mTvGonggao;
	@ViewInject(R.id.wv_shop) private WebView mWvShop;
	
	@ViewInject(R.id.iv_icon) private ImageView mIvShopIcon;
	
	private String mShopUrl;					//商铺图片	
	private String mAddress;
	private String mAnnounce;
	
	@ViewInject(R.id.gv_product) private GridView mGvShangpin;
	private ProductAdapter mAdapterShangpin;
	private ImageAdapter mAdapterShopImage;
	private ArrayList<ProductInfo> mProShangPin = new ArrayList<ProductInfo>();
	

	/**
	 * The ImageAdapter holds this same list object, so handleShopImage refills it in place and
	 * only needs notifyDataSetChanged.
	 */
	private ArrayList<String> imgUrls = new ArrayList<String>();
	
	@ViewInject(R.id.btn_product) private Button mBtnProduct;
	@ViewInject(R.id.btn_discount) private Button mBtnDiscount;
	@ViewInject(R.id.btn_service) private Button mBtnService;
	@ViewInject(R.id.btn_about) private Button mBtnAbout;
	
	@ViewInject(R.id.photobar) private RelativeLayout mRlPhotoBar;
	
	private Button[] mBtnArray;
	
	/**
	 * Tab whose reply is expected: 0 products, 1 suites, 2 recommendations, 3 about. handleResult
	 * reads it when the reply arrives, not when the request was sent, so the tab selected at that
	 * moment decides how the reply is parsed.
	 */
	private int mReqIndex;
	/**
	 * The worker thread in reqData reads this address, and each tab sets it before calling
	 * reqData.
	 */
	private String mReqUrl;
	
	private DialogLogin mDialogLogin;
	private DialogAddress mDialogAddress;
	private DialogOrder mDialogOrder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		// Must run before initView, because initView uses the injected views.
		ViewUtils.inject(this);
		mActivity = this;
		
		initView();
		// Acts as a tap on the products tab, so the first screen loads the shop detail and its
		// products.
		OnClick(mBtnProduct);
	}
	
	private void initView() {
		// A missing shopId extra yields 0, which every request then sends as "0".
		mShopId = getIntent().getIntExtra("shopId", 0);
		mShopName = getIntent().getStringExtra("shopName");
		mPhone = getIntent().getStringExtra("phone");
		Log.d(Tag, "this.mPhone->"+ this.mPhone);
		mAddress = getIntent().getStringExtra("address");
		mAnnounce = getIntent().getStringExtra("announce");
		mShopUrl = getIntent().getStringExtra("shopurl");
		
		// The extras are shown at once. handleDetail overwrites the address, announcement and icon
		// when the products reply arrives, while the name stays as given by the extras.
		mTvShopAddress.setText(mAddress);
		mTvGonggao.setText(mAnnounce);
		mTvShopName.setText(mShopName);
		
		BitmapHelper.getBitmapUtils(mActivity)
		.display(mIvShopIcon, mShopUrl, mCallBack);
		mAdapterShangpin = new ProductAdapter(this, mProShangPin);
		mAdapterShangpin.setRootView(mRootView);
		mGvShangpin.setAdapter(mAdapterShangpin);
		
		mBtnArray = new Button[]{mBtnProduct, mBtnDiscount, mBtnService, mBtnAbout};
		
		mGvShangpin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(Tag, "onItemClick positoin" + position);
				// Guards against a click on a position the list no longer holds, for example after
				// a refill left fewer items than the grid showed.
				if(position < mProShangPin.size()) {
					Intent intent = new Intent(mActivity, ActivityProductDetail.class);
					intent.putExtra("proId", mProShangPin.get(position).getId());
					intent.putExtra("proName", mProShangPin.get(position).getName());
					intent.putExtra("shopId", mShopId);
					intent.putExtra("shopName", mShopName);
					mActivity.startActivity(intent);
				}
			}
		});
		
		mWvShop.getSettings().setLoadsImagesAutomatically(true);
		
		mAdapterShopImage = new ImageAdapter(imgUrls);
		mHlvShopImage.setAdapter(mAdapterShopImage);
		
		mDialogLogin = new DialogLogin(this);
		mDialogAddress = new DialogAddress(this);
	}
	
	/**
	 * Sends one POST with the shop id as its parameter list. A null or empty body becomes message
	 * 0 and a system error toast; any other text becomes message 1 and goes to handleResult. The
	 * Handler field was created on the main thread, so handleMessage and all view updates run
	 * there.
	 */
	private void reqData() {
		showDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> list = ProtocolUtil.getShopDetailPair(mShopId+"");
				String result = HttpTools.post(mReqUrl, list);
				Log.d(Tag, "mReqUrl>>"+mReqUrl);
				Log.d(Tag, "list>>"+list);
				Log.d(Tag, "result>>"+result);
				Message msg = new Message();
				if (result == null || result.equals("")) {
					msg.what = 0;
				} else {
					msg.what = 1;
					msg.obj = result.toString();
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Closes the dialog opened in reqData for both outcomes.
			dissDialog();
			switch(msg.what) {
			case 1:
				handleResult(msg.obj.toString());
				break;
			case 0:
				Common.showToast(mActivity, mActivity.getResources().getString(R.string.toast_system_error));
				break;
			}
			
		};
	};
	
	private void handleResult(String content) {
		try {
			JSONObject jsonr = new JSONObject(content);
			// getInt and getString throw when resultCode or resultMsg is absent, which ends in the
			// catch below with the system error toast.
			int code = jsonr.getInt("resultCode");
			String resultMsg = jsonr.getString("resultMsg");
			// Only 10000 counts as success. Any other code shows the server's resultMsg and leaves
			// the screen unchanged.
			if(code == 10000) {
				switch(mReqIndex) {
				case 0:
					JSONObject json0 = jsonr.getJSONObject("shop");
					handlePros(json0);
					handleDetail(json0);
					break;
				case 1:
					JSONArray json1 = jsonr.optJSONArray("suiteList");
					handleYouHui(json1);
					break;
				case 2:
					// Called only to throw JSONException when the shop object is missing; the
					// products are then read from the top level of the reply.
					jsonr.getJSONObject("shop");
					handlePros(jsonr);
					break;
				case 3:
					// A reply with an imgs array goes to handleShopImage, which starts the about
					// request. A reply without one has its about text loaded into the WebView when
					// that text is non-empty.
					JSONArray json3 = jsonr.optJSONArray("imgs");
					if(json3 != null) {
						handleShopImage(json3);
					} else {
						String about = jsonr.optString("about");
						if(about != null && !about.equals("")) {
							handleWebview(about);
						}
					}
					
					break;
					
				}
			} else {
				Common.showToast(mActivity, resultMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Common.showToast(mActivity, mActivity.getResources().getString(R.string.toast_system_error));
		}
	}
	
	private void handleDetail(JSONObject json) {
		mAddress = json.optString("address");
		mAnnounce = json.optString("announcement");
		mShopUrl = json.optString("imgUrl");
		
		mTvShopAddress.setText(mAddress);
		mTvGonggao.setText(mAnnounce);
		mTvShopName.setText(mShopName);
		
		BitmapHelper.getBitmapUtils(mActivity)
		.display(mIvShopIcon, mShopUrl, mCallBack);
	}
	
	private void handlePros(JSONObject json) {
		// The list is cleared first, so a reply with no products array leaves the grid empty.
		mProShangPin.clear();
		JSONArray jsons;
		try {
			jsons = json.optJSONArray("products");
			if(null == jsons) {
				mAdapterShangpin.notifyDataSetChanged();
				return;
			}
			for(int i=0; i<jsons.length(); i++) {
				JSONObject js = jsons.getJSONObject(i);
				
				ProductInfo product = new ProductInfo();
				product.setId(js.getInt("productId"));
				product.setName(js.getString("productName"));
				// The price is read as an integer and stored as text, so 25 becomes "25", and a
				// fractional 25.5 is truncated to "25".
				product.setPrice(js.getInt("productPrice") + "");
				product.setDesc(js.getString("productDesc"));
				product.setShopId(mShopId);
				product.setShopName(mShopName);
				product.setTelephone(mPhone);

				// Each product needs an images array. If it, or any field read with get, is
				// missing, the loop stops, the items added so far remain, and the catch still
				// refreshes the grid before the toast.
				JSONArray jsonImgs = js.getJSONArray("images") ;
				ArrayList<String> imgList = new ArrayList<String>();
				for(int j=0; j<jsonImgs.length(); j++) {
					String imgurl = jsonImgs.getJSONObject(j).getString("imgUrl");
					imgList.add(imgurl);
				}
				product.setImgUrls(imgList);
				// The first image becomes the cover. With no images the cover is the empty string.
				if(imgList.size() > 0) {
					product.setImgUrl(imgList.get(0));
				} else {
					product.setImgUrl("");
				}
				
				mProShangPin.add(product);
			}
			mAdapterShangpin.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(Tag, "e>>"+e.toString());
			mAdapterShangpin.notifyDataSetChanged();
			Common.showToast(mActivity, mActivity.getResources().getString(R.string.toast_system_error));
		}
	}
	
	private void handleYouHui(JSONArray jsons) {
		mProShangPin.clear();
		try {
			if(null ==jsons) {
				mAdapterShangpin.notifyDataSetChanged();
				return;
			}
			for(int i=0; i<jsons.length(); i++) {
				JSONObject js = jsons.getJSONObject(i);
				
				ProductInfo product = new ProductInfo();
				// Unlike handlePros, the id, title and price use opt reads. A missing suiteId
				// becomes 0 and a missing price becomes NaN, stored as "NaN"; a price of 30 is
				// stored as "30.0".
				product.setId(js.optInt("suiteId"));
				product.setName(js.optString("suiteTitle"));
				product.setPrice(js.optDouble("price") + "");
				// suiteDesc and imgs are still required and throw when absent.
				product.setDesc(js.getString("suiteDesc"));
				product.setShopId(mShopId);
				product.setShopName(mShopName);
				product.setTelephone(mPhone);
				
				JSONArray jsonImgs = js.getJSONArray("imgs") ;
				ArrayList<String> imgList = new ArrayList<String>();
				for(int j=0; j<jsonImgs.length(); j++) {
					String imgurl = jsonImgs.getJSONObject(j).getString("imgUrl");
					imgList.add(imgurl);
				}
				product.setImgUrls(imgList);
				if(imgList.size() > 0) {
					product.setImgUrl(imgList.get(0));
				} else {
					product.setImgUrl("");
				}
				
				mProShangPin.add(product);
			}
			mAdapterShangpin.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(Tag, "e>>"+e.toString());
			mAdapterShangpin.notifyDataSetChanged();
			Common.showToast(mActivity, mActivity.getResources().getString(R.string.toast_system_error));
		}
	}
	
	private void handleShopImage(JSONArray jsons) {
		// Cleared before parsing. A failure partway keeps the URLs read so far and skips the
		// layout and notify steps.
		this.imgUrls.clear();
		if(null != jsons) {
			try {
				for(int i=0; i<jsons.length(); i++) {
					JSONObject jsonItem = jsons.getJSONObject(i);
					imgUrls.add(jsonItem.getString("imgUrl"));
				}
				
				// No images hides the photo bar. Exactly one shows it with a fixed height of 250
				// and a left margin of 35, scaled by density, so at density 2.0 that is 500 and 70
				// pixels. Two or more keep the existing layout.
				if(imgUrls.size()== 0) {
					mRlPhotoBar.setVisibility(View.GONE);
				} else if(imgUrls.size()==1) {
					mRlPhotoBar.setVisibility(View.VISIBLE);
					 LinearLayout.LayoutParams  lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(250* Common.mCurDensity));
					 lp.leftMargin = (int)(35* Common.mCurDensity);
					 mRlPhotoBar.setLayoutParams(lp);
				}
				
				mAdapterShopImage.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(Tag, "e>>"+e.toString());
			}
		}
		
		// Reached even after a parse failure, so the about text is requested once after every
		// display reply that had imgs. mReqIndex stays 3 for this second reply.
		reqImage = false;
		mReqUrl = "http://shop.example:80/palm/shop/about";
		reqData();	
	}
	
	private void handleWebview(String content) {
		// With a null base URL the page loads as about:blank, so relative links in the HTML have
		// no site to resolve against.
		mWvShop.loadDataWithBaseURL(null,content, "text/html", "UTF-8",null);
	}
	
	/**
	 * Highlights the button whose view id equals btnId and resets the other three. An id that
	 * matches none leaves all four in the normal colors.
	 */
	private void setBtnSelect(int btnId) {
		for(int i=0; i<mBtnArray.length; i++) {
			if(btnId == mBtnArray[i].getId()) {
				mBtnArray[i].setBackgroundColor(this.getResources().getColor(R.color.bg_btn_shop_select));
				mBtnArray[i].setTextColor(this.getResources().getColor(R.color.white));
			} else {
				mBtnArray[i].setBackgroundColor(this.getResources().getColor(R.color.bg_btn_shop_normal));
				mBtnArray[i].setTextColor(this.getResources().getColor(R.color.txt_btn_shop_normal));
			}
		}
	}
	
	/**
	 * Returns false, after showing the login dialog, only when a user exists with an empty name
	 * and Common.mShopType is "0". In every other case, including no user or a null name, it
	 * returns true.
	 */
	private boolean loginOk() {
		boolean f = true;
		if(null!=UserInfo.getUserInfo() && null != UserInfo.getUserInfo().getName()
				&& UserInfo.getUserInfo().getName().equals("")){
			
			if(Common.mShopType!=null && Common.mShopType.equals("0")){
				mDialogLogin.show(mRootView);
				f = false;
			}
			
			
		}
		return f;
	}
	
	private boolean addressOk() {
		boolean f = false;
		SharedPreferences sp = mActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
		String address = sp.getString("kAddress", "");
		String user = sp.getString("kUser", "");
		if(address.equals("") || user.equals("")) {
			mDialogAddress.show(mRootView);
		} else {
			f = true;
		}
		return f;
	}

	/**
	 * Also called directly from onCreate with the products button.
	 */
	@OnClick({R.id.rl_back, R.id.btn_product, R.id.btn_discount, R.id.btn_service, R.id.btn_about, R.id.ll_call, R.id.ll_shopCar})
	public void OnClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.rl_back:
		case R.id.tv_shopName:
			finish();
			break;
		case R.id.btn_product:
			setBtnSelect(id);
			mPhotoBar.setVisibility(View.GONE);
			mGvShangpin.setVisibility(View.VISIBLE);
			this.mReqUrl = "http://shop.example:80/palm/shop/detail";
			mReqIndex = 0;
			reqData();
			break;
		case R.id.btn_discount:
			setBtnSelect(id);
			mPhotoBar.setVisibility(View.GONE);
			mGvShangpin.setVisibility(View.VISIBLE);
			this.mReqUrl = "http://shop.example:80/palm/shop/suite/list";
			mReqIndex = 1;
			reqData();
			break;
		case R.id.btn_service:
			setBtnSelect(id);
			mPhotoBar.setVisibility(View.GONE);
			mGvShangpin.setVisibility(View.VISIBLE);
			this.mReqUrl = "http://shop.example:80/palm/shop/productRecommend";
			mReqIndex = 2;
			reqData();
			break;
		case R.id.btn_about:
			setBtnSelect(id);
			// The about tab shows the photo bar and hides the product grid, and the other tabs do
			// the reverse.
			mPhotoBar.setVisibility(View.VISIBLE);
			mGvShangpin.setVisibility(View.GONE);
			this.mReqIndex = 3;
			mReqUrl = "http://shop.example:80/palm/shop/display";
			// Until a display reply with images has been handled, each visit blanks the WebView
			// and fetches again. Later visits show what the earlier replies left.
			if(this.reqImage) {
				mWvShop.loadDataWithBaseURL(null,"", "text/html", "UTF-8",null);
				reqData();	
			}
			
			
			break;
		case R.id.ll_call: 
				// Builds a tel: URI from mPhone, so a phone of 12345 gives "tel:12345".
				Intent intent0 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + this.mPhone));
				mActivity.startActivity(intent0);
			break;
		case R.id.ll_shopCar:
			// Opens the cart only when loginOk passes. Otherwise the login dialog that loginOk
			// showed stays up.
			if(loginOk()) {
				Intent intent = new Intent(this, ActivityShopCart.class);
				startActivity(intent);
			}
			break;
		}
			
	}
	
	/**
	 * Caches the row's ImageView in the view tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private ImageView ivProduct;
		public void setIvProduct(ImageView iv) {this.ivProduct = iv;}
		public ImageView getIvProduct() {return this.ivProduct;}
	}
	
	private class ImageAdapter extends BaseAdapter {
		private ArrayList<String> imgUrls;

		public ImageAdapter(ArrayList<String> imgUrls) {
			// Keeps the activity's list itself, not a copy, so the changes made by handleShopImage
			// show after notifyDataSetChanged.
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
			ViewHolder holder;
			if (convertView == null) {
				// Inflated without a parent, so the layout parameters declared on the row's root
				// are ignored.
				convertView = LayoutInflater.from(ActivityShopDetail.this.mActivity).inflate(R.layout.sm_layout_product_item, null);
				holder = new ViewHolder();
				holder.setIvProduct((ImageView) convertView.findViewById(R.id.iv_product));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each bind loads the URL into the reused ImageView, which replaces the image a
			// recycled row showed before.
			BitmapHelper.getBitmapUtils(ActivityShopDetail.this.mActivity)
					.display(holder.getIvProduct(), imgUrls.get(position).toString(), mCallBack);

			return convertView;
		}
	}
}

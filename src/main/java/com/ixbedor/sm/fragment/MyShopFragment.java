/*
 * Shows a shop's page with four tab buttons, each fetching its own data from a server endpoint and
 * showing it either in one of two product grids or in a WebView. A tab click sets mReqUrl and
 * mReqIndex, then reqData posts the shop id on a worker thread and hands the raw reply to handler,
 * whose handleResult parses it and routes it by mReqIndex to handleDetail, handlePros or
 * handleWebview. The two grid tabs are fetched only while their loaded flag is 0, while the two
 * WebView tabs are fetched on every click. Tapping a product in either grid asks the host activity
 * to swap in a product detail fragment.
 */
package com.ixbedor.sm.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.adapter.ProductAdapter;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.util.HttpTools;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShopFragment extends BaseFragment implements View.OnClickListener {
	public final static String Tag = "MyShopFragment";

	private Button btnProduct;
	private Button btnService;
	private Button btnDiscount;
	private Button btnAbout;

	private WebView wvShop;
	private GridView gvProducts;
	private ProductAdapter productAdapter;
	/**
	 * Backs productAdapter for the products tab; it is created on the first parse and then cleared
	 * and refilled, not replaced, on later ones.
	 */
	private ArrayList<ProductInfo> products;
	private TextView tvShopName;
	private GridView mGvPros;
	/**
	 * Backs mProAdapter for the recommend grid, managed the same way as products.
	 */
	private ArrayList<ProductInfo> mPros;
	private ProductAdapter mProAdapter;

	/**
	 * Set by every tab branch before reqData, which reads it on the worker thread.
	 */
	private String mReqUrl; // 请求带地址
	/**
	 * handleResult reads this when the reply arrives, not when the request was sent, so it must
	 * stay unchanged between reqData and the reply.
	 */
	private int mReqIndex; // 当前请求类型：0商品，1优惠，2推荐，3关于

	// 各类请求是否已成功加载，0未加载，1已加载
	private int[] loaded = new int[] { 0, 0, 0, 0 };
	/**
	 * Receives the worker thread's Message: what 0 for a null or empty reply, what 1 with the
	 * reply text in obj. The progress dialog shown by reqData is dismissed first in both cases.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			dissDialog();
			switch (msg.what) {
			case 0:
				Common.showToast(mActivity, mActivity.getResources().getString(
						R.string.toast_system_error));
				break;
			case 1:
				handleResult(msg.obj.toString());
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(R.layout.p_fragment_myshop,
				null);
		// mActivity must be set before initView and init, which use it for resources, toasts and
		// adapters.
		mActivity = getActivity();
		// initView runs before init because init starts a request whose reply is written into the
		// views found here.
		initView();
		init();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(mActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mActivity);
	}

	/**
	 * Starts on the products tab, which is fetched only while loaded[0] is still 0.
	 */
	private void init() {
		mReqUrl = "http://www.server.example:80/palm/shop/detail"; // 商品明细
		mReqIndex = 0; // 请求商品

		if (loaded[mReqIndex] == 0)
			reqData();
	}

	private void initView() {
		btnProduct = (Button) rootView.findViewById(R.id.btn_product);
		btnProduct.setOnClickListener(this);

		btnService = (Button) rootView.findViewById(R.id.btn_service);
		btnService.setOnClickListener(this);

		btnDiscount = (Button) rootView.findViewById(R.id.btn_discount);
		btnDiscount.setOnClickListener(this);

		btnAbout = (Button) rootView.findViewById(R.id.btn_about);
		btnAbout.setOnClickListener(this);

		wvShop = (WebView) rootView.findViewById(R.id.wv_shop);
		wvShop.getSettings().setLoadsImagesAutomatically(true);
		// Initial scale is a percentage, 60 times the screen density; for example, density 2.0
		// gives 120.
		wvShop.setInitialScale((int) (60 * Common.mCurDensity));

		tvShopName = (TextView) rootView.findViewById(R.id.tv_shopName);

		gvProducts = (GridView) rootView.findViewById(R.id.gv_product);
		// A transparent selector hides the default highlight on tapped cells.
		gvProducts.setSelector(new ColorDrawable(0));
		gvProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position indexes products in the order handleDetail filled it, which is the
				// order the adapter shows; Integer.parseInt throws NumberFormatException if
				// Common.mShopId is not a decimal integer.
				changeToFloorProductDetailFragment(
						products.get(position).getName(),
						products.get(position).getId(),
						Integer.parseInt(Common.mShopId));
			}
		});

		mGvPros = (GridView) rootView.findViewById(R.id.gv_pros);
		mGvPros.setSelector(new ColorDrawable(0));
		mGvPros.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position indexes mPros, filled by handlePros in display order.
				changeToFloorProductDetailFragment(mPros.get(position).getName(),
						mPros.get(position).getId(),
						Integer.parseInt(Common.mShopId));
			}
		});

		// The shop name comes from Common and is set once, when the view is built.
		tvShopName.setText(Common.mShopName);
	}

	/**
	 * Builds a FloorProductDetailFragment whose arguments carry name, id and shopId, then hands it
	 * with this fragment's Tag to the host activity. The cast throws ClassCastException if the
	 * activity does not implement OnChangeFloorInterface.
	 */
	public void changeToFloorProductDetailFragment(String name, int id,
			int shopid) {
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorProductDetailFragment frag = new FloorProductDetailFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putInt("id", id);
		args.putInt("shopId", shopid);
		frag.setArguments(args);
		host.replaceCurrentTab(frag, Tag,
				"FloorProductDetailFragment");
	}

	/**
	 * Runs HttpTools.post off the UI thread and returns at once; the result reaches the views only
	 * through handler.
	 */
	private void reqData() {
		showDialog(); // no other tab is tapped until this one's answer is in
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<NameValuePair> list = ProtocolUtil
						.getShopDetailPair(Common.mShopId + "");
				String result = HttpTools.post(mReqUrl, list);
				Log.d(Tag, "list>>" + list);
				Log.d(Tag, "result>>" + result);
				Message msg = new Message();
				// A null reply and an empty one both send what 0, which shows the generic
				// system-error toast.
				if (result == null || result.equals("")) {
					msg.what = 0;
				} else {
					msg.what = 1;
					msg.obj = result.toString();
				}
				// sendMessage queues the reply onto handler's looper, so handleResult and the view
				// updates run there instead of on this worker thread.
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Expects a JSON object with resultCode and resultMsg. resultMsg is read before the code
	 * check, so a reply without it goes to the catch and shows the system-error toast even when
	 * resultCode is 10000.
	 */
	private void handleResult(String content) {
		try {
			JSONObject jsonr = new JSONObject(content);
			int code = jsonr.getInt("resultCode");
			String resultMsg = jsonr.getString("resultMsg");
			// Only 10000 leads to per-tab parsing. Any other code shows resultMsg as a toast and
			// leaves loaded unchanged, so that tab is requested again on its next click.
			if (code == 10000) { // 请求成功
				switch (mReqIndex) {
				case 0: // 请求商品
					JSONObject json = jsonr.getJSONObject("shop");
					handleDetail(json);
					// handleDetail and handlePros catch their own JSONException, so loaded is set
					// to 1 here even when their parsing stopped early.
					loaded[mReqIndex] = 1;
					break;
				case 1: // 请求优惠
					// The discount and about tabs read one string field and render it as HTML in
					// the shared WebView.
					String discount = jsonr.getString("discountInfo");
					handleWebview(discount);
					loaded[mReqIndex] = 1;
					break;
				case 2: // 请求推荐
					JSONObject pros = jsonr.getJSONObject("shop");
					handlePros(pros);
					loaded[mReqIndex] = 1;
					break;
				case 3: // 关于店铺
					String abount = jsonr.getString("about");
					handleWebview(abount);
					loaded[mReqIndex] = 1;
					break;
				}
			} else { // 请求失败，提示失败原因
				Common.showToast(mActivity, resultMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Common.showToast(mActivity, mActivity.getResources().getString(
					R.string.toast_system_error));
		}
	}

	/**
	 * Each product needs productId, productName, an integer productPrice stored as text (25
	 * becomes "25"), productDesc and an images array of objects with imgUrl. A missing field
	 * throws and stops the loop, leaving the products parsed so far in the list while the grid
	 * keeps its old adapter.
	 */
	private void handleDetail(JSONObject json) {// 处理商品
		try {
			if (products == null)
				products = new ArrayList<ProductInfo>();
			products.clear();
			JSONArray jsons = json.optJSONArray("products");
			// When products is absent, the list is only cleared and the grid keeps its current
			// adapter.
			if (jsons != null) {
				for (int i = 0; i < jsons.length(); i++) {
					JSONObject js = jsons.getJSONObject(i);
					ProductInfo product = new ProductInfo();
					product.setId(js.getInt("productId"));
					product.setName(js.getString("productName"));
					product.setPrice(js.getInt("productPrice") + "");
					product.setDesc(js.getString("productDesc"));
					JSONArray jsonImgs = js.getJSONArray("images");
					ArrayList<String> imgList = new ArrayList<String>();
					for (int j = 0; j < jsonImgs.length(); j++) {
						JSONObject temp = jsonImgs.getJSONObject(j);
						String imgurl = temp.getString("imgUrl");
						imgList.add(imgurl);
					}
					product.setImgUrls(imgList);
					products.add(product);
				}
				// A new adapter wraps the same list object on every successful parse.
				productAdapter = new ProductAdapter(mActivity, products);
				gvProducts.setAdapter(productAdapter);
				productAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(Tag, "e>>" + e.toString());
		}
	}

	/**
	 * Parses the same way as handleDetail, but into mPros and the recommend grid mGvPros.
	 */
	private void handlePros(JSONObject json) {// 处理推荐
		try {
			if (mPros == null)
				mPros = new ArrayList<ProductInfo>();
			mPros.clear();
			JSONArray jsons = json.optJSONArray("products");
			if (jsons != null) {
				for (int i = 0; i < jsons.length(); i++) {
					JSONObject js = jsons.getJSONObject(i);
					ProductInfo product = new ProductInfo();
					product.setId(js.getInt("productId"));
					product.setName(js.getString("productName"));
					product.setPrice(js.getInt("productPrice") + "");
					product.setDesc(js.getString("productDesc"));
					JSONArray jsonImgs = js.getJSONArray("images");
					ArrayList<String> imgList = new ArrayList<String>();
					for (int j = 0; j < jsonImgs.length(); j++) {
						JSONObject temp = jsonImgs.getJSONObject(j);
						String imgurl = temp.getString("imgUrl");
						imgList.add(imgurl);
					}
					product.setImgUrls(imgList);
					mPros.add(product);
				}
				mProAdapter = new ProductAdapter(mActivity, mPros);
				mGvPros.setAdapter(mProAdapter);
				mProAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(Tag, "e>>" + e.toString());
		}
	}

	private void handleWebview(String content) { // 处理webview返回的数据
		// With a null base URL the page loads as about:blank, so relative links and images in the
		// HTML do not resolve against the server.
		wvShop.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	@Override
	public void onClick(View v) {
		// Each branch paints the tapped button with the select colors and the other three with the
		// normal colors, shows only that tab's view, then sets mReqUrl and mReqIndex before any
		// request is made.
		switch (v.getId()) {
		case R.id.btn_product:
			btnProduct.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_select));
			btnProduct.setTextColor(mActivity.getResources()
					.getColor(R.color.white));
			btnDiscount.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			btnDiscount.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			btnService.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			btnService.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			btnAbout.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			btnAbout.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			gvProducts.setVisibility(View.VISIBLE);
			wvShop.setVisibility(View.GONE);
			mGvPros.setVisibility(View.GONE);
			mReqUrl = "http://www.server.example:80/palm/shop/detail";
			mReqIndex = 0;
			// Grid tabs skip the request once their data has loaded, so switching back shows the
			// grid as it was.
			if (loaded[mReqIndex] == 0)
				reqData();
			break;
		case R.id.btn_discount:
			btnProduct.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			btnProduct.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			btnDiscount.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_select));
			btnDiscount.setTextColor(mActivity.getResources().getColor(
					R.color.white));
			btnService.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			btnService.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			btnAbout.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			btnAbout.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			gvProducts.setVisibility(View.GONE);
			mGvPros.setVisibility(View.GONE);
			wvShop.setVisibility(View.VISIBLE);
			mReqUrl = "http://www.server.example:80/palm/shop/discount";
			mReqIndex = 1;
			// The WebView is emptied first so the previous tab's HTML does not show while waiting;
			// discount is fetched on every click whatever loaded holds.
			wvShop.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
			reqData();
			break;
		case R.id.btn_service:
			btnProduct.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			btnProduct.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			btnDiscount.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			btnDiscount.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			btnService.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_select));
			btnService.setTextColor(mActivity.getResources()
					.getColor(R.color.white));
			btnAbout.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			btnAbout.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			// The service button maps to index 2, the productRecommend endpoint and the mGvPros
			// grid.
			mGvPros.setVisibility(View.VISIBLE);
			gvProducts.setVisibility(View.GONE);
			wvShop.setVisibility(View.GONE);
			mReqUrl = "http://www.server.example:80/palm/shop/productRecommend";
			mReqIndex = 2;
			if (loaded[mReqIndex] == 0)
				reqData();
			break;
		case R.id.btn_about:
			btnProduct.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			btnProduct.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			btnDiscount.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			btnDiscount.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			btnService.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			btnService.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			btnAbout.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_select));
			btnAbout.setTextColor(mActivity.getResources().getColor(
					R.color.white));
			gvProducts.setVisibility(View.GONE);
			mGvPros.setVisibility(View.GONE);
			wvShop.setVisibility(View.VISIBLE);
			mReqUrl = "http://www.server.example:80/palm/shop/about";
			mReqIndex = 3;
			// As with discount, the WebView is blanked and about is fetched on every click.
			wvShop.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
			reqData();
			break;

		default:
			break;
		}
	}

}

/*
 * Shows nearby shops either as markers on a map or as a paged, pull-to-refresh list, and lets the
 * user switch between the two views. onCreateView sets up the map manager, widgets and map, then
 * calls reqData. reqData builds request parameters from shared state: reqCategoryId, reqShopName,
 * reqSortType, currentPage and mCurrentLa/mCurrentLo. It posts them through the base fragment,
 * whose callback onHandleHttpResult passes the reply to handleResult. handleResult fills shopList,
 * then either refreshes the list adapter or rebuilds the map overlay. Tabs, search, the dialog,
 * list paging and map drags all change that shared state and then call reqData again.
 */
package com.ixbedor.sm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.activity.ActivityShopDetail;
import com.ixbedor.sm.adapter.ShopAdapter;
import com.ixbedor.sm.entity.CategoryInfo;
import com.ixbedor.sm.entity.ShopInfo;
import com.ixbedor.sm.ui.CustomListView;
import com.ixbedor.sm.ui.ShopTypeDialog;
import com.ixbedor.sm.util.IconUtil;
import com.ixbedor.sm.util.Log;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMapFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Log tag used by every Log.d call in this fragment and its inner classes.
	 */
	public static final String Tag = "MainMapFragment";
	/**
	 * mMapView 地图控件
	 */
	private MapView mMapView;

	private RelativeLayout rlSearch, rlShopsAll, rlShopsSort,rlSearchBar;
	private EditText etSearch;
	private LinearLayout llType01, llType02, llType03, llTypeMore;
	private TextView tvType01, tvType02, tvType03, tvTypeMore, tvAllShops,tvFromTo;
	private ImageView ivAllShops,ivFromTo;

	private static final int TYPE_ALL = 0;// 地图模式
	private static final int TYPE_NEAR = 1;// 列表模式
	/**
	 * Chooses which view is visible and which endpoint reqData posts to: TYPE_ALL shows the map
	 * and the list-all endpoint, TYPE_NEAR shows the list and the paged endpoint.
	 */
	private int mShowType;

	private ShopTypeDialog shopTypeDialog;
	/**
	 * Holds categories from index 3 onward; the dialog's item index maps straight into this list,
	 * so with five categories dialog index 0 means category 3.
	 */
	private ArrayList<CategoryInfo> moreTypes;
	/**
	 * Zero is the value map mode uses; initOverLay then picks each marker icon from that shop's
	 * own category instead of one shared icon.
	 */
	private int reqCategoryId;
	private String reqShopName, reqSortType;

	private CustomListView lvShops;
	private ArrayList<ShopInfo> shopList = new ArrayList<ShopInfo>();
	private ShopAdapter shopAdapter;

	/*
	 * 自定义的覆盖物类
	 */
	private ShopOverLay mShopOverLay;

	BMapManager mBMapMan = null;

	private Button mBtnToCenter;
	/**
	 * Coordinates sent with every request; they start at the location held in Common and later
	 * follow the map centre after a drag.
	 */
	double mCurrentLa, mCurrentLo;
	/**
	 * Marker for the user's own position, always added after the shop markers, so its index equals
	 * shopList.size() and fails the bounds checks in ShopOverLay.onTap.
	 */
	private OverlayItem mCurrentItem;
	/**
	 * One-based page for list mode; map mode ignores it and always asks for page 1.
	 */
	private int currentPage = 1;
	private int page_size = 15;
	private int total_num = 0;
	/**
	 * When true, reqData restarts at page 1 and handleResult clears shopList before appending, so
	 * the reply replaces the data instead of extending it.
	 */
	private boolean refresh = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = getActivity();
		// The map manager is created and initialised before the layout holding the MapView is
		// inflated; the null check keeps one manager per fragment instance if the view is rebuilt.
		if (mBMapMan == null) {
			mBMapMan = new BMapManager(mActivity.getApplicationContext());
			mBMapMan.init(new MyGeneralListener());
		}
		rootView = (RelativeLayout) inflater.inflate(R.layout.p_fragment_mainmap, null);
		mCurrentLa = Common.latitude;
		mCurrentLo = Common.longitude;
		// Order matters: setViewState reads mMapView, so it must run after initMapView, and
		// reqData needs the request fields that initView sets.
		initView();
		initMapView();

		setViewState();
		reqData();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(mActivity); // 友盟统计
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mActivity); // 友盟统计
	}

	private void initView() {
		mShowType = TYPE_ALL;
		llType01 = (LinearLayout) rootView.findViewById(R.id.ll_type01);
		llType01.setOnClickListener(this);
		tvType01 = (TextView) rootView.findViewById(R.id.tv_type01);
		llType02 = (LinearLayout) rootView.findViewById(R.id.ll_type02);
		llType02.setOnClickListener(this);
		tvType02 = (TextView) rootView.findViewById(R.id.tv_type02);
		llType03 = (LinearLayout) rootView.findViewById(R.id.ll_type03);
		llType03.setOnClickListener(this);
		tvType03 = (TextView) rootView.findViewById(R.id.tv_type03);
		llTypeMore = (LinearLayout) rootView.findViewById(R.id.ll_typeMore);
		llTypeMore.setOnClickListener(this);
		tvTypeMore = (TextView) rootView.findViewById(R.id.tv_typeMore);
		// Tab titles are only set when at least three categories exist; otherwise the labels keep
		// their layout text.
		if(Common.categorys.size() > 2){
			tvType01.setText(Common.categorys.get(0).getTitle());
			tvType02.setText(Common.categorys.get(1).getTitle());
			tvType03.setText(Common.categorys.get(2).getTitle());
		}

		rlShopsAll = (RelativeLayout) rootView.findViewById(R.id.rl_allShops);
		rlShopsSort = (RelativeLayout) rootView.findViewById(R.id.rl_fromTo);
		rlSearch = (RelativeLayout) rootView.findViewById(R.id.rl_search);
		rlSearchBar = (RelativeLayout) rootView.findViewById(R.id.rl_search_zone);
		etSearch = (EditText) rootView.findViewById(R.id.et_search);
		tvAllShops = (TextView) rootView.findViewById(R.id.tv_allshops);
		tvFromTo = (TextView) rootView.findViewById(R.id.tv_fromto);
		ivAllShops = (ImageView) rootView.findViewById(R.id.iv_allshops);
		ivFromTo = (ImageView) rootView.findViewById(R.id.iv_fromto);
		rlShopsAll.setOnClickListener(this);
		rlShopsSort.setOnClickListener(this);
		rlSearch.setOnClickListener(this);
		moreTypes = new ArrayList<CategoryInfo>();
		for (int i = 3; i < Common.categorys.size(); i++) {
			moreTypes.add(Common.categorys.get(i));
		}
		shopTypeDialog = new ShopTypeDialog(mActivity, moreTypes);
		shopTypeDialog.setOnPopItemClickListener(new ShopTypeDialog.OnPopItemClickListener() {
			@Override
			@SuppressLint("ResourceAsColor")
			public void onItemClick(int index) {
				// A dialog pick highlights only the More tab, clears the name filter and forces a
				// reload from page 1 with the chosen category.
				Log.d(Tag, "index>>" + index);

				llType01.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvType01.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				llType02.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvType02.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				llType03.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvType03.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				llTypeMore.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_select));
				tvTypeMore.setTextColor(mActivity.getResources().getColor(R.color.white));
				
				reqCategoryId = moreTypes.get(index).getId();
				reqShopName = "";
				refresh = true;
				reqData();
			}
		});
		
		lvShops = (CustomListView) rootView.findViewById(R.id.lv_shops);
		shopAdapter = new ShopAdapter(mActivity, shopList,lvShops,true);
		lvShops.setAdapter(shopAdapter);
		lvShops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List position p shows shopList[p-1], so position 1 opens the first shop; taps
				// past the end of the data are ignored.
				if((position - 1) < shopList.size())
					toShopDetail(shopList.get(position-1));
			}
		});
		lvShops.setFreshDataListener(freshDataListener);
		// Default request state matches TYPE_ALL: no category, no name and no sort, with the
		// all-shops button styled as selected.
		reqCategoryId = 0;
		reqShopName = "";
		reqSortType = "";
		rlShopsAll.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_select));
		rlShopsSort.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
		tvAllShops.setTextColor(mActivity.getResources().getColor(R.color.white));
		tvFromTo.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
		ivAllShops.setBackgroundResource(R.drawable.img_shop_icon_01);
		ivFromTo.setBackgroundResource(R.drawable.img_shop_icon_02);
		mBtnToCenter = (Button) rootView.findViewById(R.id.btn_toCenter);
		mBtnToCenter.setOnClickListener(this);
	}
	
	/**
	 * Pull-to-refresh restarts at page 1 and clears old rows; the more-click advances the page
	 * without setting refresh, so new rows are appended.
	 */
	private CustomListView.IFreshDataListener freshDataListener = new CustomListView.IFreshDataListener() {
		@Override
		public void onRefresh(View v) {
			refresh = true;
			currentPage = 1;
			reqData();
		}

		@Override
		public void OnMoreClick(View v) {
			currentPage = currentPage + 1;
			reqData();
		}
	};

	/**
	 * Map mode also resets the category to 0 and un-highlights all four tabs; list mode leaves the
	 * chosen category and tab highlight as they are.
	 */
	private void setViewState() {
		if (mShowType == TYPE_ALL) {
			rlSearchBar.setVisibility(View.GONE);
			lvShops.setVisibility(View.GONE);
			mMapView.setVisibility(View.VISIBLE);
			reqCategoryId = 0;
			llType01.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
			tvType01.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
			llType02.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
			tvType02.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
			llType03.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
			tvType03.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
			llTypeMore.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
			tvTypeMore.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
		} else {
			rlSearchBar.setVisibility(View.VISIBLE);
			lvShops.setVisibility(View.VISIBLE);
			mMapView.setVisibility(View.GONE);
		}
	}
	
	private void toShopDetail(ShopInfo shopInfo) {
		if(shopInfo != null){
			Intent intent = new Intent(getActivity(), ActivityShopDetail.class);
			intent.putExtra("shopName", shopInfo.getName());
			intent.putExtra("shopId", shopInfo.getId());
			// The phone extra prefers the mobile number and falls back to the landline only when
			// the mobile is an empty string.
			if(!shopInfo.getMobile().equals("")){
				intent.putExtra("phone", shopInfo.getMobile());
			}else{
				intent.putExtra("phone", shopInfo.getTelPhone());
			}
			getActivity().startActivity(intent);
		}
	}

	/**
	 * The reply arrives later through onHandleHttpResult with the POST_ShopList flag; mList is the
	 * parameter list the inherited post sends, and longitude goes before latitude in the call.
	 */
	private void reqData(){
		if (refresh)
			currentPage = 1;
		if (mShowType == TYPE_NEAR) {
			mList = ProtocolUtil.getShopListPair(reqCategoryId + "", reqShopName, reqSortType, currentPage+"", mCurrentLo+"", mCurrentLa+"",Common.mShopType);
			post("http://shops.example:80/palm/shop/list", ProtocolUtil.POST_ShopList);
		} else {
			mList = ProtocolUtil.getShopListPair(reqCategoryId + "", reqShopName, reqSortType, "1", mCurrentLo+"", mCurrentLa+"",Common.mShopType);
			post("http://shops.example:80/palm/shop/listAll", ProtocolUtil.POST_ShopList);
		}
	}
	
	@Override
	protected void onHandleHttpResult(String content, int flag) throws JSONException {
		// Only shop-list replies are handled; any other flag is ignored.
		switch(flag){
			case ProtocolUtil.POST_ShopList:
				handleResult(content);
				break;
		}
	}

	private void handleResult(String content) throws JSONException {
		JSONObject jsonr = new JSONObject(content);
		// Clearing only on refresh is what makes "more" pages append to the rows already shown.
		if(refresh)
			shopList.clear();
		JSONArray jsons = jsonr.getJSONArray("shops");
		for(int i = 0;i < jsons.length();i ++){
			JSONObject jsonShop = jsons.getJSONObject(i);
			ShopInfo shopInfo = new ShopInfo();
			// getInt and getString throw JSONException when a key is missing, which aborts the
			// whole parse; the opt calls instead give NaN for missing coordinates and 0 for a
			// missing category.
			shopInfo.setId(jsonShop.getInt("shopId"));
			shopInfo.setName(jsonShop.getString("shopName"));
			shopInfo.setMobile(jsonShop.getString("cellphone"));
			shopInfo.setTelPhone(jsonShop.getString("telephone"));
			shopInfo.setAddress(jsonShop.getString("address"));
			// The server distance is scaled by 0.001 before storing, e.g. 1250 becomes 1.25.
			double distance = jsonShop.getDouble("distance") * 0.001;
			shopInfo.setDistance(distance);
			shopInfo.setVip(jsonShop.getInt("vip"));
			shopInfo.setImgUrl(jsonShop.getString("imgUrl"));
			shopInfo.setLatitude(jsonShop.optDouble("latitude"));
			shopInfo.setLongitude(jsonShop.optDouble("longitude"));
			shopInfo.setCategoryId(jsonShop.optInt("categoryId"));
			shopList.add(shopInfo);
		}
		// In list mode the page count, current page and page size go to the list so it can decide
		// on the footer state; refresh is cleared only on this path.
		if(mShowType == TYPE_NEAR){
			total_num = jsonr.optInt("totalPages");
			shopAdapter.notifyDataSetChanged();
			lvShops.onRefreshComplete(currentPage, total_num, page_size);
			refresh = false;
		}else if(mShowType == TYPE_ALL){
			// In map mode every reply rebuilds all markers from shopList.
			initOverLay();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_search:
				// An empty search box only shows a toast; otherwise the search sorts with "1" and
				// reloads from page 1.
				if (etSearch.getText().toString().equals("")) {
					Common.showToast(mActivity, "请输入搜索内容");
				} else {
					reqShopName = etSearch.getText().toString();
					reqSortType = "1";
					refresh = true;
					reqData();
				}
				break;
			case R.id.rl_allShops:
				// setViewState resets the category to 0 before reqData reads it. initOverLay here
				// draws from the current shopList at once, and the reply then redraws the markers
				// again.
				mShowType = TYPE_ALL;
				rlShopsAll.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_select));
				rlShopsSort.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
				tvAllShops.setTextColor(mActivity.getResources().getColor(R.color.white));
				tvFromTo.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
				ivAllShops.setBackgroundResource(R.drawable.img_shop_icon_01);
				ivFromTo.setBackgroundResource(R.drawable.img_shop_icon_02);
				reqSortType = "";
				reqShopName = "";
				setViewState();
				refresh = true;
				reqData();
				initOverLay();
				mBtnToCenter.setVisibility(View.VISIBLE);
				break;
			case R.id.rl_fromTo:
				// Requests in list mode carry a category; when none is set, the first category is
				// chosen and its tab is highlighted.
				mShowType = TYPE_NEAR;
				rlShopsAll.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_normal));
				rlShopsSort.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_btn_shop_select));
				tvAllShops.setTextColor(mActivity.getResources().getColor(R.color.txt_btn_shop_normal));
				tvFromTo.setTextColor(mActivity.getResources().getColor(R.color.white));
				ivAllShops.setBackgroundResource(R.drawable.img_shop_icon_01_normal);
				ivFromTo.setBackgroundResource(R.drawable.img_shop_icon_02_select);
				reqSortType = "1";
				reqShopName = "";
				if(reqCategoryId == 0){
					reqCategoryId = Common.categorys.get(0).getId();
					llType01.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_select));
				tvType01.setTextColor(mActivity.getResources().getColor(R.color.white));
				}
				setViewState();
				refresh = true;
				reqData();
				mBtnToCenter.setVisibility(View.GONE);
				break;
			// Each fixed tab highlights itself, takes the category at the same index in
			// Common.categorys, clears the name filter and reloads from page 1.
			case R.id.ll_type01:
				llType01.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_select));
				tvType01.setTextColor(mActivity.getResources().getColor(R.color.white));
				llType02.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvType02.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				llType03.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvType03.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				llTypeMore.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvTypeMore.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				Common.initCategory();
				if(Common.categorys.get(0) != null){
					reqCategoryId = Common.categorys.get(0).getId();
				}
				reqShopName = "";
				refresh = true;
				reqData();
				break;
			case R.id.ll_type02:
				llType01.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvType01.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				llType02.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_select));
				tvType02.setTextColor(mActivity.getResources().getColor(R.color.white));
				llType03.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvType03.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				llTypeMore.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvTypeMore.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				Common.initCategory();
				if(Common.categorys.get(1) != null){
					reqCategoryId = Common.categorys.get(1).getId();
				}
				reqShopName = "";
				refresh = true;
				reqData();
				break;
			case R.id.ll_type03:
				llType01.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvType01.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				llType02.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvType02.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				llType03.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_select));
				tvType03.setTextColor(mActivity.getResources().getColor(R.color.white));
				llTypeMore.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvTypeMore.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				Common.initCategory();
				if(Common.categorys.get(2) != null){
					reqCategoryId = Common.categorys.get(2).getId();
				}
				reqShopName = "";
				refresh = true;
				reqData();
				break;
			// The More tab only highlights itself and opens the dialog; the request is sent when a
			// dialog item is picked.
			case R.id.ll_typeMore:
				llType01.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvType01.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				llType02.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvType02.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				llType03.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_normal));
				tvType03.setTextColor(mActivity.getResources().getColor(R.color.bg_tv_shop_normal));
				llTypeMore.setBackgroundColor(mActivity.getResources().getColor(R.color.bg_ll_shop_select));
				tvTypeMore.setTextColor(mActivity.getResources().getColor(R.color.white));
				shopTypeDialog.show(v);
				break;
			case R.id.btn_toCenter:
				toOrigin();
				break;
		}
	}

	/**
	 * Recentres on the stored location without changing mCurrentLa/mCurrentLo; GeoPoint takes
	 * microdegrees, so 31.2304 becomes 31230400.
	 */
	private void toOrigin(){
		MapController mMapController = mMapView.getController();
		GeoPoint point = new GeoPoint((int) (Common.latitude * 1000000), (int) (Common.longitude * 1000000));
		mMapController.setCenter(point);
		mMapView.refresh();
	}
	/**
	 * Centres on the stored location at zoom level 18 with built-in zoom controls and tap handling
	 * enabled.
	 */
	private void initMapView() {
		mMapView = (MapView) rootView.findViewById(R.id.mapview_shop);
		mMapView.setBuiltInZoomControls(true);
		MapController mMapController = mMapView.getController();
		GeoPoint point = new GeoPoint((int) (Common.latitude * 1000000), (int) (Common.longitude * 1000000));
		mMapController.enableClick(true);
		mMapController.setCenter(point);
		mMapController.setZoom(18);
		mMapView.refresh();
	}

	/*********************** 地图OverLay 服务商列表 ***********************************/
	private void initOverLay() {
		// Old markers are removed first so a rebuild never stacks new markers on the previous set.
		if (mShopOverLay != null) {
			mShopOverLay.removeAll();
			mMapView.refresh();
		}
		if(shopList != null){
			// The shared default marker comes from reqCategoryId; when that is 0, each item below
			// gets its own icon from its shop's category.
			Drawable mark = getResources().getDrawable(IconUtil.getShopType(reqCategoryId));
			mShopOverLay = new ShopOverLay(mark, mMapView);
			GeoPoint point;
			for (int i = 0; i < shopList.size(); i++) {
				double mlat = shopList.get(i).getLatitude();
				double mlon = shopList.get(i).getLongitude();
				point = new GeoPoint((int) (mlat * 1E6), (int) (mlon * 1E6));

				// Items are added in shopList order, so the index passed to ShopOverLay.onTap is
				// the shop's position in shopList.
				OverlayItem item = new OverlayItem(point, i + "", i + "");
				// 覆盖物项
				if(reqCategoryId == 0){
					mark = getResources().getDrawable(IconUtil.getShopType(shopList.get(i).getCategoryId()));
				}
				item.setMarker(mark);
				mShopOverLay.addItem(item);
			}
			// 生成覆盖物项 当前位置
			point = new GeoPoint((int) (Common.latitude * 1E6), (int) (Common.longitude * 1E6));
			// The own-location marker is appended after the shops and gets explicit bounds from
			// the drawable's intrinsic size.
			mCurrentItem = new OverlayItem(point, "", null);
			Drawable marker = getResources().getDrawable(R.drawable.icon_loc);
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
			mCurrentItem.setMarker(marker);
			mShopOverLay.addItem(mCurrentItem);
			// 清空覆盖物
			mMapView.getOverlays().clear();
			mMapView.getOverlays().add(mShopOverLay);
			mMapView.refresh();
			
			// The listener is registered again on each rebuild. A finished drag that changes the
			// centre updates the request coordinates and reloads, and in map mode that reply
			// rebuilds this overlay.
			mMapView.regMapViewListener(mBMapMan, new MKMapViewListener() {
				@Override
				public void onMapMoveFinish() {
					Log.d(Tag,"onMapMoveFinish");
					GeoPoint point = mMapView.getMapCenter();
					// Converts microdegrees back to degrees, e.g. 31230400 becomes 31.2304;
					// reqData is only called when either value differs from the last request.
					double la = ((double) point.getLatitudeE6()) / 1E6;
					double lo = ((double) point.getLongitudeE6()) / 1E6;
					if ( la != mCurrentLa || lo != mCurrentLo ) {
						mCurrentLa = la;
						mCurrentLo = lo;
						refresh = true;
						reqData();
						Log.d(Tag,"onTap reqData");
					}
					Log.d(Tag,"la:"+la);
					Log.d(Tag,"lo:"+lo);
				}
				
				@Override
				public void onMapLoadFinish() {
				}

				@Override
				public void onMapAnimationFinish() {
				}

				@Override
				public void onGetCurrentMap(Bitmap arg0) {
				}

				@Override
				public void onClickMapPoi(MapPoi arg0) {
				}
			});
		}
	}

	/**
	 * Teardown runs overlay, then map view, then manager; any exception thrown during these steps
	 * is ignored.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (mShopOverLay != null) {
				mShopOverLay.removeAll();
			}
			if (mMapView != null) {
				mMapView.refresh();
				mMapView.destroy();
			}
			if (mBMapMan != null) {
				mBMapMan.destroy();
				mBMapMan = null;
			}
		} catch (Exception ex) {
		}
	}

	// 服务商列表标记类
	public class ShopOverLay extends ItemizedOverlay<OverlayItem> {
		/**
		 * A new bubble is created on each marker tap and kept here so a tap on the map background
		 * can hide it.
		 */
		private PopupOverlay pop;// 弹出泡泡图层，用于点击底图是隐藏气泡

		public ShopOverLay(Drawable mark, MapView mapView) {
			super(mark, mapView);
		}

		@Override
		protected boolean onTap(final int index) {
			pop = new PopupOverlay(mMapView, new PopupClickListener() {
				@Override
				public void onClickedPopup(int i) {
					Log.d(Tag, "onClickedPopup i->" + i);
					if (index < shopList.size())
						toShopDetail(shopList.get(index));
				}
			});
			Log.d(Tag, "shopList.size()->" + shopList.size());
			if (index < shopList.size()) {
				Button btnShop = new Button(mActivity);
				btnShop.setBackgroundResource(R.drawable.popup);
				btnShop.setText(shopList.get(index).getName() + " \n " + shopList.get(index).getAddress());
				btnShop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (index < shopList.size())
							toShopDetail(shopList.get(index));
					}
				});
				GeoPoint ptShop = new GeoPoint((int) (shopList.get(index).getLatitude() * 1E6), (int) (shopList
						.get(index).getLongitude() * 1E6));
				pop.showPopup(btnShop, ptShop, 32);
			}
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mapView) {
			// A background tap hides the last bubble, if there is one, and returns false.
			super.onTap(pt, mapView);
			if (pop != null) {
				pop.hidePop();
			}
			return false;
		}
	}

	/**
	 * Network state code 2 or 3 each shows its own long toast; any other code is ignored.
	 */
	class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			if (iError == 2) {
				Toast.makeText(mActivity,"您的网络出错啦！", Toast.LENGTH_LONG).show();
			} else if (iError == 3) {
				Toast.makeText(mActivity.getApplicationContext(),"输入正确的检索条件！", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			// Any non-zero permission state closes the host activity.
			if (iError != 0) {
				mActivity.finish();
			}
		}
	}

}

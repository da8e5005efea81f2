/*
 * Shows a paged list of the shops that carry one product, whose id and name come from the fragment
 * arguments, and opens a product detail screen for the shop tapped. onCreateView wires the views
 * and sends the first request. reqData posts the product id, the page number and the shared
 * location and shop type, and the response comes back by request code to handleResult, which turns
 * the shops array into ShopInfo rows in mShopList. Pull-to-refresh and the all-shops tab go back
 * to page one and mark the next response to replace the list, while the more action appends the
 * next page. The distance tab sorts only the rows already loaded, with no new request.
 */
package com.ixbedor.sm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.activity.ActivityProductDetail;
import com.ixbedor.sm.adapter.ShopFromProsAdapter;
import com.ixbedor.sm.entity.ShopInfo;
import com.ixbedor.sm.ui.CustomListView;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloorShopsFromProsFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String Tag = "FloorShopsFromProsFragment";

	private View mBack;
	private TextView mTvTitle;

	private TextView tvAllShops;
	private TextView tvFromTo;

	private ImageView ivAllShops;
	private ImageView ivFromTo;
	private RelativeLayout rlShopsAll;
	private RelativeLayout rlShopsSort;

	private CustomListView mLvShops;

	private int mProId;
	private String mProName;

	private boolean mSort;
	private ArrayList<ShopInfo> mShopList;
	private ShopFromProsAdapter mAdapter;

	/**
	 * Sent with every request; onRefresh sets it back to 1 and OnMoreClick raises it by one before
	 * requesting.
	 */
	private int currentPage = 1;
	private int page_size = 15;
	/**
	 * Holds the server's totalPages, a page count rather than a row count, and is passed to the
	 * list view with the page and page size after each response.
	 */
	private int total_num = 0;
	/**
	 * Set by onRefresh so that the next response replaces mShopList instead of appending to it,
	 * and cleared once that response is handled.
	 */
	private boolean refresh = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		rootView = (RelativeLayout) inflater.inflate(R.layout.p_floor_shopsfrompro, null);
		init();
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

	private void init() {
		mTvTitle = (TextView) rootView.findViewById(R.id.tv_title);
		// The fragment must be created with arguments holding "name" and "id", as
		// changeToFloorShopsFromProsFragment in FloorStoreFragment builds them.
		mProName = getArguments().getString("name");
		mTvTitle.setText(mProName);
		mProId = getArguments().getInt("id");
		mBack = rootView.findViewById(R.id.rl_back);
		mBack.setOnClickListener(this);

		mShopList = new ArrayList<ShopInfo>();
		// The adapter is given this same list instance, so mShopList has to be changed in place
		// and followed by notifyDataSetChanged, never reassigned.
		mAdapter = new ShopFromProsAdapter(mActivity, mShopList);
		mLvShops = (CustomListView) rootView.findViewById(R.id.lv_shops);
		mLvShops.setAdapter(mAdapter);
		mLvShops.setOnItemClickListener(this);
		mLvShops.setFreshDataListener(freshDataListener);

		tvAllShops = (TextView) rootView.findViewById(R.id.tv_allshops);
		tvFromTo = (TextView) rootView.findViewById(R.id.tv_fromto);

		ivAllShops = (ImageView) rootView.findViewById(R.id.iv_allshops);
		ivFromTo = (ImageView) rootView.findViewById(R.id.iv_fromto);

		rlShopsAll = (RelativeLayout) rootView.findViewById(R.id.rl_allShops);
		rlShopsSort = (RelativeLayout) rootView.findViewById(R.id.rl_fromTo);
		rlShopsAll.setOnClickListener(this);
		rlShopsSort.setOnClickListener(this);
		mSort = true;
	}

	private void reqData() {
		// mList is set right before post because it carries the parameters of the request being
		// sent.
		mList = ProtocolUtil.getShopsPair(mProId + "", currentPage + "",
				Common.longitude + "", Common.latitude + "", Common.mShopType);
		post("http://www.mall-server.example:80/palm/product/shoplist", ProtocolUtil.POST_Shops);
	}

	@Override
	protected void onHandleHttpResult(String content, int requestCode)
			throws JSONException {
		if (requestCode == ProtocolUtil.POST_Shops) {
			handleResult(content);
		}
	}

	private void handleResult(String content) throws JSONException {
		// The list is cleared before parsing, so a response that fails to parse still leaves it
		// empty and leaves refresh set.
		if (refresh) {
			mShopList.clear();
		}
		JSONObject jsons = new JSONObject(content);
		JSONArray jArray = jsons.getJSONArray("shops");
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject json = jArray.getJSONObject(i);
			ShopInfo shopInfo = new ShopInfo();
			shopInfo.setId(json.getInt("shopId"));
			shopInfo.setName(json.getString("shopName"));
			shopInfo.setMobile(json.getString("cellphone"));
			shopInfo.setImgUrl(json.getString("imgUrl"));
			// The raw value is scaled by 0.001, so 2500 becomes 2.5; a missing distance gives NaN,
			// which ShopCaparator treats as equal to every other distance.
			double mDistance = json.optDouble("distance");
			mDistance = mDistance * 0.001;
			shopInfo.setDistance(mDistance);
			mShopList.add(shopInfo);
		}
		mAdapter.notifyDataSetChanged();
		total_num = jsons.optInt("totalPages");
		Log.d(Tag, "total_num->" + total_num);
		// total_num holds totalPages here, not a row count.
		mLvShops.onRefreshComplete(currentPage, total_num, page_size);
		refresh = false;

		Log.d(Tag, "shoplist size>>" + mShopList.size());
	}

	/**
	 * Sorts the loaded rows in place, nearest first; Collections.sort is stable, so shops at equal
	 * distances keep their server order, and rows that a later more request appends are not
	 * re-sorted.
	 */
	private void sortShops() {
		ShopCaparator com = new ShopCaparator();
		if (mShopList != null) {
			Collections.sort(mShopList, com);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Orders by distance ascending with -1, 1 or 0; it casts both arguments, so it only works on
	 * ShopInfo items.
	 */
	private class ShopCaparator implements Comparator<Object> {

		@Override
		public int compare(Object o1, Object o2) {
			ShopInfo shop1 = (ShopInfo) o1;
			ShopInfo shop2 = (ShopInfo) o2;
			if (shop1.getDistance() < shop2.getDistance()) {
				return -1;
			} else if (shop1.getDistance() > shop2.getDistance()) {
				return 1;
			} else {
				return 0;
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			mActivity.onBackPressed();
			break;
		case R.id.rl_allShops:
			rlShopsAll.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_select));
			rlShopsSort.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));

			tvAllShops.setTextColor(mActivity.getResources().getColor(
					R.color.white));
			tvFromTo.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));

			ivAllShops.setBackgroundResource(R.drawable.img_shop_icon_01);
			ivFromTo.setBackgroundResource(R.drawable.img_shop_icon_02);
			// Reuses the refresh path, so choosing this tab reloads page one and replaces any
			// distance order with the server's order.
			freshDataListener.onRefresh(v);
			break;
		case R.id.rl_fromTo:
			rlShopsAll.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			rlShopsSort.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_select));

			tvAllShops.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			tvFromTo.setTextColor(mActivity.getResources().getColor(
					R.color.white));

			ivAllShops.setBackgroundResource(R.drawable.img_shop_icon_01_normal);
			ivFromTo.setBackgroundResource(R.drawable.img_shop_icon_02_select);

			sortShops();
			break;

		default:
			break;
		}

	}

	private CustomListView.IFreshDataListener freshDataListener = new CustomListView.IFreshDataListener() {

		@Override
		public void onRefresh(View v) {
			refresh = true;
			currentPage = 1;
			reqData();
		}

		@Override
		public void OnMoreClick(View v) {
			// The page is raised before the request and refresh stays false, so the response is
			// appended after the rows already shown.
			currentPage++;
			Log.d(Tag, "OnMoreClick " + currentPage);
			reqData();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// list positions start at 1 because of the refresh header
		if (position > 0 && position <= mShopList.size()) {
			ShopInfo info = mShopList.get(position - 1);
			Intent intent = new Intent(getActivity(),
					ActivityProductDetail.class);
			intent.putExtra("proId", mProId);
			intent.putExtra("proName", mProName);
			intent.putExtra("shopId", info.getId());
			intent.putExtra("shopName", info.getName());
			getActivity().startActivity(intent);
		}
	}
}

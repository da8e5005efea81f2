/*
 * Shows a server-supplied list of shops, filtered by category, an optional name search and a sort
 * type, with a tab for each of the first three categories in Common.categorys and a dialog for the
 * rest. onCreateView reads the type argument, builds the views, selects the first category and
 * calls reqData, which copies the three req fields and posts them from a worker thread. The reply
 * comes back as a Message to handler, and handleResult rebuilds shopList and a new adapter from
 * it. Each click handler changes the req fields, recolours the selected tab or button, and calls
 * reqData again; reqCount tags every request so that only the newest reply is shown. Tapping a
 * shop passes its name and id to the host activity to open a detail fragment.
 */
package com.ixbedor.sm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.adapter.ShopAdapter;
import com.ixbedor.sm.entity.CategoryInfo;
import com.ixbedor.sm.entity.ShopInfo;
import com.ixbedor.sm.ui.ShopTypeDialog;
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
 * 
 * 店铺Fragment
 * 
 * 
 */
public class AllShopFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Log tag for this fragment.
	 */
	public static final String Tag = "AllShopFragment";

	/**
	 * 商家类型
	 */
	private int mType;

	private LinearLayout llType01;

	private LinearLayout llType02;

	private LinearLayout llType03;

	private LinearLayout llTypeMore;

	private TextView tvType01;

	private TextView tvType02;

	private TextView tvType03;

	private TextView tvTypeMore;

	private RelativeLayout rlShopsAll;

	private RelativeLayout rlShopsSort;

	private TextView tvAllShops;

	private TextView tvFromTo;

	private ImageView ivAllShops;

	private ImageView ivFromTo;

	private EditText etSearch;

	private RelativeLayout rlSearch;

	/**
	 * 前三个之外的分类（Common.categorys中第4个起）
	 */
	private ArrayList<CategoryInfo> moreTypes;

	/**
	 * 适配器：商家列表
	 */
	private ShopAdapter shopAdapter;

	/**
	 * 更多分类弹窗
	 */
	private ShopTypeDialog shopTypeDialog;

	/**
	 * 商家列表对象
	 */
	private ArrayList<ShopInfo> shopList;

	/**
	 * 列表对象
	 */
	private ListView lvShops;

	/**
	 * 请求参数：分类编号
	 */
	private String reqCategoryId;

	/**
	 * 请求参数：商家名称
	 */
	private String reqShopName;

	/**
	 * 请求参数：排序类型
	 */
	private String reqSortType;

	/**
	 * 请求序号：只显示最后一次请求的结果
	 */
	private int reqCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Runs before reqData because mType is sent with every request and appended to the detail
		// fragment's tag.
		getType();

		// mActivity is set before initView because initView reads colours from it and builds the
		// dialog with it.
		mActivity = getActivity();

		rootView = (RelativeLayout) inflater.inflate(
				R.layout.p_fragment_allshop, null);

		initView();

		// initView must run first: it gives reqCategoryId a non-null value, which the worker
		// thread compares with an empty string.
		reqData();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session calls are paired with the one in onPause.
		MobclickAgent.onResume(mActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mActivity);
	}

	/**
	 * 获取传递过来的参数
	 */
	private void getType() {

		// Without arguments mType is 0; a bundle lacking "type" also gives 0, the Bundle.getInt
		// default.
		Bundle bundle = getArguments();
		if (bundle == null) {
			mType = 0;
		} else {
			mType = bundle.getInt("type");
		}
	}

	private void initView() {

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

		// The category list is loaded before any index into it is read.
		Common.initCategory();
		// Tab titles are set only when at least three categories exist; otherwise the layout's own
		// text stays.
		if (Common.categorys.size() > 2) {
			tvType01.setText(Common.categorys.get(0).getTitle());
			tvType02.setText(Common.categorys.get(1).getTitle());
			tvType03.setText(Common.categorys.get(2).getTitle());
		}

		rlShopsAll = (RelativeLayout) rootView.findViewById(R.id.rl_allShops);
		rlShopsSort = (RelativeLayout) rootView.findViewById(R.id.rl_fromTo);
		rlSearch = (RelativeLayout) rootView.findViewById(R.id.rl_search);
		etSearch = (EditText) rootView.findViewById(R.id.et_search);
		tvAllShops = (TextView) rootView.findViewById(R.id.tv_allshops);
		tvFromTo = (TextView) rootView.findViewById(R.id.tv_fromto);
		ivAllShops = (ImageView) rootView.findViewById(R.id.iv_allshops);
		ivFromTo = (ImageView) rootView.findViewById(R.id.iv_fromto);
		rlShopsAll.setOnClickListener(this);
		rlShopsSort.setOnClickListener(this);
		rlSearch.setOnClickListener(this);

		// Categories from index 3 onward go to the dialog, so dialog index 0 is Common.categorys
		// index 3.
		moreTypes = new ArrayList<CategoryInfo>();

		for (int i = 3; i < Common.categorys.size(); i++) {
			moreTypes.add(Common.categorys.get(i));
		}

		// The dialog holds the moreTypes list, and the item index it reports is an index into that
		// list.
		shopTypeDialog = new ShopTypeDialog(mActivity, moreTypes);

		shopTypeDialog
				.setOnPopItemClickListener(new ShopTypeDialog.OnPopItemClickListener() {

					@SuppressLint("ResourceAsColor")
					@Override
					public void onItemClick(int index) {

						Log.d(Tag, "index>>" + index);

						// 恢复原状
						llType01.setBackgroundColor(mActivity.getResources()
								.getColor(R.color.bg_ll_shop_normal));
						tvType01.setTextColor(mActivity.getResources()
								.getColor(R.color.bg_tv_shop_normal));
						llType02.setBackgroundColor(mActivity.getResources()
								.getColor(R.color.bg_ll_shop_normal));
						tvType02.setTextColor(mActivity.getResources()
								.getColor(R.color.bg_tv_shop_normal));
						llType03.setBackgroundColor(mActivity.getResources()
								.getColor(R.color.bg_ll_shop_normal));
						tvType03.setTextColor(mActivity.getResources()
								.getColor(R.color.bg_tv_shop_normal));
						llTypeMore.setBackgroundColor(mActivity.getResources()
								.getColor(R.color.bg_ll_shop_select));
						tvTypeMore.setTextColor(mActivity.getResources()
								.getColor(R.color.white));

						// Picking a dialog item drops any search name but keeps the current sort
						// type.
						reqCategoryId = moreTypes.get(index).getId() + "";
						reqShopName = "";
						reqData();
					}
				});

		lvShops = (ListView) rootView.findViewById(R.id.lv_shops);
		lvShops.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position is looked up in shopList, which the latest accepted reply filled.
				changeToFloorShopDetailFragment(shopList.get(position)
						.getName(), shopList.get(position).getId());
			}
		});

		// With no categories reqCategoryId is empty, and reqData then sends nothing and the list
		// stays empty.
		if (Common.categorys.size() > 0) {
			reqCategoryId = Common.categorys.get(0).getId() + "";
		} else {
			reqCategoryId = "";
		}
		reqShopName = "";
		reqSortType = "";

		// Initial state matches a tap on the all-shops button and on the first tab, with no name
		// and an empty sort type.
		rlShopsAll.setBackgroundColor(mActivity.getResources().getColor(
				R.color.bg_btn_shop_select));
		rlShopsSort.setBackgroundColor(mActivity.getResources().getColor(
				R.color.bg_btn_shop_normal));
		tvAllShops
				.setTextColor(mActivity.getResources().getColor(R.color.white));
		tvFromTo.setTextColor(mActivity.getResources().getColor(
				R.color.txt_btn_shop_normal));
		ivAllShops.setBackgroundResource(R.drawable.img_shop_icon_01);
		ivFromTo.setBackgroundResource(R.drawable.img_shop_icon_02);

		llType01.setBackgroundColor(mActivity.getResources().getColor(
				R.color.bg_ll_shop_select));
		tvType01.setTextColor(mActivity.getResources().getColor(R.color.white));
		llType02.setBackgroundColor(mActivity.getResources().getColor(
				R.color.bg_ll_shop_normal));
		tvType02.setTextColor(mActivity.getResources().getColor(
				R.color.bg_tv_shop_normal));
		llType03.setBackgroundColor(mActivity.getResources().getColor(
				R.color.bg_ll_shop_normal));
		tvType03.setTextColor(mActivity.getResources().getColor(
				R.color.bg_tv_shop_normal));
		llTypeMore.setBackgroundColor(mActivity.getResources().getColor(
				R.color.bg_ll_shop_normal));
		tvTypeMore.setTextColor(mActivity.getResources().getColor(
				R.color.bg_tv_shop_normal));
	}

	public void changeToFloorShopDetailFragment(String name, int id) {
		// The host activity must implement OnChangeFloorInterface, or this cast throws
		// ClassCastException.
		OnChangeFloorInterface cfi = (OnChangeFloorInterface) mActivity;
		FloorShopDetailFragment fragment = new FloorShopDetailFragment();

		Bundle args = new Bundle();
		args.putString("name", name);
		args.putInt("id", id);
		fragment.setArguments(args);

		// The new tag ends with mType, so with mType 2 it is FloorShopDetailFragment2.
		cfi.replaceCurrentTab(fragment, getTag(),
				"FloorShopDetailFragment" + mType);
	}

	private void reqData() {
		// The fields are copied into final locals because clicks on the main thread can change
		// them while the worker thread still runs.
		final String categoryId = reqCategoryId, shopName = reqShopName, sortType = reqSortType;
		// reqCount is raised on the main thread, where handler also reads it. If a tap on tab 1
		// sends request 1 and a tap on tab 2 sends request 2, a late reply to request 1 carries
		// arg1 1, which no longer equals reqCount 2, so it is dropped.
		final int req = ++reqCount;
		new Thread(new Runnable() {

			@Override
			public void run() {

				// An empty category id ends the thread without sending a message, so the list and
				// reqCount checks are untouched.
				if (!categoryId.equals("")) {

					List<NameValuePair> list = ProtocolUtil.getShopListPair(
							categoryId, shopName, sortType, "1",
							Common.longitude + "", Common.latitude + "",
							mType + "");

					Log.d(Tag, "list>>" + list.toString());

					String result = HttpTools.post("http://www.shop-service.example:80/palm/shop/list", list);

					Log.d(Tag, "result>>" + result);

					Message msg = new Message();
					// The request number travels with the reply so handleMessage can compare it
					// with reqCount.
					msg.arg1 = req;

					// A null or empty reply is treated as failure, code 0.
					if (result == null || result.equals("")) {
						msg.what = 0;
					} else {
						msg.what = 1;
						msg.obj = result.toString();
					}

					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * A Handler built with no Looper is tied to the thread that creates the fragment, so
	 * handleMessage runs there and may touch views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				// Unlike case 1, this case does not compare arg1 with reqCount.
				Common.showToast(
						mActivity,
						mActivity.getResources().getString(
								R.string.toast_system_error));

				break;
			case 1:
				// Only the reply to the newest request updates the list.
				if (msg.arg1 == reqCount)
					handleResult(msg.obj.toString());

				break;
			}
		}
	};

	/**
	 * 处理请求结果
	 * 
	 * @param content
	 */
	private void handleResult(String content) {

		try {
			JSONObject jsonr = new JSONObject(content);
			// Both keys are read before the code is checked, so a reply without resultMsg goes to
			// the catch block even when its code is 10000.
			int code = jsonr.getInt("resultCode");
			String resultMsg = jsonr.getString("resultMsg");

			// 10000 is the code that fills the list; any other code shows the server's resultMsg
			// and keeps the current list.
			if (code == 10000) {

				if (shopList == null) {
					shopList = new ArrayList<ShopInfo>();
				}

				// The old entries are removed before parsing, so a reply with an empty shops array
				// leaves an empty list.
				shopList.clear();

				JSONArray jsons = jsonr.getJSONArray("shops");
				for (int i = 0; i < jsons.length(); i++) {
					JSONObject jsonShop = jsons.getJSONObject(i);

					ShopInfo shopInfo = new ShopInfo();

					shopInfo.setId(jsonShop.getInt("shopId"));
					shopInfo.setName(jsonShop.getString("shopName"));
					shopInfo.setMobile(jsonShop.getString("cellphone"));
					shopInfo.setTelPhone(jsonShop.getString("telephone"));
					shopInfo.setAddress(jsonShop.getString("address"));

					// The distance is scaled by 0.001 before display, so 2350 from the server
					// becomes 2.35.
					double distance = jsonShop.getDouble("distance") * 0.001;
					shopInfo.setDistance(distance);
					shopInfo.setVip(jsonShop.getInt("vip"));
					shopInfo.setImgUrl(jsonShop.getString("imgUrl"));

					shopList.add(shopInfo);
				}

				// A new adapter is built for every accepted reply.
				shopAdapter = new ShopAdapter(mActivity, shopList, lvShops, true);
				lvShops.setAdapter(shopAdapter);
				shopAdapter.notifyDataSetChanged();
			} else {
				// Any code other than 10000 shows the server message.
				Common.showToast(mActivity, resultMsg);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A missing or mistyped key anywhere in a shop stops parsing; shopList may by then
			// hold only part of the reply, and the old adapter, if any, is told to redraw.
			if (shopAdapter != null)
				shopAdapter.notifyDataSetChanged();
			Common.showToast(mActivity, mActivity.getResources().getString(
					R.string.toast_system_error));
		}
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {

		case R.id.rl_search:
			// Empty search text shows a prompt and sends nothing.
			if (etSearch.getText().toString().equals("")) {
				Common.showToast(mActivity, "请输入搜索内容");
			} else {
				reqShopName = etSearch.getText().toString();
				// A search keeps the current category and sets sort type "1", the same value the
				// sort button uses.
				reqSortType = "1";
				reqData();
			}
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

			// The all-shops button clears both the sort type and the search name, keeping the
			// category.
			reqSortType = "";
			reqShopName = "";
			reqData();

			break;

		case R.id.rl_fromTo:

			rlShopsAll.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_normal));
			rlShopsSort.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_btn_shop_select));
			tvAllShops.setTextColor(mActivity.getResources().getColor(
					R.color.txt_btn_shop_normal));
			tvFromTo.setTextColor(mActivity.getResources()
					.getColor(R.color.white));
			ivAllShops.setBackgroundResource(R.drawable.img_shop_icon_01_normal);
			ivFromTo.setBackgroundResource(R.drawable.img_shop_icon_02_select);

			// The sort button sets sort type "1" and clears any search name.
			reqSortType = "1";
			reqShopName = "";
			reqData();

			break;

		// 显示分类1
		case R.id.ll_type01:

			llType01.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_select));
			tvType01.setTextColor(mActivity.getResources().getColor(
					R.color.white));
			llType02.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_normal));
			tvType02.setTextColor(mActivity.getResources().getColor(
					R.color.bg_tv_shop_normal));
			llType03.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_normal));
			tvType03.setTextColor(mActivity.getResources().getColor(
					R.color.bg_tv_shop_normal));
			llTypeMore.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_normal));
			tvTypeMore.setTextColor(mActivity.getResources().getColor(
					R.color.bg_tv_shop_normal));

			// The list is loaded again before reading, and the category changes only if that index
			// exists and is not null; otherwise the last category is kept, but the name is cleared
			// and the request is sent again.
			Common.initCategory();
			if (Common.categorys.size() > 0 && Common.categorys.get(0) != null) {
				reqCategoryId = Common.categorys.get(0).getId() + "";
			}
			reqShopName = "";
			reqData();
			break;

		// 显示分类2
		case R.id.ll_type02:

			llType01.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_normal));
			tvType01.setTextColor(mActivity.getResources().getColor(
					R.color.bg_tv_shop_normal));
			llType02.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_select));
			tvType02.setTextColor(mActivity.getResources().getColor(
					R.color.white));
			llType03.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_normal));
			tvType03.setTextColor(mActivity.getResources().getColor(
					R.color.bg_tv_shop_normal));
			llTypeMore.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_normal));
			tvTypeMore.setTextColor(mActivity.getResources().getColor(
					R.color.bg_tv_shop_normal));

			Common.initCategory();
			if (Common.categorys.size() > 1 && Common.categorys.get(1) != null) {
				reqCategoryId = Common.categorys.get(1).getId() + "";
			}
			reqShopName = "";
			reqData();
			break;

		// 显示分类3
		case R.id.ll_type03:

			llType01.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_normal));
			tvType01.setTextColor(mActivity.getResources().getColor(
					R.color.bg_tv_shop_normal));
			llType02.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_normal));
			tvType02.setTextColor(mActivity.getResources().getColor(
					R.color.bg_tv_shop_normal));
			llType03.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_select));
			tvType03.setTextColor(mActivity.getResources().getColor(
					R.color.white));
			llTypeMore.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_normal));
			tvTypeMore.setTextColor(mActivity.getResources().getColor(
					R.color.bg_tv_shop_normal));

			Common.initCategory();
			if (Common.categorys.size() > 2 && Common.categorys.get(2) != null) {
				reqCategoryId = Common.categorys.get(2).getId() + "";
			}
			reqShopName = "";
			reqData();
			break;

		// 显示更多分类
		case R.id.ll_typeMore:
			llType01.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_normal));
			tvType01.setTextColor(mActivity.getResources().getColor(
					R.color.bg_tv_shop_normal));
			llType02.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_normal));
			tvType02.setTextColor(mActivity.getResources().getColor(
					R.color.bg_tv_shop_normal));
			llType03.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_normal));
			tvType03.setTextColor(mActivity.getResources().getColor(
					R.color.bg_tv_shop_normal));
			llTypeMore.setBackgroundColor(mActivity.getResources().getColor(
					R.color.bg_ll_shop_select));
			tvTypeMore.setTextColor(mActivity.getResources().getColor(
					R.color.white));
			// The More tab only highlights and opens the dialog here; no request is sent until an
			// item is picked.
			shopTypeDialog.show(v);

			break;

		}
	}
}

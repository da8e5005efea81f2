/*
 * Lists a shop's products in a grid, one page per request, in warehouse mode (type 1) or
 * management mode (type 2), chosen by the "type" argument, and lets the user mark several products
 * and send them to the server. Choose mode is switched on and off by two icons that swap places.
 * While it is on, tapping a cell toggles that product's type field between 0 and mType, and that
 * field is the only selection mark. operate gathers the marked ids and posts an add, reduce or
 * delete request, and handleOperate then clears the marks or reloads page one and leaves choose
 * mode. A footer view loads further pages until totalPages is passed.
 */
package com.ixbedor.sm.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.adapter.ProductStoreAdapter;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.ui.GridViewWithHeaderAndFooter;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @ClassName: FloorStoreFragment 
 * @Description: 仓库和商品管理
 */
public class FloorStoreFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String Tag = "FloorStoreFragment";

	private final int REQ_LIST = 1;
	private final int REQ_OPERATE = 2;

	private RelativeLayout mRlBack;
	private TextView mTvTitle;

	private GridViewWithHeaderAndFooter mGvStore;

	private ImageView mIvChoosePro1;
	private ImageView mIvChoosePro2;
	private ImageView mIvDelete;

	private ImageView mIvUpStore;
	private ImageView mIvDownStore;

	private int mType;// 仓库：1 管理:2
	private boolean mChoose;// false 普通 true 选择商品

	private ArrayList<ProductInfo> mProducts;
	private ProductStoreAdapter mAdapter;
	/**
	 * handleList clears the grid only when this is 1, so page one replaces the rows and later
	 * pages append to them.
	 */
	private int currentPage = 1;
	private int page_size = 15;
	/**
	 * totalPages from the last successful list response; the footer click compares currentPage
	 * against it.
	 */
	private int total_num = 0;

	private View footer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		rootView = (RelativeLayout) inflater.inflate(R.layout.p_floor_store, null);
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
		mGvStore = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gv_store);
		mIvChoosePro2 = (ImageView) rootView.findViewById(R.id.iv_choosePro2);
		mIvChoosePro1 = (ImageView) rootView.findViewById(R.id.iv_choosePro1);
		mIvDelete = (ImageView) rootView.findViewById(R.id.iv_delete);
		mIvDownStore = (ImageView) rootView.findViewById(R.id.iv_DownStore);
		mIvUpStore = (ImageView) rootView.findViewById(R.id.iv_UpStore);
		mRlBack = (RelativeLayout) rootView.findViewById(R.id.rl_back);
		mTvTitle = (TextView) rootView.findViewById(R.id.tv_title);

		mChoose = false;
		// A type other than 1 or 2 leaves the title unset and both store buttons as the layout has
		// them, and reqData then posts nothing.
		mType = getArguments().getInt("type");
		if (mType == 1) {
			mTvTitle.setText("仓库");
			mIvUpStore.setVisibility(View.VISIBLE);
			mIvDownStore.setVisibility(View.GONE);
		} else if (mType == 2) {
			mTvTitle.setText("商品管理");
			mIvUpStore.setVisibility(View.GONE);
			mIvDownStore.setVisibility(View.VISIBLE);
		}
		mRlBack.setOnClickListener(this);
		mIvUpStore.setOnClickListener(this);
		mIvDownStore.setOnClickListener(this);
		mIvDelete.setOnClickListener(this);
		mIvChoosePro1.setOnClickListener(this);
		mIvChoosePro2.setOnClickListener(this);

		mProducts = new ArrayList<ProductInfo>();
		mAdapter = new ProductStoreAdapter(mActivity, mProducts);
		// The adapter shares mProducts and reads mType and mChoose from its own fields, so both
		// must be kept in step with this fragment's values.
		mAdapter.mType = mType;

		// add footer
		footer = LayoutInflater.from(getActivity()).inflate(
				R.layout.more_footer, null);
		footer.setBackgroundColor(getResources()
				.getColor(R.color.footer_gray));
		mGvStore.addFooterView(footer);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page is raised before the check: with totalPages 3, clicks load pages 2 and
				// 3, and the third click makes it 4 and hides the footer. It stays at 4 until
				// handleOperate resets it to 1 and shows the footer again.
				currentPage++;
				if (currentPage > total_num) {
					footer.setVisibility(View.GONE);
				} else {
					reqData();
				}
			}
		});

		mGvStore.setAdapter(mAdapter);
		mGvStore.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去除selector
																	// 白色
		mGvStore.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			mActivity.onBackPressed();
			break;
		case R.id.iv_delete:
			// Unlike the up and down buttons, delete does not check mChoose; operate shows a toast
			// when no product is marked.
			operate(3);
			break;
		case R.id.iv_UpStore:
			if (!mChoose) {
				Common.showToast(mActivity, "请首先选择列表中的商品");
			} else {
				// Each mode allows only its own action, adding in warehouse mode and reducing in
				// management mode; any other pairing does nothing.
				if (mType == 1) {
					operate(1);
				}
			}
			break;
		case R.id.iv_DownStore:
			if (!mChoose) {
				Common.showToast(mActivity, "请首先选择列表中的商品");
			} else {
				if (mType == 2) {
					operate(2);
				}
			}
			break;
		case R.id.iv_choosePro1:
			mChoose = true;
			mAdapter.mChoose = true;
			mIvChoosePro1.setVisibility(View.GONE);
			mIvChoosePro2.setVisibility(View.VISIBLE);
			// Entering choose mode clears every mark, so a selection always starts empty.
			for (int i = 0; i < mProducts.size(); i++) {
				mProducts.get(i).setType(0);
			}
			mAdapter.notifyDataSetChanged();
			break;
		case R.id.iv_choosePro2:
			mChoose = false;
			mAdapter.mChoose = false;
			mIvChoosePro1.setVisibility(View.VISIBLE);
			mIvChoosePro2.setVisibility(View.GONE);
			for (int i = 0; i < mProducts.size(); i++) {
				mProducts.get(i).setType(0);
			}
			mAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	/**
	 * Type 1 adds, 2 reduces and 3 deletes from the base; any other value builds mList but posts
	 * nothing.
	 */
	private void operate(int type) {
		String proId = "";
		for (int i = 0; i < mProducts.size(); i++) {
			Log.d(Tag, "name>>" + mProducts.get(i).getName() + "||id>>"
					+ mProducts.get(i).getId() + "||type>>"
					+ mProducts.get(i).getType());
			// A marked product holds mType in its type field, an unmarked one holds 0.
			if (mProducts.get(i).getType() != 0) {
				proId += mProducts.get(i).getId() + ",";
			}
		}

		// Drops the trailing comma, so marked ids 5 and 9 give "5,9," and then "5,9".
		if (proId.length() > 0 && !proId.equals("")) {
			proId = proId.substring(0, proId.length() - 1);
		}
		if (proId.equals("")) {
			Common.showToast(mActivity, "请首先选择商品.");
		} else if (!proId.equals("")) {
			// The shop comes from the shared Common.mShopId, and the ids go as one comma-separated
			// string.
			mList = ProtocolUtil.getShopsOperatePair(Common.mShopId, proId);
			if (type == 1) {
				post("http://www.mall-server.example:80/palm/shop/addProduct", ProtocolUtil.POST_ShopUp);
			} else if (type == 2) {
				post("http://www.mall-server.example:80/palm/shop/reduceProduct", ProtocolUtil.POST_ShopDown);
			} else if (type == 3) {
				post("http://www.mall-server.example:80/palm/shop/reduceProductBase", ProtocolUtil.POST_ShopDel);
			}
		}
	}

	/**
	 * The page sent is currentPage, so callers set it first, as handleOperate does with 1.
	 */
	public void reqData() {
		mList = ProtocolUtil.getProductStorePair(Common.mShopId, currentPage
				+ "");
		if (mType == 1) {// 仓库
			post("http://www.mall-server.example:80/palm/shop/productBase", ProtocolUtil.POST_ProductStore);
		} else if (mType == 2) {// 商品
			post("http://www.mall-server.example:80/palm/shop/productManage", ProtocolUtil.POST_ProductManage);
		}
	}

	@Override
	protected void onHandleHttpResult(String content, int requestCode)
			throws JSONException {
		if (requestCode == ProtocolUtil.POST_ProductStore || requestCode == ProtocolUtil.POST_ProductManage) {
			handleList(content);
		} else if (requestCode == ProtocolUtil.POST_ShopUp || requestCode == ProtocolUtil.POST_ShopDown || requestCode == ProtocolUtil.POST_ShopDel) {
			handleOperate(content);
		}
	}

	/**
	 * A failed add, reduce or delete goes through the same handling, so the marks and choose mode
	 * are reset even then; the content must still parse as JSON with resultCode and resultMsg, or
	 * a JSONException is thrown. Failed list requests are not handled here.
	 */
	@Override
	protected void onHandleFailResult(String content, int requestCode)
			throws JSONException {
		if (requestCode == ProtocolUtil.POST_ShopUp || requestCode == ProtocolUtil.POST_ShopDown || requestCode == ProtocolUtil.POST_ShopDel) {
			handleOperate(content);
		}
	}

	private void handleList(String content) {
		try {
			JSONObject jsons = new JSONObject(content);
			int resultCode = jsons.getInt("resultCode");
			String resultMsg = jsons.getString("resultMsg");
			// Only resultCode 10000 counts as success; otherwise the server's resultMsg is shown
			// and the grid is left unchanged.
			if (resultCode == 10000) {
				JSONArray jArray = jsons.getJSONArray("products");
				// Clearing waits until the success code is seen, so a failed reload keeps the old
				// rows.
				if (currentPage == 1)
					mProducts.clear();
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json = jArray.getJSONObject(i);
					ProductInfo proInfo = new ProductInfo();
					proInfo.setId(json.getInt("productId"));
					proInfo.setName(json.getString("productName"));
					proInfo.setPrice(json.getString("productPrice"));
					JSONArray jsonImgs = json.getJSONArray("images");
					ArrayList<String> imgList = new ArrayList<String>();
					for (int j = 0; j < jsonImgs.length(); j++) {
						String imgurl = jsonImgs.getJSONObject(j).getString(
								"imgUrl");
						imgList.add(imgurl);
					}
					proInfo.setImgUrls(imgList);
					// New rows always start unmarked.
					proInfo.setType(0);
					mProducts.add(proInfo);
				}
				// A missing totalPages gives 0, so the next footer click hides the footer.
				total_num = jsons.optInt("totalPages");
				mAdapter.notifyDataSetChanged();
			} else {
				Common.showToast(mActivity, resultMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mAdapter.notifyDataSetChanged();
			Common.showToast(mActivity, mActivity.getResources().getString(
					R.string.toast_common_net_error));
		}
	}

	private void handleOperate(String content) throws JSONException {
		JSONObject jsons = new JSONObject(content);
		int resultCode = jsons.getInt("resultCode");
		String resultMsg = jsons.getString("resultMsg");
		// On failure only the marks are cleared. On success page one is reloaded and the footer is
		// shown again, because the page count may have changed.
		if (resultCode != 10000) {
			for (int i = 0; i < mProducts.size(); i++) {
				mProducts.get(i).setType(0);
			}
			Common.showToast(mActivity, resultMsg);
		} else {
			currentPage = 1;
			footer.setVisibility(View.VISIBLE);
			reqData();
			Common.showToast(mActivity, "操作成功");
		}

		// Both outcomes leave choose mode and bring back the first choose icon.
		mChoose = false;
		mAdapter.mChoose = false;
		mIvChoosePro1.setVisibility(View.VISIBLE);
		mIvChoosePro2.setVisibility(View.GONE);
		mAdapter.notifyDataSetChanged();
	}

	public void changeToFloorShopsFromProsFragment(String name, int id) {
		// The host activity must implement OnChangeFloorInterface, or the cast throws
		// ClassCastException; the "name" and "id" arguments are the ones
		// FloorShopsFromProsFragment.init reads.
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorShopsFromProsFragment frag = new FloorShopsFromProsFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putInt("id", id);
		frag.setArguments(args);
		host.replaceCurrentTab(frag, "FloorStoreFragment",
				"FloorShopsFromProsFragment");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Outside choose mode a tap does nothing; inside it, the tap flips the product's mark
		// between 0 and mType.
		ProductInfo info = mProducts.get(position);
		if (mChoose) {
			if (info.getType() == 0) {
				info.setType(mType);
			} else {
				info.setType(0);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

}

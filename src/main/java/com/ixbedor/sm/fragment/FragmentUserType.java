/*
 * Shows a paged grid of products for one category passed in as arguments, and lets the user narrow
 * it to a subcategory or replace it with a name search. Requests go through the inherited post
 * call, and the reply comes back to onHandleHttpResult, which hands both list and search replies
 * to handleList. handleList fills the list that the grid adapter shares. The fields currentPage,
 * total_num, refresh and mReqId are shared state: each new query resets them before posting, while
 * the footer's load-more click only advances the page and appends. Tapping a product opens a shop
 * listing for it through the host activity.
 */
package com.ixbedor.sm.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.adapter.UserProductGridAdapter;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.entity.SubCategoryItemInfo;
import com.ixbedor.sm.ui.GridViewWithHeaderAndFooter;
import com.ixbedor.sm.ui.UserShopTypeDialog;
import com.ixbedor.sm.util.Log;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类型商品界面
 */
public class FragmentUserType extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String Tag = "FragmentUserType";

	/** 商品类型的dialog **/
	private UserShopTypeDialog mTypeDialog;

	/** 返回层级 **/
	private RelativeLayout rlBack;
	/** 标题 **/
	private TextView tvTitle;

	/** title下拉框 **/
	private ImageView mIvSelect;
	private ImageView mIvSearch;
	private EditText mEtSearch;

	/** 加载更多的footer **/
	private View footer;

	/** 商品网格 **/
	private GridViewWithHeaderAndFooter gvPros;
	private UserProductGridAdapter mAdapter;

	/** 是否刷新页面数据 **/
	private boolean refresh = false;

	/** 分页：当前页、每页数量、总页数 **/
	private int currentPage = 1;
	private int page_size = 15;
	/**
	 * Holds totalPages from the last reply and is compared against currentPage; it stays 0 until
	 * the first reply arrives.
	 */
	private int total_num = 0;

	/** 传递过来的数据 **/
	private String mName;
	/** 最初ID **/
	private int mId;
	/** 实际请求ID **/
	private int mReqId;

	/** title下拉对应的子项列表 **/
	private ArrayList<SubCategoryItemInfo> mSubCategoryItems;

	/**
	 * The same list object is handed to the adapter, so handleList changes it in place and then
	 * notifies the adapter.
	 */
	private ArrayList<ProductInfo> mProducts;

	/**
	 * initView must run first: it reads the arguments into mId and mReqId and creates the footer,
	 * which initData's listener and reqData both use.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		mActivity = getActivity();

		rootView = (RelativeLayout) inflater.inflate(
				R.layout.fragment_user_type, null);

		initView();
		initData();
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

	private void initView() {
		rlBack = (RelativeLayout) rootView.findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		tvTitle = (TextView) rootView.findViewById(R.id.tv_title);

		// Arguments must carry "name" and "id", and getArguments() returning null here would
		// throw. mReqId starts equal to the passed id and is later replaced by a subcategory id or
		// by 0 for a search.
		mName = getArguments().getString("name");
		tvTitle.setText(mName);
		mId = getArguments().getInt("id");
		mReqId = mId;

		mIvSelect = (ImageView) rootView.findViewById(R.id.iv_select);
		mIvSelect.setOnClickListener(this);
		mIvSearch = (ImageView) rootView.findViewById(R.id.iv_search);
		mIvSearch.setOnClickListener(this);
		mEtSearch = (EditText) rootView.findViewById(R.id.et_name);

		gvPros = (GridViewWithHeaderAndFooter) rootView
				.findViewById(R.id.gv_category);
		footer = LayoutInflater.from(getActivity()).inflate(
				R.layout.more_footer, null);
		footer.setBackgroundColor(getResources().getColor(R.color.footer_gray));

		gvPros.addFooterView(footer);
		// Load more works like this: with total_num at 3 and page 3 shown, a click makes
		// currentPage 4, which is past 3, so the footer hides instead of posting. Before any reply
		// total_num is 0, so a click hides it too. Otherwise refresh is cleared so the next page
		// is appended to the current list rather than replacing it.
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				currentPage++;
				if (currentPage > total_num || mReqId == 0) {
					footer.setVisibility(View.GONE);
				} else {
					refresh = false;
					reqData();
				}
			}
		});

		mProducts = new ArrayList<ProductInfo>();
		mAdapter = new UserProductGridAdapter(mActivity, mProducts);
		gvPros.setAdapter(mAdapter);
		// A ColorDrawable of 0 is fully transparent, so tapped cells show no highlight.
		gvPros.setSelector(new ColorDrawable(0));
		gvPros.setOnItemClickListener(this);
	}

	/**
	 * Takes the sub-items of the first entry in Common.subCategorys whose id matches mId. With no
	 * match or an empty list, no dialog is built.
	 */
	private void initData() {
		for (int i = 0; i < Common.subCategorys.size(); i++) {
			if (mId == Common.subCategorys.get(i).getId()) {
				mSubCategoryItems = Common.subCategorys.get(i).getSubItems();
				break;
			}
		}
		if (mSubCategoryItems != null && mSubCategoryItems.size() > 0) {
			mTypeDialog = new UserShopTypeDialog(getActivity(),
					mSubCategoryItems);
			mTypeDialog
					.setOnPopItemClickListener(new UserShopTypeDialog.OnPopItemClickListener() {
						@Override
						public void onItemClick(final int index) {
							// Picking a subcategory starts a fresh query: page 1, page count
							// unknown, and refresh set so handleList clears the old products. The
							// footer is shown again in case a previous query hid it.
							if (mSubCategoryItems != null
									&& index < mSubCategoryItems.size()) {
								mReqId = mSubCategoryItems.get(index).getId();
								currentPage = 1;
								total_num = 0;
								refresh = true;
								footer.setVisibility(View.VISIBLE);
								reqData();
							}
						}
					});
		}
	}

	@Override
	public void onClick(final View v) {
		int id = v.getId();
		switch (id) {
		case R.id.iv_select:// 点击选择
			// 没有子类型时不创建对话框
			if (mTypeDialog != null) {
				mTypeDialog.show(v);
			}
			break;
		case R.id.rl_back:
			mActivity.onBackPressed();
			break;
		case R.id.iv_search:
			onSearch();
			break;
		default:
			break;
		}
	}

	private void onSearch() {
		// An empty field only shows a prompt and sends nothing.
		if (mEtSearch.getText().toString().equals("")) {
			showToast("请输入产品名称");
		} else {
			// Same reset as choosing a subcategory, except that the footer's visibility is left as
			// it is.
			currentPage = 1;
			total_num = 0;
			refresh = true;
			mReqId = 0; // 0: the list is a search, which asks for no page and comes whole
			mList = ProtocolUtil.getProductSearchPair(
					mEtSearch.getText().toString(), "" + Common.longitude, ""
							+ Common.latitude, Common.mShopType);
			post("http://www.shop.example:80/palm/product/search", ProtocolUtil.POST_ProductSearch);
		}
	}

	/**
	 * Posts the current request id, page, location and shop type, and the reply reaches handleList
	 * through onHandleHttpResult.
	 */
	private void reqData() {
		mList = ProtocolUtil.getCategoryGridsPair(mReqId + "", currentPage + "", Common.longitude + "", Common.latitude
						+ "", Common.mShopType);
		post("http://www.shop.example:80/palm/product/list", ProtocolUtil.POST_Products);
	}

	@Override
	protected void onHandleHttpResult(final String content,
			final int requestCode) throws JSONException {
		// Any other request code is ignored, so only list and search replies touch the grid.
		if (requestCode == ProtocolUtil.POST_Products
				|| requestCode == ProtocolUtil.POST_ProductSearch)
			handleList(content);
	}

	private void handleList(final String content) {
		// The clear happens before parsing, so a refresh whose reply fails to parse still leaves
		// the grid empty.
		if (refresh) {
			mProducts.clear();
		}
		try {
			JSONObject jsonr = new JSONObject(content);
			JSONArray jArray = jsonr.getJSONArray("products");
			// Each product needs productId, productName, productDesc, productPrice and an images
			// array of objects with imgUrl. A missing key throws and stops the loop, but products
			// already added are kept.
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject json = jArray.getJSONObject(i);
				ProductInfo proInfo = new ProductInfo();
				proInfo.setId(json.getInt("productId"));
				proInfo.setName(json.getString("productName"));
				proInfo.setDesc(json.getString("productDesc"));
				proInfo.setPrice(json.getString("productPrice"));

				JSONArray jsonImgs = json.getJSONArray("images");
				ArrayList<String> imgList = new ArrayList<String>();
				for (int j = 0; j < jsonImgs.length(); j++) {
					String imgurl = jsonImgs.getJSONObject(j).getString(
							"imgUrl");
					imgList.add(imgurl);
				}
				proInfo.setImgUrls(imgList);

				mProducts.add(proInfo);
			}
			// optInt yields 0 when totalPages is absent, which makes the next load-more click hide
			// the footer.
			total_num = jsonr.optInt("totalPages");
			Log.d(Tag, "taotalNum-" + total_num);
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Positions at or past the product count are ignored.
		if (mProducts != null && position < mProducts.size())
			changeToFloorShopsFromProsFragment(mProducts.get(position)
					.getName(), mProducts.get(position).getId());
	}

	/**
	 * Opens the shop listing for a product by passing its name and id under the same argument keys
	 * this fragment reads. The host activity must implement OnChangeFloorInterface, or the cast
	 * throws ClassCastException.
	 */
	public void changeToFloorShopsFromProsFragment(final String name,
			final int id) {
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorShopsFromProsFragment frag = new FloorShopsFromProsFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putInt("id", id);
		frag.setArguments(args);
		host.replaceCurrentTab(frag, Tag,
				"FloorShopsFromProsFragment");
	}
}

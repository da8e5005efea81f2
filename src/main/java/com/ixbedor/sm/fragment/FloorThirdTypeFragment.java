/*
 * Shows the third-level categories under one second-level category. The name and id come from the
 * fragment's arguments: the name titles the screen, and the id selects the matching entry in the
 * shared Common.subCategorys list, whose sub items fill the list. Tapping an item passes that
 * item's name and id to a new FloorProductsFragment, which the host activity swaps in. Back pops
 * one step and home pops two.
 */
package com.ixbedor.sm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.adapter.SubCategoryItemAdapter;
import com.ixbedor.sm.entity.SubCategoryItemInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/** 
 * @ClassName: FloorThirdTypeFragment 
 * @Description: 展示三级分类
 */
public class FloorThirdTypeFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String Tag = "FloorThirdTypeFragment";

	private RelativeLayout rlBack;
	private TextView tvTitle;
	private ImageView mIvHome;

	private SubCategoryItemAdapter subCategoryItemAdapter;
	private ListView lvSubCategoryItems;
	private ArrayList<SubCategoryItemInfo> SubCategoryItems;

	private String mName;
	private int mId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		rootView = (RelativeLayout) inflater.inflate(R.layout.p_floor_thirdtype, null);
		// initView must run first, because initData looks up the category by the mId that initView
		// reads.
		initView();
		initData();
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
		mIvHome = (ImageView) rootView.findViewById(R.id.iv_home);
		mIvHome.setOnClickListener(this);
		// Arguments must be set before this fragment is shown; a missing "id" reads as 0, the
		// Bundle default.
		mName = getArguments().getString("name");
		tvTitle.setText(mName);
		mId = getArguments().getInt("id");
	}

	private void initData() {
		// The first entry with a matching id wins; if none matches, SubCategoryItems stays null.
		for (int i = 0; i < Common.subCategorys.size(); i++) {
			if (mId == Common.subCategorys.get(i).getId()) {
				SubCategoryItems = Common.subCategorys.get(i).getSubItems();
				break;
			}
		}
		// A null or empty list leaves the ListView without an adapter or click listener, so
		// onItemClick cannot run against a null list.
		if (SubCategoryItems != null && (SubCategoryItems.size() > 0)) {
			subCategoryItemAdapter = new SubCategoryItemAdapter(mActivity,
					SubCategoryItems);
			lvSubCategoryItems = (ListView) rootView.findViewById(R.id.lv_secondType);
			lvSubCategoryItems.setAdapter(subCategoryItemAdapter);
			lvSubCategoryItems.setOnItemClickListener(this);
		}
	}

	public void changeToProductFloorFragment(String name, int id) {
		// The host activity must implement OnChangeFloorInterface, or this cast throws
		// ClassCastException.
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorProductsFragment frag = new FloorProductsFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putInt("id", id);
		frag.setArguments(args);
		host.replaceCurrentTab(frag, "FloorThirdTypeFragment", "FloorProductsFragment");
	}

	/**
	 * Each onBackPressed call pops one step, so two calls leave both this screen and the one
	 * before it.
	 */
	public void changeToMainOneFragment() {
		mActivity.onBackPressed();
		mActivity.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			mActivity.onBackPressed();
			break;
		case R.id.iv_home:
			changeToMainOneFragment();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes SubCategoryItems directly, because the adapter was built on the
		// same list.
		changeToProductFloorFragment(SubCategoryItems.get(position).getName(),
				SubCategoryItems.get(position).getId());
	}

}

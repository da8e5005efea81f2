/*
 * Shows a second-level category screen: on view creation it reads a name and id from the fragment
 * arguments, posts a category request, and onHandleHttpResult routes each response by its request
 * code. A category response fills the shared Common.subCategorys list behind a ListView and, when
 * it has banners, a ViewPager with dot indicators that a scheduled single thread advances through
 * mHandler. Row taps, banner taps and the search button each build an argument Bundle and ask the
 * host activity, cast to OnChangeFloorInterface, to replace the current tab with the next
 * fragment.
 */
package com.ixbedor.sm.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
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
import com.ixbedor.sm.adapter.BannerAdapter;
import com.ixbedor.sm.adapter.SubCategoryAdapter;
import com.ixbedor.sm.entity.BannerInfo;
import com.ixbedor.sm.entity.SubCategoryInfo;
import com.ixbedor.sm.entity.SubCategoryItemInfo;
import com.ixbedor.sm.util.BitmapHelper;
import com.ixbedor.sm.util.ProtocolUtil;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloorSecondTypeFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	public static final String Tag = "FloorSecondTypeFragment";
	private RelativeLayout rlBack, rlSearch;
	private TextView tvTitle;
	private EditText etSearch;
	private ListView lvSubCategory;
	private SubCategoryAdapter subCategoryAdapter;
	
	/** 滑动图片*/
	private ArrayList<BannerInfo> banners;
	private List<ImageView> ivBanners, ivDots;
	private LinearLayout llDots;
	private ViewPager viewPager;
	private BannerAdapter bannerAdapter;
	
	private String mName; 
	private int mId;
	
	/**
	 * Image callback for banner loads: a completed load puts the bitmap on the target view, a
	 * failed load leaves the view untouched, and the start event only defers to the base callback.
	 */
	public BitmapLoadCallBack<ImageView> mCallBack=new BitmapLoadCallBack<ImageView>() {
		@Override
		public void onLoadStarted(ImageView container, String uri,
				BitmapDisplayConfig config) {
			super.onLoadStarted(container, uri, config);
		}
		@Override
		public void onLoadFailed(ImageView container, String uri,
				Drawable drawable) {
		}
		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config,
				BitmapLoadFrom from) {
			container.setImageBitmap(bitmap);
		}

	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initTopView must run before reqData, because reqData sends mId, which is read from the
		// arguments inside initTopView.
		mActivity = getActivity();
		rootView = (RelativeLayout) inflater.inflate(R.layout.p_floor_secondtype, null);
		initTopView();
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
	
	/**
	 * Stopping the executor here ends the ScrollTask runs, so no more page-advance messages are
	 * posted once the view is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
	}
	
	private void initTopView() {
		rlBack = (RelativeLayout) rootView.findViewById(R.id.rl_back);
		rlBack.setOnClickListener(this);
		tvTitle = (TextView) rootView.findViewById(R.id.tv_title);
		// The fragment must be created with an arguments Bundle holding "name" and "id"; with no
		// arguments getArguments() returns null and this line throws.
		mName = this.getArguments().getString("name");
		tvTitle.setText(mName);
		mId = this.getArguments().getInt("id");
		rlSearch = (RelativeLayout) rootView.findViewById(R.id.rl_search);
		rlSearch.setOnClickListener(this);
		etSearch = (EditText) rootView.findViewById(R.id.et_search);
	}
	
	private void reqData() {
		// The id is sent as a string, so an id of 15 becomes "15"; the request code passed to post
		// decides which handler receives the response.
		mList = ProtocolUtil.getSecondPair("" + mId, Common.mShopType);
		post("http://www.shop-server.example:80/palm/product/category", ProtocolUtil.POST_SecondType);
		
	}
	
	private void searchProduct() {
		// Only an exactly empty field is refused, with a toast and no request; any other text,
		// even spaces, is sent as the search term.
		if (etSearch.getText().toString().equals("")) {
			Common.showToast(mActivity, "请输入产品名称");
			return;
		}
		
		mList = ProtocolUtil.getProductSearchPair(etSearch.getText().toString(), Common.longitude+"", Common.latitude+"", Common.mShopType);
		post("http://www.shop-server.example:80/palm/product/search", ProtocolUtil.POST_ProductSearch);
		
	}
	
	@Override
	protected void onHandleHttpResult(String content, int requestCode) throws JSONException {
		// Responses with any other request code are ignored.
		switch(requestCode){
		case ProtocolUtil.POST_SecondType:
			handleResult(content);
			break;
		case ProtocolUtil.POST_ProductSearch:
			changeToFloorProductsFragment(content);
			break;
		}
	}
	
	/**
	 * 跳转到2级分类里面的产品详情
	 * @param name
	 * @param id
	 * @param shopid
	 */
	public void changeToFloorProductDetailFragment(String name, int id, int shopid){
		// The hosting activity must implement OnChangeFloorInterface, otherwise this cast throws
		// ClassCastException.
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorProductDetailFragment frag = new FloorProductDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putInt("id", id);
		bundle.putInt("shopId", shopid);
		frag.setArguments(bundle);
		host.replaceCurrentTab(frag, FloorSecondTypeFragment.Tag, "FloorProductDetailFragment");
	}
	
	/**
	 * 跳转
	 * @param shopId
	 */
	public void changeToFloorBannerShopDetailFragment(int shopId){
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorBannerShopDetailFragment frag = new FloorBannerShopDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("shopId", shopId);
		frag.setArguments(bundle);
		host.replaceCurrentTab(frag, FloorSecondTypeFragment.Tag, "FloorBannerShopDetailFragment");
	}
	
	/**
	 * Parses the category response; any missing key or wrong type throws JSONException to the
	 * caller, and each call replaces Common.subCategorys with a new list rather than appending to
	 * it.
	 */
	private void handleResult(String content) throws JSONException {
		JSONObject jsonr = new JSONObject(content);
		JSONArray subs = jsonr.getJSONArray("subcategories");
		Common.subCategorys = new ArrayList<SubCategoryInfo>();
		for(int i = 0; i < subs.length(); i++){
			JSONObject json = subs.getJSONObject(i);
			SubCategoryInfo subCategoryInfo = new SubCategoryInfo();
			subCategoryInfo.setId(json.getInt("subcategoryId"));
			subCategoryInfo.setName(json.getString("subcategoryName"));
			subCategoryInfo.setDesc(json.getString("subcategoryDesc"));
			subCategoryInfo.setImageUrl(json.getString("imgUrl"));
			
			// A subcategory whose "items" array is empty still gets an empty, non-null list, which
			// onItemClick treats as having no sub-items.
			ArrayList<SubCategoryItemInfo> subCategoryItems = new ArrayList<SubCategoryItemInfo>();
			JSONArray jsonItems = json.getJSONArray("items");
			for(int j = 0; j < jsonItems.length(); j++){
				JSONObject jsonItem = jsonItems.getJSONObject(j);
				SubCategoryItemInfo item = new SubCategoryItemInfo();
				item.setId(jsonItem.getInt("itemId"));
				item.setName(jsonItem.getString("itemName"));
				subCategoryItems.add(item);
			}
			subCategoryInfo.setSubItems(subCategoryItems);
			Common.subCategorys.add(subCategoryInfo);
		}
		
		// The adapter is attached only after parsing is finished, so ListView positions line up
		// with the indices of Common.subCategorys that onItemClick reads.
		lvSubCategory = (ListView) rootView.findViewById(R.id.lv_typecontent);
		subCategoryAdapter = new SubCategoryAdapter(mActivity, Common.subCategorys, lvSubCategory);
		lvSubCategory.setAdapter(subCategoryAdapter);
		lvSubCategory.setOnItemClickListener(this);
		subCategoryAdapter.notifyDataSetChanged();
		// This local array shadows the banners field; the field is refilled inside handleBanner.
		JSONArray banners = jsonr.getJSONArray("banner");
		if(banners != null && banners.length() > 0){
			handleBanner(banners);
		}
	}
	
	/** 处理banner信息 */
	private void handleBanner(JSONArray arrayBanner) {
		// The list is kept and cleared rather than replaced, so a repeated response does not add
		// to the previous banners.
		if (banners == null) {
			banners = new ArrayList<BannerInfo>();
		}
		banners.clear();
		Log.d(Tag, "arrayBanner>>"+arrayBanner.toString());
		for (int i = 0; i < arrayBanner.length(); i++) {
			JSONObject json;
			// Each banner is parsed in its own try block, so a malformed entry is logged and
			// skipped while the other entries are kept.
			try {
				json = arrayBanner.getJSONObject(i);
				BannerInfo b = new BannerInfo();
				b.setProductId(json.getInt("productId"));
				b.setImgUrl(json.getString("imgUrl"));
				b.setShopId(json.getInt("shopId"));
				b.setShopType(json.getInt("shopType"));
				Log.d(Tag, "productId>>"+b.getProductId());
				banners.add(b);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (ivBanners == null) {
			ivBanners = new ArrayList<ImageView>();
		}
		if (ivDots == null) {
			ivDots = new ArrayList<ImageView>();
		}
		// Both view lists are emptied before the new adapter wraps ivBanners, so the pager only
		// ever shows the views built below.
		ivBanners.clear();
		ivDots.clear();
		viewPager = (ViewPager) rootView.findViewById(R.id.vp_banner);
		bannerAdapter = new BannerAdapter(ivBanners);
		viewPager.setAdapter(bannerAdapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		
		llDots = (LinearLayout) rootView.findViewById(R.id.ll_dots);
		// Dots are 12 density-independent units square with 5 on each side; at density 2.0 that
		// gives 24 by 24 pixels with 10 pixel margins.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(int)(12 * Common.mCurDensity), (int)(12 * Common.mCurDensity));
		lp.leftMargin = (int) (5 * Common.mCurDensity);
		lp.rightMargin = (int) (5 * Common.mCurDensity);
		for (int i = 0; i < banners.size(); i++) {
			ImageView iv = new ImageView(mActivity);
			iv.setTag("iv_banner");
			iv.setOnClickListener(this);
			// The view id is set to the product id of the banner.
			iv.setId(banners.get(i).getProductId());
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			
			BitmapHelper.getBitmapUtils(mActivity).display(iv, banners.get(i).getImgUrl(), mCallBack);
			ivBanners.add(iv);
			
			ImageView dot = new ImageView(mActivity);
			ivDots.add(dot);
			llDots.addView(dot, lp);
			
			// These values are copied into final locals so each banner's click listener keeps the
			// values of its own iteration.
			final int proId = banners.get(i).getProductId(); 
			final int shopId = banners.get(i).getShopId();
			final int shopType = banners.get(i).getShopType();
			
			// This listener replaces the one set above, so a banner tap runs this code instead of
			// the fragment's onClick.
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (shopType == 2) {        // 店铺类型为2时跳转到店家详情页面，否则跳转到产品详情页面
						changeToFloorBannerShopDetailFragment(shopId);
					} else {
						changeToFloorProductDetailFragment("", proId, shopId);
					}
				}
			});

		}
		// The first dot starts out highlighted and every other dot starts plain.
		if(ivDots.size() != 0)ivDots.get(0).setBackgroundResource(R.drawable.img_dot_selected);
		for(int i = 1; i < ivDots.size(); i ++){
			ivDots.get(i).setBackgroundResource(R.drawable.img_dot_normal);
		}
		bannerAdapter.notifyDataSetChanged();
		
		// Any earlier executor is shut down before a new one is created, so only one ScrollTask
		// keeps advancing the pager.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The first advance comes 4 seconds after this call, and later advances follow every 5
		// seconds.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(),4,5, TimeUnit.SECONDS);
	}

	/**
	 * The position indexes Common.subCategorys. For shop type "0" a row opens FragmentUserType
	 * only when it has sub-items, and otherwise nothing happens. For any other shop type, a row
	 * opens the third-level list when it has sub-items, and otherwise the product list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
		if (Common.mShopType.equals("0")) {
		if(Common.subCategorys.get(position).getSubItems() != null
				&& Common.subCategorys.get(position).getSubItems().size() > 0){
				changeToFragmentUserType( Common.subCategorys.get(position).getName(), Common.subCategorys.get(position).getId());
		}
		} else {
			if(Common.subCategorys.get(position).getSubItems() != null
					&& Common.subCategorys.get(position).getSubItems().size() > 0){
				changeToThirdFloorFragment( Common.subCategorys.get(position).getName(), Common.subCategorys.get(position).getId());
			}else{
				changeToFloorProductsFragment(Common.subCategorys.get(position).getName(), Common.subCategorys.get(position).getId());
			}
		}
	}
	
	/**
	 * 跳转
	 * @param name
	 * @param id
	 */
	private void changeToFragmentUserType(String name, int id){
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FragmentUserType frag = new FragmentUserType();
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putInt("id", id);
		frag.setArguments(bundle);
		host.replaceCurrentTab(frag, FloorSecondTypeFragment.Tag, "FragmentUserType");
	}

	/**
	 * Opens the search results: the typed text becomes the title, the id is 0, and the raw
	 * response JSON is passed on under "productSearch".
	 */
	public void changeToFloorProductsFragment(String content){
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorProductsFragment frag = new FloorProductsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("name", etSearch.getText().toString());
		bundle.putInt("id", 0);
		bundle.putString("productSearch", content);
		frag.setArguments(bundle);
		host.replaceCurrentTab(frag, FloorSecondTypeFragment.Tag, "FloorProductsFragment");
	}
	
	public void changeToThirdFloorFragment(String title, int id){
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorThirdTypeFragment frag = new FloorThirdTypeFragment();
		Bundle bundle = new Bundle();
		bundle.putString("name", title);
		bundle.putInt("id", id);
		frag.setArguments(bundle);
		host.replaceCurrentTab(frag, FloorSecondTypeFragment.Tag, "FloorThirdTypeFragment");
	}
	
	/**
	 * Overload used for category rows, which passes the row's name and id and no search content.
	 */
	public void changeToFloorProductsFragment(String title, int id){
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorProductsFragment frag = new FloorProductsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("name", title);
		bundle.putInt("id", id);
		frag.setArguments(bundle);
		host.replaceCurrentTab(frag, FloorSecondTypeFragment.Tag, "FloorProductsFragment");
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id: the back layout triggers the activity's back handling and the
		// search layout starts a search.
		int id = v.getId();
		switch(id){
		case R.id.rl_back:
			mActivity.onBackPressed();
			break;
		case R.id.rl_search: // 在附近，这里是无种类的搜索
			searchProduct();
			break;
		}
	}
	
	/** 这是滑动的banner*/
	private ScheduledExecutorService scheduledExecutorService;
	private int currentItem = 0;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the fragment, so the
	 * page change runs there; the executor thread only sends the message.
	 */
	private Handler mHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};
	
	/** 滑动的task*/
	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			synchronized (viewPager) {
				currentItem = (currentItem + 1) % ivBanners.size();
				mHandler.obtainMessage().sendToTarget();
			}
		}
	}
	
	/**
	 * Moves the highlight from the previous dot to the new page's dot, and stores the selected
	 * page in currentItem so auto-scroll continues from a page the user swiped to.
	 */
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0;

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			synchronized (viewPager) {
				currentItem = position;
			}
			// oldPosition begins at 0, which matches the first dot highlighted in handleBanner.
			ivDots.get(oldPosition).setBackgroundResource(R.drawable.img_dot_normal);
			ivDots.get(position).setBackgroundResource(R.drawable.img_dot_selected);
			oldPosition = position;
		}
	}
}

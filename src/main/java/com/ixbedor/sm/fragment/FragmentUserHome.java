/*
 * Builds the home tab: it records screen metrics in Common, posts a banner request, lays out
 * category pages in a paged ScrollLayout and wires the search and entry buttons. A banner reply
 * becomes an auto-scrolling ViewPager with one dot per image. A single-thread scheduler advances
 * currentItem every 5 seconds and posts to mHandler, which moves the pager. The page listener
 * writes currentItem back when the user swipes, so the next tick continues from there. Search
 * replies and banner taps hand off to list or detail fragments through the host's
 * replaceCurrentTab. Common.mShopType, the screen metrics and the category list are static state
 * shared with other code.
 */
package com.ixbedor.sm.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.PCheckActivity;
import com.ixbedor.sm.R;
import com.ixbedor.sm.adapter.BannerAdapter;
import com.ixbedor.sm.adapter.CategoryAdapter;
import com.ixbedor.sm.entity.BannerInfo;
import com.ixbedor.sm.entity.CategoryInfo;
import com.ixbedor.sm.ui.PageControlView;
import com.ixbedor.sm.ui.ScrollLayout;
import com.ixbedor.sm.util.BitmapHelper;
import com.ixbedor.sm.util.Log;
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

/**
 * 首页
 */
public class FragmentUserHome extends BaseFragment implements
		android.view.View.OnClickListener {

	/**
	 * Passed as the tag of the tab being replaced in every replaceCurrentTab call, and to each
	 * CategoryAdapter.
	 */
	public final static String Tag = "FragmentUserHome";

	/**
	 * Only used as the page index inside showTypeView; afterwards it holds the last page built.
	 */
	private int currentPage = 0;
	/** Scroll layout container */
	private ScrollLayout mScrollLayout;
	/** 分页指示 */
	private PageControlView mPageControl;

	/** 添加分类数据 */
	private RelativeLayout mTypeBar;

	private View rlSearch;
	private EditText etSearch;
	private ImageView mIvHome;
	/** 入驻企业 */
	private LinearLayout mLlEnterBar;

	private Button mBtnShop;
	private Button mBtnProxy;
	private Button mBtnFactory;
	private Button mBtnLifeNews;

	private ViewPager viewPager;// 滑动的图片
	private List<ImageView> ivBanners;
	private List<ImageView> ivDots;// 圆点
	private LinearLayout llDots;
	private BannerAdapter bannerAdapter;
	
	/**
	 * Rebuilt from each banner reply; cleared first so a repeated reply replaces the list instead
	 * of appending.
	 */
	private ArrayList<BannerInfo> banners;

	// 创建一个线程池，以便延时实现图片的滚动
	private ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * Only a completed load sets the bitmap; a failed load leaves the ImageView as it was.
	 */
	private BitmapLoadCallBack<ImageView> mCallBack = new BitmapLoadCallBack<ImageView>() {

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
		mActivity = getActivity();
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.fragment_user_home, null);
		// Must run before initView and showTypeView, which size views from mCurHeightPixels and
		// mCurDensity.
		initScreenData();
		// 请求banner数据
		reqBanner();
		// 初始化控件
		initView();
		// 获取分类数据
		Common.initCategory();
		// Needs mScrollLayout and mPageControl, so it comes after initView.
		showTypeView(Common.categorys);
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

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the auto-scroll task so it no longer posts page changes once the view is
		// destroyed.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
	}

	private void initScreenData() {
		DisplayMetrics metric = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		Common.mCurHeightPixels = metric.heightPixels; // 屏幕高度（像素）
		Common.mCurWidthPixels = metric.widthPixels; // 屏幕宽度（像素）
		Common.mCurDensity = metric.density; // 屏幕密度

		Log.d(Tag, "Common.mCurHeightPixels->" + Common.mCurHeightPixels);
		Log.d(Tag, "Common.mCurDensity->" + Common.mCurDensity);

		// Picks a scale bucket from density, e.g. 1.5 gives 50, 2.0 gives 80 and 3.0 gives 100.
		if (Common.mCurDensity <= 1.5f) {
			Common.scale = 50;
		} else if (Common.mCurDensity > 1.5f && Common.mCurDensity <= 2.0f) {
			Common.scale = 80;
		} else if (Common.mCurDensity > 2.0f) {
			Common.scale = 100;
		}
	}

	private void initView() {
		mScrollLayout = (ScrollLayout) rootView
				.findViewById(R.id.ScrollLayout);
		mScrollLayout.setBackgroundColor(Color.TRANSPARENT);
		mPageControl = (PageControlView) rootView.findViewById(R.id.pageControl);
		mPageControl.setBackgroundColor(Color.TRANSPARENT);
		mTypeBar = (RelativeLayout) rootView.findViewById(R.id.typebar);
		mTypeBar.setBackgroundColor(Color.TRANSPARENT);

		rlSearch = rootView.findViewById(R.id.rl_search);
		rlSearch.setOnClickListener(this);
		etSearch = (EditText) rootView.findViewById(R.id.et_search);
		mIvHome = (ImageView) rootView.findViewById(R.id.iv_home);
		mIvHome.setOnClickListener(this);
		mLlEnterBar = (LinearLayout) rootView.findViewById(R.id.ll_enterBar);

		// The enter bar gets the height left after 500 dp. At 1920 px and density 3.0 that is 1920
		// − 1500 = 420 px, which is applied because it exceeds 60 dp (180 px); otherwise the
		// layout's own height stays.
		int height = (int) (Common.mCurHeightPixels - 500 * Common.mCurDensity);
		Log.d(Tag, "height->" + height);
		if (height > (60 * Common.mCurDensity)) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					height);
			mLlEnterBar.setLayoutParams(lp);
		}

		mBtnShop = (Button) rootView.findViewById(R.id.btn_shopEnter);
		mBtnProxy = (Button) rootView.findViewById(R.id.btn_proxyEnter);
		mBtnFactory = (Button) rootView.findViewById(R.id.btn_factoryEnter);
		mBtnLifeNews = (Button) rootView.findViewById(R.id.btn_lifeinfo);
		mBtnShop.setOnClickListener(this);
		mBtnProxy.setOnClickListener(this);
		mBtnFactory.setOnClickListener(this);
		mBtnLifeNews.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.rl_search:
			searchProduct();
			break;
		case R.id.btn_shopEnter:
			intent = new Intent(getActivity(), PCheckActivity.class);
			// The "type" extra tells PCheckActivity which button was pressed: 1 for shop, 2 for
			// proxy, 3 for factory.
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.btn_proxyEnter:
			intent = new Intent(getActivity(), PCheckActivity.class);
			intent.putExtra("type", 2);
			startActivity(intent);
			break;
		case R.id.btn_factoryEnter:
			intent = new Intent(getActivity(), PCheckActivity.class);
			intent.putExtra("type", 3);
			startActivity(intent);
			break;
		case R.id.btn_lifeinfo:
			OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
			FloorLifeNewsFragment frag = new FloorLifeNewsFragment();
			host.replaceCurrentTab(frag, FragmentUserHome.Tag,
					"FloorLifeNewsFragment");
			break;
		}
	}

	private void showTypeView(ArrayList<CategoryInfo> list) {
		// Ceiling division: if PAGE_SIZE were 8, 19 categories give 19 / 8 = 2 plus one for the
		// remainder, so 3 pages; an empty list builds no pages.
		int pageNo = list.size() / Common.PAGE_SIZE;
		if (list.size() % Common.PAGE_SIZE != 0) {
			pageNo++;
		}
		Log.d(Tag, "pageNo>>" + pageNo + "list.size>>" + list.size());

		GridView appPage;
		for (int i = 0; i < pageNo; i++) {
			ArrayList<CategoryInfo> typePList = new ArrayList<CategoryInfo>();

			currentPage = i;
			float typeCount;
			// Full pages take PAGE_SIZE items and the last page takes the remainder, e.g. 19 − 2 ×
			// 8 = 3.
			if (list.size() - (currentPage * Common.PAGE_SIZE) >= Common.PAGE_SIZE) {
				typeCount = Common.PAGE_SIZE;
			} else {
				typeCount = list.size() - (currentPage * Common.PAGE_SIZE);
			}
			for (int j = 0; j < typeCount; j++) {
				typePList.add(list.get(currentPage * Common.PAGE_SIZE + j));
			}

			appPage = new GridView(mActivity);
			appPage.setAdapter(new CategoryAdapter(mActivity, typePList, appPage, Tag));
			appPage.setNumColumns(Common.NUM_COLUMNS);
			appPage.setVerticalSpacing((int) (5 * Common.mCurDensity));
			appPage.setPadding((int) (7 * Common.mCurDensity), 0,
					(int) (7 * Common.mCurDensity), 0);
			appPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
			// Each GridView becomes one screen of the ScrollLayout; the page control is bound only
			// after every page has been added.
			mScrollLayout.addView(appPage);
		}
		mPageControl.bindScrollViewGroup(mScrollLayout);
	}

	/**
	 * id is the product id; name, id and shopId travel to the detail fragment in its argument
	 * bundle.
	 */
	public void changeToFloorProductDetailFragment(String name, int id,int shopid) {
		//id:productid
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorProductDetailFragment frag = new FloorProductDetailFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putInt("id", id);
		args.putInt("shopId", shopid);
		frag.setArguments(args);
		host.replaceCurrentTab(frag, FragmentUserHome.Tag,
				"FloorProductDetailFragment");
	}

	/**
	 * 店铺详情
	 * 
	 * @param shopId
	 */
	public void changeToFloorBannerShopDetailFragment(int shopId) {
		Log.d(Tag, "changeToFloorBannerShopDetailFragment>>" + shopId);
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorBannerShopDetailFragment frag = new FloorBannerShopDetailFragment();
		Bundle args = new Bundle();
		args.putInt("shopId", shopId);
		frag.setArguments(args);
		host.replaceCurrentTab(frag, FragmentUserHome.Tag,
				"FloorBannerShopDetailFragment");
	}

	/**
	 * 请求banner数据
	 */
	private void reqBanner() {
		// The request carries the current Common.mShopType, which a successful login sets to "0".
		mList = ProtocolUtil.getMainPair(Common.mShopType);
		post("http://www.server.example:80/palm/index", ProtocolUtil.POST_MAIN);
	}

	/**
	 * 搜索产品
	 */
	private void searchProduct() {
		// Empty text shows a toast and sends nothing; whitespace-only text is still sent.
		if (etSearch.getText().toString().equals("")) {
			Common.showToast(mActivity, "请输入产品名称");
		} else {
			mList = ProtocolUtil.getProductSearchPair(etSearch.getText().toString()
				, Common.longitude + "", Common.latitude + "",Common.mShopType);
			post("http://www.server.example:80/palm/product/search", ProtocolUtil.POST_ProductSearch);
		}
	}

	public void changeToFloorProductsFragment(String content) {
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorProductsFragment frag = new FloorProductsFragment();
		Bundle args = new Bundle();
		// Reads the search box when the reply arrives, so text edited while the request was
		// pending is what gets passed; the raw reply goes along as "productSearch", with id fixed
		// at 0.
		args.putString("name", etSearch.getText().toString());
		args.putInt("id", 0);
		args.putString("productSearch", content);
		frag.setArguments(args);
		host.replaceCurrentTab(frag, FragmentUserHome.Tag,
				"FloorProductsFragment");
	}

	@Override
	protected void onHandleHttpResult(String content, int requestCode)
			throws JSONException {
		if (requestCode == ProtocolUtil.POST_MAIN) {
			handleBanner(content);
		} else if (requestCode == ProtocolUtil.POST_ProductSearch) {
			changeToFloorProductsFragment(content);
		}
	}

	private void handleBanner(String content) throws JSONException {
		Log.d(Tag, "handleBanner->" + content);
		if (banners == null) {
			banners = new ArrayList<BannerInfo>();
		}
		banners.clear();
		JSONObject jsonr = new JSONObject(content);
		// A missing "banner" array or field throws JSONException inside the loop, before the pager
		// is rebuilt, so the previously shown banners stay on screen.
		JSONArray arrayBanner = jsonr.getJSONArray("banner");
		Log.d(Tag, "arrayBanner>>" + arrayBanner.toString());
		for (int i = 0; i < arrayBanner.length(); i++) {
			JSONObject json = arrayBanner.getJSONObject(i);
			BannerInfo b = new BannerInfo();
			b.setProductId(json.getInt("productId"));
			b.setImgUrl(json.getString("imgUrl"));
			b.setShopId(json.getInt("shopId"));
			b.setShopType(json.getInt("shopType"));
			Log.d(Tag, "productId>>" + b.getProductId()+ "||shopId>>" + b.getShopId());
			banners.add(b);
		}

		if (ivBanners == null) {
			ivBanners = new ArrayList<ImageView>();
		}
		if (ivDots == null) {
			ivDots = new ArrayList<ImageView>();
		}

		ivBanners.clear();
		ivDots.clear();

		viewPager = (ViewPager) rootView.findViewById(R.id.vp_banner);
		// The adapter receives ivBanners while it is still empty; the images are added below, and
		// notifyDataSetChanged at the end makes the pager show them.
		bannerAdapter = new BannerAdapter(ivBanners);
		viewPager.setAdapter(bannerAdapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

		llDots = (LinearLayout) rootView.findViewById(R.id.ll_dots);
		// Dots are 12 dp square with 5 dp side margins, e.g. 24 px and 10 px at density 2.0.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (12 * Common.mCurDensity),
				(int) (12 * Common.mCurDensity));
		lp.leftMargin = (int) (5 * Common.mCurDensity);
		lp.rightMargin = (int) (5 * Common.mCurDensity);

		for (int i = 0; i < banners.size(); i++) {
			ImageView iv = new ImageView(mActivity);
			// The view id carries the product id and the tag carries the shop id.
			iv.setId(banners.get(i).getProductId());
			iv.setTag(banners.get(i).getShopId());
			Log.d(Tag, i + "url" + banners.get(i).getImgUrl());
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			Log.d(Tag, i + "->" + banners.get(i).getImgUrl());
			BitmapHelper.getBitmapUtils(mActivity).display(iv,
					banners.get(i).getImgUrl(), mCallBack);
			ivBanners.add(iv);
			
			final ImageView dot = new ImageView(mActivity);
			ivDots.add(dot);
			llDots.addView(dot, lp);
			
			// Copied into final locals so the click listener below can use this banner's values.
			final int shopId = banners.get(i).getShopId();
			final int proId = banners.get(i).getProductId();
			final int shopType = banners.get(i).getShopType();
			
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A shopType of 2 opens the shop details; any other value opens product
					// details with an empty name.
					if(shopType == 2){
						changeToFloorBannerShopDetailFragment(shopId);
					}else{
						changeToFloorProductDetailFragment("", proId, shopId);
					}
				}
			});
		}

		// Marks the first dot as selected to match the pager's first item; the rest are set to
		// normal.
		if (ivDots.size() != 0) {
			ivDots.get(0).setBackgroundResource(R.drawable.img_dot_selected);
		}
		for (int i = 1; i < ivDots.size(); i++) {
			ivDots.get(i).setBackgroundResource(R.drawable.img_dot_normal);
		}

		bannerAdapter.notifyDataSetChanged();

		// Shuts down the previous scheduler so only one task drives the pager after a repeated
		// reply.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		// 4秒后开始，每5秒切换一次图片显示
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The first advance comes 4 seconds after the reply and then every 5 seconds.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 4, 5, TimeUnit.SECONDS);
	}

	/**
	 * Written by the scheduler thread and by the page listener on the UI side; both synchronize on
	 * viewPager when writing it.
	 */
	private int currentItem = 0;

	private class ScrollTask implements Runnable {

		@Override
		public void run() {
			synchronized (viewPager) {
				// Wraps to the first banner after the last, e.g. with 3 banners index 2 becomes 0.
				currentItem = (currentItem + 1) % ivBanners.size();
				// The view is not touched from this thread; the empty message makes mHandler apply
				// currentItem on the thread it was created on.
				mHandler.obtainMessage().sendToTarget();
			}
		}

	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Index of the dot currently shown as selected, so it can be reset when another page is
		 * chosen.
		 */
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
				// Stores the swiped position so the next scheduled advance continues from this
				// page.
				currentItem = position;
			}
			ivDots.get(oldPosition).setBackgroundResource(
					R.drawable.img_dot_normal);
			ivDots.get(position).setBackgroundResource(
					R.drawable.img_dot_selected);
			oldPosition = position;
		}

	}

	/**
	 * Created with the no-argument constructor, so it runs on the Looper of the thread that
	 * constructs the fragment; it reads currentItem when each message is handled.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};

}

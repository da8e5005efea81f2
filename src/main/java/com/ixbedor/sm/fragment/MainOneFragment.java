/*
 * Builds the home screen. On view creation it stores screen metrics in shared Common fields,
 * requests banner data, sets up the bottom bar and search controls, and splits the categories into
 * pages of grids inside a ScrollLayout. Server replies arrive in onHandleHttpResult, which sends
 * the main-page reply to handleBanner and the search reply to a product-list fragment.
 * handleBanner fills the banner ViewPager and its dot indicators, then starts a scheduler that
 * advances currentItem and posts to mHandler, which moves the pager. Every navigation casts the
 * host activity to OnChangeFloorInterface and replaces the current tab.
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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.SOpenShopActivity;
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
 * Clicks on the home icon, search area and both bottom-bar entries all come to onClick, which
 * tells them apart by view id.
 */
public class MainOneFragment extends BaseFragment implements View.OnClickListener{
	private ScrollLayout mScrollLayout;
	private PageControlView mPageControl;
	private RelativeLayout mTypeBar;
	public static final String Tag="MainOneFragment";
	private ImageView mIvHome;
	private View rlSearch;
	private EditText etSearch;
	
	/**
	 * Only showTypeView writes this; it holds the index of the category page being built.
	 */
	private int currentPage=0;
	
	private LinearLayout llDots;
	private ArrayList<BannerInfo> banners;//轮播图片数据
	private List<ImageView> ivDots;
	private List<ImageView> ivBanners;
	
	private ViewPager viewPager;
	private BannerAdapter bannerAdapter;
	
	/**
	 * 底部菜单栏
	 */
	private View mBottomBar;
	
	private RelativeLayout rlOpenShop;  //底部开店
	private RelativeLayout rlFindSupply;//底部找货
	
	/**
	 * Shared by every banner image load. A finished load puts the bitmap into its own ImageView,
	 * and a failed load leaves that view unchanged.
	 */
	private BitmapLoadCallBack<ImageView> mCallBack=new BitmapLoadCallBack<ImageView>() {
		@Override
		public void onLoadStarted(ImageView container, String uri,
				BitmapDisplayConfig config) {
			super.onLoadStarted(container, uri, config);
		}

		@Override
		public void onLoadFailed(ImageView arg0, String arg1, Drawable arg2) {

		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,Bitmap bitmap, BitmapDisplayConfig config,BitmapLoadFrom from) {
			container.setImageBitmap(bitmap);
		}
	};

	/**
	 * The order matters: mActivity must be set before initScreenData reads the display, and
	 * showTypeView needs Common.mCurDensity from initScreenData and mScrollLayout from initView.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity=getActivity();
		rootView=(RelativeLayout) inflater.inflate(R.layout.p_fragment_mainone, null);
		initScreenData();
		reqBanner();
		initBottomBar();
		initView();
		//初始化分类信息
	    Common.initCategory();
	    //显示分类信息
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
	 /**
	  * Shutting the scheduler down stops further periodic ScrollTask runs, so nothing keeps moving
	  * a pager whose view is gone.
	  */
	 @Override
	 public void onDestroyView() {
		 super.onDestroyView();
		 if (scheduledExecutorService != null) {
			 scheduledExecutorService.shutdown();
		 }
	 }
	/**
	 * 初始化屏幕数据
	 */
	private void initScreenData() {
		DisplayMetrics metric = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		Common.mCurHeightPixels = metric.heightPixels;
		Common.mCurWidthPixels = metric.widthPixels;
		Common.mCurDensity = metric.density;
		// Each density falls into exactly one branch: 1.5 gives 50, 2.0 gives 80 and 3.0 gives
		// 100.
		if(Common.mCurDensity <=1.5f){
			Common.scale = 50;
		}
		else if(Common.mCurDensity > 1.5f && Common.mCurDensity <=2.0f){
			Common.scale = 80;
		}
		else if(Common.mCurDensity > 2.0f){
			Common.scale = 100;
		}
	}

	
	/**
	 * 初始化底部菜单栏
	 */
	private void initBottomBar() {
		mBottomBar=rootView.findViewById(R.id.ll_bottombar);
		// The bottom bar shows only when the shop type string is exactly "0"; every other value
		// hides it.
		if (Common.mShopType.equals("0")) {
			mBottomBar.setVisibility(View.VISIBLE);
		}else{
            mBottomBar.setVisibility(View.GONE);
        }
		rlOpenShop=(RelativeLayout) rootView.findViewById(R.id.rl_openShop);
		rlFindSupply=(RelativeLayout) rootView.findViewById(R.id.rl_findSupply);
		rlOpenShop.setOnClickListener(this);
		rlFindSupply.setOnClickListener(this);
	}


	private void initView(){
		this.mScrollLayout = (ScrollLayout)rootView.findViewById(R.id.ScrollLayout);
		this.mScrollLayout.setBackgroundColor(Color.TRANSPARENT);
		this.mPageControl = (PageControlView)rootView.findViewById(R.id.pageControl);
		this.mPageControl.setBackgroundColor(Color.TRANSPARENT);
		this.mTypeBar=(RelativeLayout)rootView.findViewById(R.id.typebar);
		this.mTypeBar.setBackgroundColor(Color.TRANSPARENT);
		//跳转搜索框
		rlSearch=rootView.findViewById(R.id.rl_search);
		rlSearch.setOnClickListener(this);
		//搜索输入框
		etSearch=(EditText)rootView.findViewById(R.id.et_search);
		//返回键
		mIvHome=(ImageView)rootView.findViewById(R.id.iv_home);
		mIvHome.setOnClickListener(this);

	}

	
	/**
	 * The page count is the ceiling of size / PAGE_SIZE. If PAGE_SIZE were 8 and there were 19
	 * categories, this gives 2, the remainder 3 raises it to 3, and the pages hold 8, 8 and 3
	 * items. An empty list builds no pages.
	 */
	private void showTypeView(ArrayList<CategoryInfo> list){
		int pageNo=(list.size()/Common.PAGE_SIZE);
		if (list.size()%Common.PAGE_SIZE!=0) {
			pageNo=pageNo+1;
		}
		Log.d(Tag, "pageNo>>"+pageNo+"list.size>>"+list.size());
		for(int i=0;i<pageNo;++i){
			ArrayList<CategoryInfo> typePList=new ArrayList<CategoryInfo>();
			currentPage=i;
			float typeCount=0;
			// Full pages take PAGE_SIZE items and the last partial page takes only what is left,
			// so the index currentPage*PAGE_SIZE+j never passes the end of the list.
			if ((list.size()-currentPage*Common.PAGE_SIZE)>=Common.PAGE_SIZE) {
				typeCount=Common.PAGE_SIZE;
			}else{
				typeCount=(list.size()-currentPage*Common.PAGE_SIZE);
			}
			for(int j=0;j<typeCount;++j){
				typePList.add(list.get(currentPage*Common.PAGE_SIZE+j));
			}
			GridView appPage = new GridView(mActivity);
			appPage.setAdapter(new CategoryAdapter(mActivity,typePList,appPage,"MainOneFragment"));
			appPage.setNumColumns(Common.NUM_COLUMNS);
			appPage.setVerticalSpacing((int)(10*Common.mCurDensity));
			appPage.setPadding((int)(2*Common.mCurDensity), 0, (int)(10*Common.mCurDensity), 0);
			appPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
			mScrollLayout.addView(appPage);
		}
		// This runs after every page grid has been added, so the control is bound once the whole
		// set of pages exists.
		mPageControl.bindScrollViewGroup(mScrollLayout);
		
	}
	
	/**
	 * A banner click passes an empty name here; the target fragment reads the keys "name", "id"
	 * and "shopId".
	 */
	public void changeToFloorProductDetailFragment(String name,int id,int shopid) {
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorProductDetailFragment frag = new FloorProductDetailFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putInt("id", id);
		args.putInt("shopId", shopid);
		frag.setArguments(args);
		host.replaceCurrentTab(frag, "MainOneFragment", "FloorProductDetailFragment");
	}
	
	public void changeToFloorBannerShopDetailFragment(int shopId) {
		Log.d(Tag, "changeToFloorBannerShopDetailFragment>>"+shopId);
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorBannerShopDetailFragment frag = new FloorBannerShopDetailFragment();
		Bundle args = new Bundle();
		args.putInt("shopId", shopId);
		frag.setArguments(args);
		host.replaceCurrentTab(frag, "MainOneFragment", "FloorBannerShopDetailFragment");
	}

	
	/**
	 * mList is set to the main-page parameters for the current shop type just before the post.
	 * onHandleHttpResult tells the reply apart by the POST_MAIN code.
	 */
	private void reqBanner(){
		mList = ProtocolUtil.getMainPair(Common.mShopType);
		post("http://www.shop.example:80/palm/index", ProtocolUtil.POST_MAIN);
	}

	
	private void searchProduct(){
		// Empty text shows a toast and sends nothing. Text made only of spaces is not empty, so it
		// is sent.
		if (etSearch.getText().toString().equals("")) {
			Common.showToast(mActivity, "请输入产品名称");
		}else{
			// Longitude and latitude are joined to "" to turn them into the string parameters the
			// pair builder takes.
			mList = ProtocolUtil.getProductSearchPair(etSearch.getText().toString(),Common.longitude+"",Common.latitude+"",Common.mShopType);
			post("http://www.shop.example:80/palm/product/search", ProtocolUtil.POST_ProductSearch);
		}
		
	}
	
	/**
	 * The "name" argument is read from the search box when the reply arrives, not from content.
	 * The raw reply string goes in as "productSearch" and id is always 0.
	 */
	public void changeToFloorProductsFragment(String content) {
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		FloorProductsFragment frag = new FloorProductsFragment();
		Bundle args = new Bundle();
		args.putString("name", etSearch.getText().toString());
		args.putInt("id", 0);
		args.putString("productSearch", content);
		frag.setArguments(args);
		host.replaceCurrentTab(frag, "MainOneFragment", "FloorProductsFragment");
	}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch (id) {
		case R.id.iv_home:
			// The home icon finishes the whole host activity, not just this fragment.
			mActivity.finish();
			break;
		case R.id.rl_search:
			 searchProduct();
			break;
		case R.id.rl_openShop:
			Intent intent=new Intent(mActivity,SOpenShopActivity.class);
			mActivity.startActivity(intent);
			break;
		case R.id.rl_findSupply:
			OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
			FloorShopCarFragment frag = new FloorShopCarFragment();
			host.replaceCurrentTab(frag, "MainOneFragment", "FloorShopCarFragment");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onHandleHttpResult(String content,int arg) throws JSONException {
		// Only the main-page and product-search codes are handled; replies with any other code are
		// ignored.
		if (arg==ProtocolUtil.POST_MAIN) {//首页请求结果
			handleBanner(content);
		}else if (arg==ProtocolUtil.POST_ProductSearch) {
			changeToFloorProductsFragment(content);
		}
	}
	
	/**
	 * 首页广告图像返回处理
	 * @param content
	 * @throws JSONException
	 */
	private void handleBanner(String content) throws JSONException{
		Log.d(Tag, "handleBanner->"+content);
		// The list is reused across replies and cleared, so it holds only the latest reply's
		// banners.
		if(banners==null){
			banners=new ArrayList<BannerInfo>();
		}
		banners.clear();

		JSONObject jsonr = new JSONObject(content);
		// A missing "banner" array, or a missing field in any entry, throws JSONException out of
		// this method.
		JSONArray arrayBanner=jsonr.getJSONArray("banner");
		Log.d(Tag, "arrayBanner>>"+arrayBanner.toString());
		
		for (int i=0;i<arrayBanner.length();++i) {
			JSONObject json = arrayBanner.getJSONObject(i);
			BannerInfo b=new BannerInfo();
			b.setProductId(json.getInt("productId"));
			b.setImgUrl(json.getString("imgUrl"));
			b.setShopId(json.getInt("shopId"));
			b.setShopType(json.getInt("shopType"));
			Log.d(Tag, "productId>>"+b.getProductId()+"||shopId>>"+b.getShopId());
			banners.add(b);
		}
		
		if(ivBanners==null){
			ivBanners=new ArrayList<ImageView>();
		}
		if(ivDots==null){
			ivDots=new ArrayList<ImageView>();
		}
		ivBanners.clear();
		ivDots.clear();
		viewPager=(ViewPager) rootView.findViewById(R.id.vp_banner);
		// The adapter wraps the just-cleared ivBanners list, which the loop below fills;
		// notifyDataSetChanged after the loop reports the new items.
		bannerAdapter = new BannerAdapter(ivBanners);
		viewPager.setAdapter(bannerAdapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());

		//初始窗口下的小圆点
		llDots=(LinearLayout) rootView.findViewById(R.id.ll_dots);
		//用来向LinearLayout添加小点时使用
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)(12*Common.mCurDensity),(int)(12*Common.mCurDensity));
		lp.leftMargin=(int)(5*Common.mCurDensity);
		lp.rightMargin=(int)(5*Common.mCurDensity);
		for (int i=0;i<banners.size();++i) {
			ImageView iv=new ImageView(mActivity);
			// Each banner view carries its product id as view id and its shop id as tag.
			iv.setId(banners.get(i).getProductId());
			iv.setTag(banners.get(i).getShopId());
			Log.d(Tag, i+"url"+banners.get(i).getImgUrl());
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			Log.d(Tag, i+"->"+banners.get(i).getImgUrl());
			//获取图形上下文，调用显示xUtil的图片函数，并设置加载图片失败还是成功的回调函数监听处理
			BitmapHelper.getBitmapUtils( mActivity).display(iv, banners.get(i).getImgUrl(),mCallBack);
			ivBanners.add(iv);

			//小圆点
			ImageView dot=new ImageView(mActivity);
			ivDots.add(dot);
			llDots.addView(dot,lp);


			// These values are copied into finals so each click listener keeps its own banner's
			// ids.
			final int shopId=banners.get(i).getShopId();
			final int proId=banners.get(i).getProductId();
			final int shopType=banners.get(i).getShopType();
			
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Shop type 2 opens the shop detail screen. Every other type opens the product
					// detail for that product and shop.
					if(shopType==2){
						changeToFloorBannerShopDetailFragment(shopId);
					}else{
						changeToFloorProductDetailFragment("",proId,shopId);
						}
				}
			});
		}
		
		// The first dot starts selected and the rest normal, which matches the new listener's
		// oldPosition of 0.
		if (ivDots.size()!=0) {
			ivDots.get(0).setBackgroundResource(R.drawable.img_dot_selected);
		}
		for (int i=1;i<ivDots.size();++i) {
			ivDots.get(i).setBackgroundResource(R.drawable.img_dot_normal);

		}
		
		bannerAdapter.notifyDataSetChanged();
		// Any earlier scheduler is shut down before a new one is made, so repeated main-page
		// replies don't stack several scroll timers.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();  
		// The first auto-scroll comes after 4 seconds, then one every 5 seconds.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 4, 5, TimeUnit.SECONDS); 
	}
	
	/**
	 * 启动 每个五秒钟自动轮播一次
	 */
	private ScheduledExecutorService scheduledExecutorService; 
	private int currentItem=0;
	/**
	 * Runs on the scheduler's thread, so it only works out the next index and leaves the pager
	 * move to mHandler.
	 */
	private class ScrollTask implements Runnable {  
		  
        public void run() {  
            // viewPager is the lock shared with onPageSelected, so the timer's step and a manual
            // swipe never write currentItem at the same moment.
            synchronized (viewPager) {  
                // The index wraps around: with 3 banners it goes 0, 1, 2, 0.
                currentItem = (currentItem + 1)%ivBanners.size();  
                mHandler.obtainMessage().sendToTarget();          
            }  
        }  
  
    }  
  
    /**
     * 配合 ScheduledExecutorService定时器使用，获取播放时当前应显示广告的下icon
     */
    private Handler mHandler=new Handler(){
    	
    	public void handleMessage(Message msg) {
    		// Moving the pager here fires onPageSelected, which updates the dots and writes
    		// currentItem again.
    		viewPager.setCurrentItem(currentItem);  
    		
    	};
    };
    
    /**
     * 滑动时的窗口监听器
     *
     */
    private class MyPageChangeListener  implements ViewPager.OnPageChangeListener{
    	/**
    	 * Remembers which dot is currently selected so the next selection can reset it to normal.
    	 */
    	private int oldPosition=0;//上一个位置
    	
    	/*
		 * This method will be invoked when a new page becomes selected.
		 * 当页面显示时执行，position为页面索引
		 */
		@Override
		public void onPageSelected(int position) {
			synchronized (viewPager) {
				// A manual swipe resets the shared index, so the next timer tick goes on from the
				// swiped page instead of jumping back.
				currentItem=position;
			}
			
			//将前个位置显示的icon修改为未选中
			ivDots.get(oldPosition).setBackgroundResource(R.drawable.img_dot_normal);
			
			//将当前位置显示的icon修改为选中
			ivDots.get(position).setBackgroundResource(R.drawable.img_dot_selected);
			
			//记录换过后当前位置
			oldPosition=position;
		
		}

		/*
		 * This method will be invoked when the current page is scrolled
		 * 当页面内容滚动时执行，ARG0为当前位置
		 */
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

    }

}

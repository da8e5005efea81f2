/*
 * Shows a map centred on Common's latitude and longitude and geocodes an address typed into a text
 * box, starting with Common.address. onCreate sets up the map engine manager and the map view.
 * init then registers a search listener whose address callback moves the map, marks the point and,
 * for geocoding results, writes the coordinates and address into Common's map fields. Lifecycle
 * methods forward pause, resume, state saving and destruction to the map view, manager and search
 * object. A general listener reports network and permission errors and closes the screen on a
 * permission failure.
 */
package com.ixbedor.sm;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ixbedor.sm.util.ExitApplication;
import com.umeng.analytics.MobclickAgent;

public class SMyMapActivity extends Activity{
	private String Tag = "SMyMapActivity";
	private Activity mActivity;
	/**
	 * Created in onCreate only while null; released and nulled in onDestroy.
	 */
	BMapManager mBMapMan=null;//地图引擎管理
	MapView mMapView=null;//地图
	
	Button mBtnGeoCode=null;//搜索
	private EditText etAddress;//地址输入框
	private Button mBtnBack;
	/**
	 * Latitude and longitude in degrees of the latest geocode result, also shown in the two text
	 * views.
	 */
	private double lat;
	private double lon;
	private TextView tvLatitude;
	private TextView tvLongitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = SMyMapActivity.this;
		// The manager is created and initialised ahead of setContentView, so it exists before the
		// layout's MapView is inflated.
		if(mBMapMan == null){
			mBMapMan = new BMapManager(getApplicationContext());
			mBMapMan.init(new MyGeneralListener());//注册监听
		}
		setContentView(R.layout.sm_layout_baidumap);
		mMapView = (MapView)findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		MapController mMapController=mMapView.getController();
		
		// GeoPoint takes integer microdegrees: a latitude of 31.2304 becomes 31230400. The cast
		// drops anything past six decimals.
		GeoPoint point =new GeoPoint((int)(Common.latitude*1E6),(int)(Common.longitude*1E6));//中心点，就是显示在地图中央的位置
		mMapController.enableClick(true);
		mMapController.setCenter(point);
		mMapController.setZoom(12); //设置地图zoom级别
		mMapView.refresh();
		
		tvLatitude = (TextView)findViewById(R.id.tv_latitude);
		tvLongitude = (TextView)findViewById(R.id.tv_longitude);
		tvLatitude.setText(Common.latitude + "");
		tvLongitude.setText(Common.longitude + "");
		
		init();
		ExitApplication.getInstance().addActivity(this);
	}
	
	private void init() {
		mSearch = new MKSearch();
		// Only onGetAddrResult reacts; the other search callbacks are left empty.
		mSearch.init(mBMapMan, new MKSearchListener() {
			
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
				
			}
			
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
				
			}
			
			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
				
			}
			
			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
				
				
			}
			
			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {
				
				
			}
			
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
				
			}
			
			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
				
			}
			
			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
				
			}
			
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				// A nonzero error shows its code and returns, leaving the map and the Common
				// fields unchanged. On success the map animates to the point, and all existing
				// overlays are cleared and replaced by one overlay holding a single marker, so
				// only the latest result stays marked.
				if (error != 0) {
					String str = String.format("错误号：%d", error);
					Toast.makeText(mActivity, str, Toast.LENGTH_SHORT).show();
					return;
				}
				//地图移动到该点
				mMapView.getController().animateTo(res.geoPt);
				
				// Per the comment above, type 0 is an address-to-coordinate result. Only then are
				// the microdegrees converted back (e.g. 39915000 / 1e6 = 39.915) and saved into
				// Common, along with the text box's current contents.
				if (res.type == 0) {
					//地理编码：通过地址检索坐标点
					lat = res.geoPt.getLatitudeE6()/1e6;
					lon = res.geoPt.getLongitudeE6()/1e6;
					String strInfo = String.format("纬度：%f 经度：%f",
							res.geoPt.getLatitudeE6() / 1e6, res.geoPt.getLongitudeE6() / 1e6);
					Toast.makeText(mActivity, strInfo, Toast.LENGTH_LONG).show();
					tvLatitude.setText(lat+"");
					tvLongitude.setText(lon+"");
					Common.mapAddress = etAddress.getText().toString();
					Common.mapLatitude = lat;
					Common.mapLongitude = lon;
				}
				// 生成ItemizedOverlay图层用来标注结果点
				ItemizedOverlay<OverlayItem> itemOverlay = new ItemizedOverlay<OverlayItem>(null, mMapView);
				//生成Item
				OverlayItem item = new OverlayItem(res.geoPt, "", null);
				//得到需要标在地图上的资源
				Drawable marker = SMyMapActivity.this.getResources().getDrawable(R.drawable.icon_markf);
				//为maker定义位置和边界
				marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
				//给item设置marker
				item.setMarker(marker);
				//在图层上添加Item
				itemOverlay.addItem(item);
				//清除其他图层
				mMapView.getOverlays().clear();
				//在mapView中添加itemOverlay
				mMapView.getOverlays().add(itemOverlay);
				//执行刷新使生效
				mMapView.refresh();
			}
		});
		etAddress = (EditText)findViewById(R.id.geocodekey);
		// Common.mapAddress is reset to Common.address each time the screen opens, and that
		// address is geocoded at once, even if it is empty.
		Common.mapAddress = Common.address;
		etAddress.setText(Common.mapAddress);
		mSearch.geocode(Common.mapAddress, "");
		Log.d(Tag, "Common.mapAddress>>" + Common.mapAddress);
		mBtnGeoCode=(Button)findViewById(R.id.geocode);
		mBtnGeoCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				etAddress = (EditText)findViewById(R.id.geocodekey);
				// Blank input is refused with a toast. Any non-empty text is geocoded with an
				// empty city argument.
				if(!etAddress.getText().toString().equals("")){
					mSearch.geocode(etAddress.getText().toString(), "");
				}else{
					Common.showToast(mActivity, "请输入地址后再进行定位");
				}
			}
		});
		// Runs the handler above immediately, so the prefilled address is geocoded a second time,
		// or a toast appears if it is blank.
		mBtnGeoCode.performClick();
		
		mBtnBack = (Button)findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
	}
	
	/**
	 * Search module created in init and released in onDestroy.
	 */
	MKSearch mSearch = null;	//搜索模块
	@Override
	protected void onDestroy(){
		// Releases the map view, then the search object, then the manager. An exception from any
		// step ends the block and is caught with no action.
		try{
			super.onDestroy();
			if(mMapView!=null){
				mMapView.destroy();
			}
			if(mSearch!=null){
				mSearch.destory();
			}
			if(mBMapMan!=null){
				mBMapMan.destroy();
			    mBMapMan=null;
			}
		}catch(Exception e){}
	}
	
	@Override
	protected void onPause(){
		// The map view is paused and the manager stopped before super.onPause. onResume mirrors
		// this, resuming both before super.onResume.
		mMapView.onPause();
		if(mBMapMan!=null){
			mBMapMan.stop();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume(){
		mMapView.onResume();
		if(mBMapMan!=null){
			mBMapMan.start();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view saves and restores its own state through the same bundle.
		mMapView.onSaveInstanceState(outState);
	}   
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    mMapView.onRestoreInstanceState(savedInstanceState);
	}
	class MyGeneralListener implements MKGeneralListener {
		@Override
		public void onGetNetworkState(int iError) {
			// 2：网络连接错误，3：网络数据错误
			if (iError == 2) {
				Toast.makeText(mActivity, "您的网络出错啦！",
				Toast.LENGTH_LONG).show();
			} else if (iError == 3) {
				Toast.makeText(mActivity.getApplicationContext(), "输入正确的检索条件！",
				Toast.LENGTH_LONG).show();
			}
		}
		@Override
		public void onGetPermissionState(int iError) {
			// A nonzero permission state shows its code and closes the screen.
			if (iError != 0) {
				Toast.makeText(mActivity,
				"地图定位异常,请采用当前地址。"+iError, Toast.LENGTH_LONG).show();
				mActivity.finish();
			}
		}
	}
}

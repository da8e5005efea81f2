// Stand-in for the Baidu Map SDK 2: moves its MapView's centre and records its zoom.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private MapView mMapView;
	private boolean mClickEnabled;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void enableClick(boolean enable) {
		mClickEnabled = enable;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point, mMapView.mCenter);
	}

	public void animateTo(GeoPoint point) {
		mMapView.moveTo(point, mMapView.mCenter);
	}

	public void setZoom(float zoomLevel) {
		mMapView.mZoom = zoomLevel;
	}
}

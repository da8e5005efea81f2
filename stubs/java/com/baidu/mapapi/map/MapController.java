// Stand-in for the Baidu Map SDK 2: records centre and zoom on its MapView.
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
		mMapView.mCenter = point;
	}

	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
	}

	public void setZoom(float zoomLevel) {
		mMapView.mZoom = zoomLevel;
	}
}

// Stand-in for the Baidu Map SDK 2: shows a View above a point in the MapView's single popup slot.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {
	private MapView mMapView;

	// the listener is not called: the shown View handles its own clicks
	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		mMapView = mapView;
	}

	public void showPopup(View view, GeoPoint pt, int yOffset) {
		mMapView.showPopup(view, pt, yOffset);
	}

	public void hidePop() {
		mMapView.hidePopup();
	}
}

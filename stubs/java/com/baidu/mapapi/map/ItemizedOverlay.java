// Stand-in for the Baidu Map SDK 2: a layer of markers; MapView draws them and dispatches taps to onTap.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	Drawable mDefaultMarker;
	ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		mDefaultMarker = defaultMarker;
	}

	public void addItem(OverlayItem item) {
		mItems.add(item);
	}

	public void removeAll() {
		mItems.clear();
	}

	/** Called by MapView when the marker of the item at index (addItem order) is tapped. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Called by MapView when a tap hits no marker. */
	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}
}

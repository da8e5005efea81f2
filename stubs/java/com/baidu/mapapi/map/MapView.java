// Stand-in for the Baidu Map SDK 2: a plain map view that draws ItemizedOverlay markers on a blank background, hit-tests taps and follows drags.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Projection: a point is drawn at
 *   x = width / 2 + (lonE6 - centreLonE6) * scale,  y = height / 2 - (latE6 - centreLatE6) * scale,
 *   scale = 2^(zoom - 18) / 5 pixels per microdegree,
 * and each marker is centred on that point, so a tap at (x, y) hits it.
 */
public class MapView extends FrameLayout {
	GeoPoint mCenter = new GeoPoint(0, 0);
	float mZoom = 12;
	private MapController mController = new MapController(this);
	private List<Overlay> mOverlays = new ArrayList<Overlay>();
	private MKMapViewListener mListener;
	private View mPopup;
	private GeoPoint mPopupPoint;
	private int mPopupYOffset;
	private float mDownX, mDownY;
	private GeoPoint mDownCenter;
	private boolean mDragged;

	public MapView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public void refresh() {
		requestLayout();
		invalidate();
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		mListener = listener;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void destroy() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	void showPopup(View view, GeoPoint pt, int yOffset) {
		hidePopup();
		mPopup = view;
		mPopupPoint = pt;
		mPopupYOffset = yOffset;
		addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void hidePopup() {
		if (mPopup != null) {
			removeView(mPopup);
			mPopup = null;
		}
	}

	private float scale() {
		return (float) (Math.pow(2, mZoom - 18) / 5);
	}

	private int screenX(GeoPoint pt) {
		return Math.round(getWidth() / 2f + (pt.getLongitudeE6() - mCenter.getLongitudeE6()) * scale());
	}

	private int screenY(GeoPoint pt) {
		return Math.round(getHeight() / 2f - (pt.getLatitudeE6() - mCenter.getLatitudeE6()) * scale());
	}

	/** The item's marker, or the overlay's default; bounds are set to the intrinsic size when empty. */
	private Drawable marker(ItemizedOverlay<?> overlay, OverlayItem item) {
		Drawable marker = item.mMarker != null ? item.mMarker : overlay.mDefaultMarker;
		if (marker != null && marker.getBounds().isEmpty()) {
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		}
		return marker;
	}

	/** Where the marker is drawn: its bounds moved so they are centred on the projected point. */
	private Rect markerRect(Drawable marker, GeoPoint pt) {
		Rect r = new Rect(marker.getBounds());
		r.offsetTo(screenX(pt) - r.width() / 2, screenY(pt) - r.height() / 2);
		return r;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mPopup != null) {
			int w = mPopup.getMeasuredWidth();
			int h = mPopup.getMeasuredHeight();
			int x = screenX(mPopupPoint) - w / 2;
			int y = screenY(mPopupPoint) - mPopupYOffset - h;
			mPopup.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : mOverlays) {
			if (!(overlay instanceof ItemizedOverlay)) {
				continue;
			}
			ItemizedOverlay<?> itemized = (ItemizedOverlay<?>) overlay;
			for (OverlayItem item : itemized.mItems) {
				Drawable marker = marker(itemized, item);
				if (marker == null) {
					continue;
				}
				Rect r = markerRect(marker, item.mPoint);
				Rect b = marker.getBounds();
				canvas.save();
				canvas.translate(r.left - b.left, r.top - b.top);
				marker.draw(canvas);
				canvas.restore();
			}
		}
	}

	/** Puts the centre at the point; when the map comes to rest away from where the move began, tells the listener. */
	void moveTo(GeoPoint center, GeoPoint from) {
		mCenter = center;
		refresh();
		if (from != null && mListener != null
				&& (from.getLatitudeE6() != center.getLatitudeE6() || from.getLongitudeE6() != center.getLongitudeE6())) {
			mListener.onMapMoveFinish();
		}
	}

	/** A drag moves the centre by the finger's travel (the map follows the finger); a touch without travel is a tap. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
			mDownCenter = mCenter;
			mDragged = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - mDownX, dy = event.getY() - mDownY;
			boolean up = event.getAction() == MotionEvent.ACTION_UP;
			if (mDragged || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				mDragged = true;
				moveTo(new GeoPoint((int) Math.round(mDownCenter.getLatitudeE6() + dy / scale()),
						(int) Math.round(mDownCenter.getLongitudeE6() - dx / scale())), up ? mDownCenter : null);
			} else if (up) {
				tap((int) event.getX(), (int) event.getY());
			}
		}
		return true;
	}

	private void tap(int x, int y) {
		for (Overlay overlay : mOverlays) {
			if (!(overlay instanceof ItemizedOverlay)) {
				continue;
			}
			ItemizedOverlay<?> itemized = (ItemizedOverlay<?>) overlay;
			for (int i = 0; i < itemized.mItems.size(); i++) {
				OverlayItem item = itemized.mItems.get(i);
				Drawable marker = marker(itemized, item);
				if (marker != null && markerRect(marker, item.mPoint).contains(x, y)) {
					itemized.onTap(i);
					return;
				}
			}
		}
		double scale = scale();
		GeoPoint pt = new GeoPoint((int) Math.round(mCenter.getLatitudeE6() - (y - getHeight() / 2.0) / scale),
				(int) Math.round(mCenter.getLongitudeE6() + (x - getWidth() / 2.0) / scale));
		for (Overlay overlay : mOverlays) {
			if (overlay instanceof ItemizedOverlay) {
				((ItemizedOverlay<?>) overlay).onTap(pt, this);
			}
		}
	}
}

/*
 * Lays out every adapter item side by side in one row and scrolls it horizontally by drag and
 * fling. Setting the adapter or any data change rebuilds all child views through reset. Layout
 * then measures each child and places them left to right, and clamp keeps the scroll between 0 and
 * the width by which the content overflows. A GestureDetector handles the gestures:
 * onInterceptTouchEvent feeds it the down event and takes over once a move is mostly horizontal
 * past the touch slop, and onTouchEvent passes later events to it.
 */
package com.ixbedor.sm.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 
 * 横向列表：把适配器的所有项排成一行，可左右滑动（不复用View，只适合少量图片）
 * 
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private Scroller mScroller;
	private GestureDetector mGesture;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;

	/**
	 * Any change or invalidation from the adapter rebuilds every child.
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling, and returning true keeps the detector reporting
				// the rest of the gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the old x minus the new x, so a drag to the left is positive and
				// scrolls the content left; clamp keeps it in range.
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward fling, with negative velocity, must
				// increase scrollX; the fling stays within 0 to getMaxScrollX and runs through
				// computeScroll.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
				invalidate();
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// The observer is removed from the old adapter so that adapter no longer rebuilds this
			// view.
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		reset();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * 重新从适配器生成所有子View
	 */
	private void reset() {
		removeAllViewsInLayout();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// convertView is always null, so each item gets a new view.
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				// Children without layout params get wrap-content width and full height.
				if (params == null) {
					params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				}
				// addViewInLayout avoids a layout request per child; a single requestLayout
				// follows the loop.
				addViewInLayout(child, -1, params, true);
			}
		}
		// After a rebuild the row starts again at the left edge.
		scrollTo(0, 0);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int vPadding = getPaddingTop() + getPaddingBottom();
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// A fixed child width is measured exactly; otherwise the width is unspecified, so the
			// child takes its natural width however long the row gets.
			int childWidthSpec = params.width >= 0
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(childWidthSpec,
					getChildMeasureSpec(heightMeasureSpec, vPadding, params.height));
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// The row takes the width it is offered, and its height is the tallest child plus vertical
		// padding, limited by the height spec.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
				resolveSize(maxHeight + vPadding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int childLeft = getPaddingLeft();
		int childTop = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(childLeft, childTop, childLeft + w, childTop + child.getMeasuredHeight());
			childLeft += w;
		}
		// Clamping again after layout keeps the scroll valid if the content became narrower.
		scrollTo(clamp(getScrollX()), 0);
	}

	private int getMaxScrollX() {
		int count = getChildCount();
		if (count == 0) {
			return 0;
		}
		// Example: last child's right edge 900, right padding 10 and width 400 give a maximum
		// scroll of 510; content narrower than the view gives 0.
		int contentRight = getChildAt(count - 1).getRight() + getPaddingRight();
		return Math.max(0, contentRight - getWidth());
	}

	private int clamp(int x) {
		return Math.max(0, Math.min(x, getMaxScrollX()));
	}

	@Override
	public void computeScroll() {
		// While a fling runs, each frame moves to the scroller's clamped position and asks for
		// another frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(clamp(mScroller.getCurrX()), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// The down event is fed to the detector here because onTouchEvent may not see it when
			// a child takes the touch.
			mGesture.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// A move is taken over only past the slop and when it is more horizontal than
			// vertical, and the parent is told not to intercept the drag.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mGesture.onTouchEvent(ev);
	}

}

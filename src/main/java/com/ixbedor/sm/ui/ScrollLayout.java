/*
 * Pages horizontally between full-width child views: each child is measured to the container width
 * and placed one page apart, and the scroll settles on page boundaries. Dragging moves the content
 * directly. On release, a fast enough swipe turns one page, otherwise the nearest page is chosen,
 * and the Scroller animates the rest through computeScroll. mCurScreen holds the settled page, and
 * the listener hears each change.
 */
package com.ixbedor.sm.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 
 * 横向分页容器：每个子View占满一屏，左右滑动时按页对齐，配合PageControlView显示页码
 * 
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Release speed in pixels per second that turns a page however short the drag was.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;

	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mIsBeingDragged;

	private OnScreenChangeListener mOnScreenChangeListener;

	public interface OnScreenChangeListener {
		void onScreenChange(int currentIndex);
	}

	public ScrollLayout(Context context) {
		super(context);
		init(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getCurrentScreenIndex() {
		return mCurScreen;
	}

	public void setOnScreenChangeListener(OnScreenChangeListener listener) {
		mOnScreenChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Each child is forced to the full width, so one child fills one page.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Child i spans from i*width to (i+1)*width; for example, with width 480 child 2 sits
			// at 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// The scroll snaps to the current page only while no animation or drag is running, so a
		// relayout during a gesture does not jump.
		if (mScroller.isFinished() && !mIsBeingDragged) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// Once a drag has begun, every further move goes straight to onTouchEvent.
		if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
			return true;
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// A touch that lands during a snap animation counts as a drag at once.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(x - mLastMotionX);
			// A move is claimed only past the touch slop and when it is more horizontal than
			// vertical.
			if (dx > mTouchSlop && dx > Math.abs(y - mLastMotionY)) {
				mIsBeingDragged = true;
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			// Obtained lazily here and recycled in endDrag, so each gesture gets its own tracker.
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				// A touch stops any running snap, and the content stays where the finger caught
				// it.
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			mIsBeingDragged = true;
			// A finger moving left gives a positive delta and advances toward later pages; the new
			// position stays within 0 to (children - 1) * width.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			int newX = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
			scrollTo(newX, 0);
			break;
		case MotionEvent.ACTION_UP:
			// 1000 gives pixels per second. A positive velocity (finger moving right) goes to the
			// previous page and a negative one to the next; for example, -800 on page 0 of 3 goes
			// to page 1.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY
					&& mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			endDrag();
			break;
		}
		return true;
	}

	private void endDrag() {
		mIsBeingDragged = false;
		if (mVelocityTracker != null) {
			// The tracker goes back to the pool, and the next touch obtains a new one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void snapToDestination() {
		int width = getWidth();
		// With no width yet there are no pages to snap to, and the division below would be by
		// zero.
		if (width == 0) {
			return;
		}
		// Rounds to the nearest page: width 480 and scrollX 300 give (300 + 240) / 480 = 1.
		snapToScreen((getScrollX() + width / 2) / width);
	}

	private void snapToScreen(int whichScreen) {
		// The target is clamped to the existing pages; with no children the upper bound is -1, so
		// the result is 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration is twice the pixel distance, capped at 500 ms; for example, 120 px takes
		// 240 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 500));
		invalidate();
		// The listener fires only when the page actually changes.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mOnScreenChangeListener != null) {
				mOnScreenChangeListener.onScreenChange(mCurScreen);
			}
		}
	}

}

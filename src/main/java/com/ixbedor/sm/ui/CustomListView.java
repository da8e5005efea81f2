/*
 * A list that can be pulled down to refresh, with a "more" row at the bottom for loading further
 * pages. The header is row 0 and is hidden by a top padding equal to minus its height.
 * onTouchEvent moves mState from DONE through PULL_TO_REFRESH and RELEASE_TO_REFRESH, then to
 * REFRESHING when the finger lifts far enough down. The caller's listener then loads data and must
 * call onRefreshComplete, which returns the list to DONE and shows the "more" row only while pages
 * remain.
 */
package com.ixbedor.sm.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 
 * 下拉刷新列表：第0项固定为下拉刷新头，列表底部有“更多”按钮
 * 
 */
public class CustomListView extends ListView {

	/**
	 * States of the pull gesture; REFRESHING lasts until onRefreshComplete is called.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	/**
	 * 手指移动距离与头部拉出距离的比例
	 */
	private static final int RATIO = 2;

	private LinearLayout mHeadView;
	private TextView mTvHeadTip;
	private ProgressBar mPbHead;
	/**
	 * Header height in pixels, 50 dp scaled by density; at density 2 this is 100 px, the pull
	 * needed to reach RELEASE_TO_REFRESH.
	 */
	private int mHeadHeight;

	private TextView mTvMore;

	private int mState = DONE;
	/**
	 * True once a gesture has started with row 0 at the top; only then do moves change the header.
	 */
	private boolean mRecording;
	private float mStartY;

	private IFreshDataListener mFreshDataListener;

	public interface IFreshDataListener {
		void onRefresh(View v);

		void OnMoreClick(View v);
	}

	public CustomListView(Context context) {
		super(context);
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		mHeadHeight = (int) (50 * density);

		// 下拉刷新头，未下拉时用负的paddingTop隐藏
		mHeadView = new LinearLayout(context);
		mHeadView.setGravity(Gravity.CENTER);
		mPbHead = new ProgressBar(context);
		mPbHead.setVisibility(View.GONE);
		mHeadView.addView(mPbHead, new LinearLayout.LayoutParams(
				(int) (30 * density), (int) (30 * density)));
		mTvHeadTip = new TextView(context);
		mTvHeadTip.setText("下拉刷新");
		mHeadView.addView(mTvHeadTip, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, mHeadHeight));
		mTvHeadTip.setGravity(Gravity.CENTER);
		mHeadView.setPadding(0, -mHeadHeight, 0, 0);
		// The header is not selectable, so a tap on it does nothing.
		addHeaderView(mHeadView, null, false);

		// “更多”按钮，没有更多页时隐藏
		LinearLayout footView = new LinearLayout(context);
		mTvMore = new TextView(context);
		mTvMore.setText("更多");
		mTvMore.setGravity(Gravity.CENTER);
		mTvMore.setVisibility(View.GONE);
		mTvMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the tap does nothing; otherwise the "loading" text stays until
				// onRefreshComplete resets it.
				if (mFreshDataListener != null) {
					mTvMore.setText("加载中...");
					mFreshDataListener.OnMoreClick(v);
				}
			}
		});
		footView.addView(mTvMore, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mHeadHeight));
		addFooterView(footView, null, false);
	}

	public void setFreshDataListener(IFreshDataListener listener) {
		mFreshDataListener = listener;
	}

	/**
	 * 数据加载完成：结束刷新状态，还有下一页时显示“更多”
	 */
	public void onRefreshComplete(int currentPage, int totalPages, int pageSize) {
		mState = DONE;
		updateHead();
		mTvMore.setText("更多");
		// Only the page numbers decide this: for example, page 2 of 3 shows "more" and page 3 of 3
		// hides it.
		mTvMore.setVisibility(currentPage < totalPages ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (getFirstVisiblePosition() == 0) {
				mRecording = true;
				mStartY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A gesture that starts lower down is picked up once scrolling brings row 0 into view,
			// measured from that point.
			if (!mRecording && getFirstVisiblePosition() == 0) {
				mRecording = true;
				mStartY = y;
			}
			if (mRecording && mState != REFRESHING) {
				// Example at density 2: a 150 px move gives pull 75 and padding -25, so
				// PULL_TO_REFRESH; a 200 px move gives pull 100, padding 0 and RELEASE_TO_REFRESH.
				int pull = (int) ((y - mStartY) / RATIO);
				if (pull > 0) {
					mState = pull >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					mHeadView.setPadding(0, pull - mHeadHeight, 0, 0);
					mTvHeadTip.setText(mState == RELEASE_TO_REFRESH ? "松开刷新" : "下拉刷新");
				} else if (mState != DONE) {
					mState = DONE;
					updateHead();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// With no listener, even a full pull falls through to DONE.
			if (mState == RELEASE_TO_REFRESH && mFreshDataListener != null) {
				mState = REFRESHING;
				updateHead();
				mFreshDataListener.onRefresh(mHeadView);
			} else if (mState != REFRESHING) {
				mState = DONE;
				updateHead();
			}
			mRecording = false;
			break;
		}
		// The event always reaches ListView as well, so the list keeps scrolling normally during
		// the pull.
		return super.onTouchEvent(ev);
	}

	private void updateHead() {
		if (mState == REFRESHING) {
			mHeadView.setPadding(0, 0, 0, 0);
			mPbHead.setVisibility(View.VISIBLE);
			mTvHeadTip.setText("正在刷新...");
		} else {
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			mPbHead.setVisibility(View.GONE);
			mTvHeadTip.setText("下拉刷新");
		}
	}

}

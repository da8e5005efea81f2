/*
 * Extends GridView so extra footer views appear as cells after the data items. Footers are
 * collected by addFooterView and take effect when setAdapter wraps the given adapter. The wrapping
 * adapter hands positions below the wrapped count to the real adapter and maps the rest to
 * footers, so data positions keep their numbers.
 */
package com.ixbedor.sm.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * 
 * 可以添加底部View的GridView：底部View作为数据项之后的格子显示，
 * 不可点击，数据项的position不变。addFooterView需在setAdapter之前调用。
 * 
 */
public class GridViewWithHeaderAndFooter extends GridView {

	private ArrayList<View> mFooterViews = new ArrayList<View>();

	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addFooterView(View v) {
		mFooterViews.add(v);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// With no adapter or no footers, the adapter is passed through unwrapped.
		if (adapter != null && mFooterViews.size() > 0) {
			// The wrapper shares this view's footer list instead of copying it.
			adapter = new FooterViewGridAdapter(adapter, mFooterViews);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 在数据项后面追加底部View的适配器
	 */
	private static class FooterViewGridAdapter implements ListAdapter {

		private ListAdapter mAdapter;
		private ArrayList<View> mFooterViews;

		FooterViewGridAdapter(ListAdapter adapter, ArrayList<View> footerViews) {
			mAdapter = adapter;
			mFooterViews = footerViews;
		}

		@Override
		public int getCount() {
			// Example: 5 data items and 1 footer give 6 cells.
			return mAdapter.getCount() + mFooterViews.size();
		}

		@Override
		public Object getItem(int position) {
			// Footer positions have no item, so getItem gives null and getItemId gives -1.
			return position < mAdapter.getCount() ? mAdapter.getItem(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position < mAdapter.getCount() ? mAdapter.getItemId(position) : -1;
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int count = mAdapter.getCount();
			if (position < count) {
				return mAdapter.getView(position, convertView, parent);
			}
			// Example: with 5 data items, position 5 is footer 0.
			return mFooterViews.get(position - count);
		}

		@Override
		public int getItemViewType(int position) {
			if (position < mAdapter.getCount()) {
				return mAdapter.getItemViewType(position);
			}
			// 底部View不参与复用
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the grid check isEnabled per position, which is how footers
			// become unclickable.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position < mAdapter.getCount() && mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers go to the wrapped adapter, so its data changes refresh the grid.
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}

}

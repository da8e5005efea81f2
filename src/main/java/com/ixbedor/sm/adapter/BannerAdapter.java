/*
 * Pages a ViewPager through a caller-supplied list of image views. The view for a position is
 * added to the container when the pager asks for it and removed when the pager lets it go.
 */
package com.ixbedor.sm.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 
 * 首页幻灯片适配器，直接使用调用者的图片列表
 * 
 */
public class BannerAdapter extends PagerAdapter {

	private List<ImageView> mList;

	public BannerAdapter(List<ImageView> list) {
		// The list is kept, not copied, so changes the caller makes show up in getCount.
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		View view = mList.get(position);
		((ViewGroup) container).addView(view);
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewGroup) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so the match is by identity.
		return view == object;
	}

}

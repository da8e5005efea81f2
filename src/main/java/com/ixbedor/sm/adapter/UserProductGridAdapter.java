/*
 * Shows a product as a grid cell with its name and the first of its images. It reuses a recycled
 * cell's holder and rebinds both views on each call.
 */
package com.ixbedor.sm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.EntityInfo;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.util.BitmapHelper;
import com.ixbedor.sm.util.Log;

import java.util.ArrayList;

public class UserProductGridAdapter extends EntityAdapter {
	private String Tag = "UserProductGridAdapter";
	private ArrayList<ProductInfo> mInfos;

	public UserProductGridAdapter(Context context,
			ArrayList<? extends EntityInfo> entitys) {
		super(context, entitys);
		// Sets the context field inherited from the superclass, which the inflater and image
		// loader use.
		mContext = context;
		// Assumes every entity is a ProductInfo.
		mInfos = (ArrayList<ProductInfo>) entitys;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(Tag, "getView");
		ProductInfo info = mInfos.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.griditem_user_type, null);
			// Holds one title view and one icon view, looked up once per new cell.
			holder = new ViewHolder(new TextView[1], new ImageView[1]);
			holder.setTv(0, (TextView) convertView.findViewById(R.id.tv_title));
			holder.setIv(0, (ImageView) convertView.findViewById(R.id.iv_icon));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.getTv(0).setText(info.getName());
		ImageView ivIcon = holder.getIv(0);
		String url = ""; // no picture: the default one, not the recycled cell's last
		// Only the first image URL is used, and only when the product has at least one.
		if (info.getImgUrls().size() > 0) {
			url = info.getImgUrls().get(0).toString();
		}
		BitmapHelper.getBitmapUtils(mContext).display(ivIcon, url, config, mCallBack);
		return convertView;
	}
}

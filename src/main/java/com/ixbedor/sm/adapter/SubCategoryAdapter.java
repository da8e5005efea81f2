/*
 * Binds SubCategoryInfo records to rows showing a name, a description and an icon. The icon is
 * fetched by BitmapHelper with the config and callback that EntityAdapter supplies. getView
 * inflates a row on first use and keeps its two text views and one image view in a holder stored
 * as the row's tag, so reused rows skip the view lookups.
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
import com.ixbedor.sm.entity.SubCategoryInfo;
import com.ixbedor.sm.util.BitmapHelper;

import java.util.ArrayList;

public class SubCategoryAdapter extends EntityAdapter {
	private Context mContext;
	private ArrayList<SubCategoryInfo> typeContents;
	private View mView;

	public SubCategoryAdapter(Context context,
			ArrayList<? extends EntityInfo> entityInfos, View v) {
		super(context, entityInfos);
		this.mContext = context;
		// This cast is unchecked, so every element must be a SubCategoryInfo, or getView fails
		// when it reads the element.
		typeContents = (ArrayList<SubCategoryInfo>) entityInfos;
		this.mView = v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sm_layout_types_item, null);
			holder = new ViewHolder(new TextView[2], new ImageView[1]);
			holder.setTv(0, (TextView) convertView.findViewById(R.id.tv_title));
			holder.setTv(1,
					(TextView) convertView.findViewById(R.id.tv_content));
			holder.setIv(0, (ImageView) convertView.findViewById(R.id.iv_icon));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.getTv(0).setText(typeContents.get(position).getName());
		holder.getTv(1).setText(typeContents.get(position).getDesc());
		// The icon is requested on every call, reused rows included, so the image view is
		// refreshed for the new position rather than keeping the old one.
		BitmapHelper
				.getBitmapUtils(mContext)
				.display(holder.getIv(0),
						typeContents.get(position).getImageUrl(), config,
						mCallBack);
		return convertView;
	}
}

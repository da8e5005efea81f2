/*
 * Binds SubCategoryItemInfo records to single-text rows that show only each item's name. The
 * holder gets one text view, is stored in the row's tag when the row is first inflated, and is
 * read back when a reused row comes in.
 */
package com.ixbedor.sm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.EntityInfo;
import com.ixbedor.sm.entity.SubCategoryItemInfo;

import java.util.ArrayList;

public class SubCategoryItemAdapter extends EntityAdapter {
	private Context mContext;
	private ArrayList<SubCategoryItemInfo> types;

	public SubCategoryItemAdapter(Context context,
			ArrayList<? extends EntityInfo> entitys) {
		super(context, entitys);
		mContext = context;
		// This cast is unchecked, so the list must hold SubCategoryItemInfo objects before getName
		// can be reached.
		types = (ArrayList<SubCategoryItemInfo>) entitys;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sm_layout_second_type_item, null);
			holder = new ViewHolder(new TextView[1]);
			holder.setTv(0, (TextView) convertView.findViewById(R.id.tv_name));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.getTv(0).setText(types.get(position).getName());
		return convertView;
	}

}

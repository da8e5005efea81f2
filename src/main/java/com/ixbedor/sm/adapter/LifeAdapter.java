/*
 * Shows LifeInfo entries as list rows with their description and image, and opens
 * ActivityLiftDetail when a row is tapped, passing the entry's id as the "id" extra. Row views are
 * cached in an EntityAdapter ViewHolder on first inflation and reused through the view tag. Images
 * load through BitmapHelper with the inherited config and callback.
 */
package com.ixbedor.sm.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbedor.sm.R;
import com.ixbedor.sm.activity.ActivityLiftDetail;
import com.ixbedor.sm.entity.EntityInfo;
import com.ixbedor.sm.entity.LifeInfo;
import com.ixbedor.sm.util.BitmapHelper;

import java.util.ArrayList;

public class LifeAdapter extends EntityAdapter {
	private String Tag = "LifeAdapter";
	private Activity mActivity;
	private ArrayList<LifeInfo> mInfos;

	public LifeAdapter(Activity context, ArrayList<? extends EntityInfo> list) {
		super(context, list);
		this.mActivity = context;
		// The elements must be LifeInfo; this unchecked cast only fails later, when an element is
		// read.
		this.mInfos = (ArrayList<LifeInfo>) list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d(Tag, "getView");
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.sm_life_item, null);
			holder = new ViewHolder(new TextView[1], new ImageView[1]);
			holder.setTv(0, (TextView) convertView.findViewById(R.id.tv_title));
			holder.setIv(0, (ImageView) convertView.findViewById(R.id.iv_icon));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Log.d(Tag, position + "_Desc()>>" + mInfos.get(position).getDesc());
		holder.getTv(0).setText(mInfos.get(position).getDesc());

		BitmapHelper.getBitmapUtils(mActivity).display(holder.getIv(0),
				mInfos.get(position).getImgUrl().toString(), config, mCallBack);

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,
						ActivityLiftDetail.class);
				// The list is read at click time, using the position captured when this row was
				// bound.
				intent.putExtra("id", mInfos.get(position).getId());
				mActivity.startActivity(intent);
			}

		});
		return convertView;
	}
}

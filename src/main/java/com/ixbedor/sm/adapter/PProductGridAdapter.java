/*
 * Fills grid cells with a product's name, price and first image, plus a marker icon that is
 * visible only when the product's type is not 0. Cells reuse a ViewHolder with two text and two
 * image slots, stored in the view tag. Images load through BitmapHelper with the inherited config
 * and callback. No click handling is attached here.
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

public class PProductGridAdapter extends EntityAdapter{
	private String Tag = "PProductGridAdapter";
	private ArrayList<ProductInfo> mInfos; 
	public PProductGridAdapter(Context context, ArrayList<? extends EntityInfo> list) {
		super(context, list);
		this.mContext = context;
		this.mInfos = (ArrayList<ProductInfo>)list;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d(Tag, "getView");
		// The item is read before the recycle check, so an invalid position throws before any
		// inflation happens.
		ProductInfo info = mInfos.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sm_progv_item, null);
			holder = new ViewHolder(new TextView[2],new ImageView[2]);
			holder.setTv(0, (TextView) convertView.findViewById(R.id.tv_title));
			holder.setTv(1, (TextView) convertView.findViewById(R.id.tv_price));
			
			holder.setIv(0,(ImageView) convertView.findViewById(R.id.iv_icon));
			holder.setIv(1, (ImageView) convertView.findViewById(R.id.iv_select));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.getTv(0).setText(info.getName());
		holder.getTv(1).setText(info.getPrice());
		
		ImageView ivIcon = holder.getIv(0);
		// Visibility is set on both branches because a recycled cell may still carry the previous
		// product's state. INVISIBLE keeps the icon's space, so the cell layout does not shift.
		if(info.getType()==0){
			
			holder.getIv(1).setVisibility(View.INVISIBLE);
		}else{
			
			holder.getIv(1).setVisibility(View.VISIBLE);}
		String url = ""; // no picture: the default one, not the recycled cell's last
		// getImgUrls must be non-null, and only its first entry is shown; for example, three URLs
		// display just the first.
		if (info.getImgUrls().size() > 0)
			 url = info.getImgUrls().get(0).toString();
		BitmapHelper.getBitmapUtils(mContext).display(ivIcon, url, config,mCallBack);
			
		return convertView;
	}
}

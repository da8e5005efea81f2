/*
 * Binds ShopInfo records to list rows showing a name, a tappable phone field, a distance, a VIP
 * badge and an icon loaded through BitmapHelper. getView inflates a row or reuses one, keeping its
 * views in the inherited holder through the row's tag, then fills every field for the current
 * position.
 */
package com.ixbedor.sm.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.EntityInfo;
import com.ixbedor.sm.entity.ShopInfo;
import com.ixbedor.sm.util.BitmapHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ShopFromProsAdapter extends EntityAdapter {
	private Context mContext;
	private String Tag = "ShopFromProsAdapter";
	private ArrayList<ShopInfo> shops;

	public ShopFromProsAdapter(Context context,
			ArrayList<? extends EntityInfo> entitys) {
		super(context, entitys);
		mContext = context;
		// This cast is unchecked, so the list must really hold ShopInfo objects, or the get in
		// getView throws ClassCastException.
		shops = (ArrayList<ShopInfo>) entitys;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(Tag, "getView>>pos" + position);
		final ShopInfo info = shops.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sm_shoplist_item, null);
			holder = new ViewHolder(new TextView[3], new ImageView[2]);
			holder.setTv(0, (TextView) convertView.findViewById(R.id.tv_title));
			holder.setTv(1,
					(TextView) convertView.findViewById(R.id.tv_mobile));
			holder.setTv(2, (TextView) convertView.findViewById(R.id.tv_meter));

			holder.setIv(0, (ImageView) convertView.findViewById(R.id.iv_icon));
			holder.setIv(1, (ImageView) convertView.findViewById(R.id.iv_vip));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.getTv(0).setText(info.getName());
		// The number goes in the view's tag, not its text, so the listener reads whatever number
		// the reused row holds when it is clicked.
		holder.getTv(1).setTag(info.getMobile());

		holder.getTv(1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				String number = tag == null ? null : tag.toString();

				// A null or empty tag places no call; any other value is dialled directly through
				// a tel: URI.
				if (number != null && !number.equals("")) {
					Intent intent = new Intent("android.intent.action.CALL",
							Uri.parse("tel:" + number));
					mContext.startActivity(intent);
				}
			}
		});

		// From 1 upward the value is cut to whole kilometres, so 2.7 shows "2 km"; below 1,
		// DecimalFormat keeps up to three decimals, so 0.5 shows "0.5 km" and 0.12345 shows "0.123
		// km".
		if (info.getDistance() >= 1) {
			holder.getTv(2).setText(
					(int) info.getDistance() + " km");
		} else {
			DecimalFormat df = new DecimalFormat("0.###");
			holder.getTv(2).setText(
					df.format(info.getDistance() ) + " km");
		}

		// Both branches set the visibility, because a reused row would otherwise keep the badge
		// state of the row it last showed.
		if (shops.get(position).getVip() == 1) {
			holder.getIv(1).setVisibility(View.VISIBLE);
		} else {
			holder.getIv(1).setVisibility(View.GONE);
		}

		BitmapHelper.getBitmapUtils(mContext).display(holder.getIv(0),
				info.getImgUrl(), config, mCallBack);
		return convertView;
	}
}

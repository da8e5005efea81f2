/*
 * Shows shops as list rows with a name, a tappable phone number, an optional distance and a VIP
 * badge. Tapping the number starts a direct phone call. The showDistance flag is fixed at
 * construction and applies to every row.
 */
package com.ixbedor.sm.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.EntityInfo;
import com.ixbedor.sm.entity.ShopInfo;
import com.ixbedor.sm.util.BitmapHelper;
import com.ixbedor.sm.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ShopAdapter extends EntityAdapter {

	private Context mContext;
	private ArrayList<ShopInfo> shops;
	private boolean showDistance;
	private ListView mLvShop;
	private String Tag = "ShopAdapter";

	public ShopAdapter(Context context, ArrayList<? extends EntityInfo> entitys,
			ListView lvShop, boolean showDistance) {
		super(context, entitys);
		mContext = context;
		shops = (ArrayList<ShopInfo>) entitys;
		mLvShop = lvShop;
		this.showDistance = showDistance;
		Log.d(Tag, "contructor showDistance>>" + showDistance);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sm_layout_shops_item, null);
			holder = new ViewHolder(new TextView[4], new ImageView[2]);
			holder.setTv(0, (TextView) convertView.findViewById(R.id.tv_title));
			holder.setTv(1,
					(TextView) convertView.findViewById(R.id.tv_mobile));
			holder.setTv(2, (TextView) convertView.findViewById(R.id.tv_meter));
			holder.setTv(3,
					(TextView) convertView.findViewById(R.id.tv_distance));
			holder.setIv(0, (ImageView) convertView.findViewById(R.id.iv_icon));
			holder.setIv(1, (ImageView) convertView.findViewById(R.id.iv_vip));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.getTv(0).setText(shops.get(position).getName());
		// The number is kept in the view's tag, so the click reads the number of the row currently
		// bound to that recycled view.
		holder.getTv(1).setTag(shops.get(position).getMobile());
		holder.getTv(1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = (String) v.getTag();
				// ACTION_CALL dials at once rather than opening the dialer, which Android allows
				// only with the CALL_PHONE permission.
				Intent intent = new Intent("android.intent.action.CALL",
						Uri.parse("tel:" + number));
				mContext.startActivity(intent);
			}
		});
		if (showDistance) {

			// ".###" keeps at most three decimals, so 2.34567 becomes "2.346 km", but 0.5 becomes
			// ".5"; the branch below redoes values under 1 with "0.###" to get "0.5 km".
			DecimalFormat df = new DecimalFormat(".###");

			holder.getTv(2).setText(
					df.format(shops.get(position).getDistance()) + " km");

				// 不足 1 km 时补上前导 0
				if (shops.get(position).getDistance() < 1) {
					DecimalFormat dff = new DecimalFormat("0.###");
					holder.getTv(2).setText(
							dff.format(shops.get(position).getDistance())
									+ " km");
				}

			holder.getTv(3).setVisibility(View.VISIBLE);
		} else {
			// Both distance views are hidden, so rows show no distance when the flag is off.
			holder.getTv(2).setVisibility(View.GONE);
			holder.getTv(3).setVisibility(View.GONE);
		}
		// Only a VIP value of exactly 1 shows the badge; GONE removes its space otherwise.
		if (shops.get(position).getVip() == 1) {
			holder.getIv(1).setVisibility(View.VISIBLE);
		} else {
			holder.getIv(1).setVisibility(View.GONE);
		}
		BitmapHelper.getBitmapUtils(mContext).display(holder.getIv(0),
				shops.get(position).getImgUrl(), config, mCallBack);
		return convertView;
	}
}

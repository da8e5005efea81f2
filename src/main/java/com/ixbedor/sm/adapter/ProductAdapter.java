/*
 * Lists products with a name, price and first image, and adds one unit to the cart when either the
 * title or the cart icon is tapped. Both taps pass through loginOk, which may show DialogLogin
 * anchored on the view given to setRootView. They then pass through onAddCart, which looks the
 * product up in ProductDao by id and shop name and either updates a stored entry or saves a new
 * one. Without a root view the login check lets every tap through.
 */
package com.ixbedor.sm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.dao.ProductDao;
import com.ixbedor.sm.entity.EntityInfo;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.ui.DialogLogin;
import com.ixbedor.sm.util.BitmapHelper;

import java.util.ArrayList;

public class ProductAdapter extends EntityAdapter {
	private Context mContext;
	private ArrayList<ProductInfo> products;
	private ProductDao productDao;
	private DialogLogin mDialogLogin;
	/**
	 * Stays null until setRootView is called; while it is null, loginOk never blocks.
	 */
	private View mRootView;

	public void setRootView(View rootView) {
		this.mRootView = rootView;
	}

	public ProductAdapter(Context context, ArrayList<? extends EntityInfo> list) {
		super(context, list);
		this.mContext = context;
		this.products = (ArrayList<ProductInfo>) list;
		productDao = new ProductDao(mContext);
		mDialogLogin = new DialogLogin(mContext);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sm_layout_pershops_item, null);
			holder = new ViewHolder(new TextView[2], new ImageView[2]);
			holder.setTv(0, (TextView) convertView.findViewById(R.id.tv_title));
			holder.setTv(1, (TextView) convertView.findViewById(R.id.tv_price));

			holder.setIv(0, (ImageView) convertView.findViewById(R.id.iv_icon));
			holder.setIv(1,
					(ImageView) convertView.findViewById(R.id.iv_shopcar));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.getTv(0).setText(products.get(position).getName());
		holder.getTv(1).setText(products.get(position).getPrice());
		String url = ""; // no picture: the default one, not the recycled cell's last
		if (products.get(position).getImgUrls().size() > 0)
			url = products.get(position).getImgUrls().get(0).toString();
		BitmapHelper
				.getBitmapUtils(mContext)
				.display(holder.getIv(0), url, config, mCallBack);

		holder.getTv(0).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The size check skips the tap if the list has shrunk below this row's position
				// since it was bound.
				if (position < products.size() && loginOk())
					onAddCart(products.get(position));

			}
		});
		holder.getIv(1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (position < products.size() && loginOk())
					onAddCart(products.get(position));
			}
		});

		return convertView;
	}

	/**
	 * Returns false, after showing the dialog, only when the user and name are non-null, the name
	 * is empty, the shop type is "0" and a root view exists. Every other case returns true,
	 * including a null user.
	 */
	private boolean loginOk() {
		boolean rtn = true;
		if (UserInfo.getUserInfo() != null
				&& UserInfo.getUserInfo().getName() != null) {
			if (UserInfo.getUserInfo().getName().equals("")) {
				if (Common.mShopType != null && Common.mShopType.equals("0")
						&& mRootView != null) {
					mDialogLogin.show(mRootView);
					return false;
				}
			}
		}
		return rtn;
	}

	private void onAddCart(ProductInfo proInfo) {
		if (proInfo != null) {
			ProductInfo findProInfo = productDao.find(proInfo.getId(),
					proInfo.getShopName());

			// Each tap adds exactly one unit.
			int buynum = 1;

			if (findProInfo != null) {
				Common.showToast(mContext, proInfo.getName() + "已放到购物车.");
				// Example: a stored count of 4 becomes 5. The total is set on the tapped row's
				// ProductInfo, and that object is passed to update.
				buynum = buynum + findProInfo.getNum();
				proInfo.setNum(buynum);
				productDao.update(proInfo);
			} else {
				// A new cart entry starts with a count of 1.
				proInfo.setNum(buynum);

				productDao.save(proInfo);
				Common.showToast(mContext, proInfo.getName() + "已添加到购物车");
			}
		}
	}
}

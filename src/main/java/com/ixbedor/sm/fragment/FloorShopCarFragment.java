/*
 * Shows a shopping cart grouped by shop. On each resume, init reads all products from ProductDao
 * and groups them into ShopCarInfo entries in the shared Common.mShops list. initView then builds
 * one inflated section per shop, with its name, a phone number that starts a call, a product list
 * and a submit button. Quantity and delete buttons write changes back through ProductDao, and a
 * delete reruns init and initView. Submitting totals the shop's products and opens an order dialog
 * only after the login and address checks pass.
 */
package com.ixbedor.sm.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.adapter.EntityAdapter;
import com.ixbedor.sm.dao.ProductDao;
import com.ixbedor.sm.entity.EntityInfo;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.entity.ShopCarInfo;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.ui.DialogAddress;
import com.ixbedor.sm.ui.DialogLogin;
import com.ixbedor.sm.ui.DialogOrder;
import com.ixbedor.sm.util.BitmapHelper;
import com.ixbedor.sm.util.DialogUtil;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FloorShopCarFragment extends BaseFragment implements View.OnClickListener {
	private LinearLayout mRlWhole;
	private ScrollView mSvContainer;
	public static final String Tag = "FloorShopCarFragment";
	private DialogLogin mDialogLogin;
	private DialogOrder mDialogOrder;
	private ProductDao productDao;
	private DialogAddress mDialogAddress;

	/**
	 * Image callback for product icons. A loaded bitmap is set on the view; onLoadFailed does
	 * nothing, so the view keeps whatever it showed before.
	 */
	private BitmapLoadCallBack<ImageView> mCallBack = new BitmapLoadCallBack<ImageView>() {

		@Override
		public void onLoadStarted(ImageView container, String uri,
				BitmapDisplayConfig config) {
			super.onLoadStarted(container, uri, config);
		}

		@Override
		public void onLoadFailed(ImageView arg0, String arg1, Drawable arg2) {
		}

		@Override
		public void onLoadCompleted(ImageView container, String uri,
				Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
			container.setImageBitmap(bitmap);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(Tag, "onCreateView");
		mActivity = getActivity();
		rootView = (RelativeLayout) inflater.inflate(R.layout.activity_shopcart,
				null);
		mRlWhole = (LinearLayout) rootView.findViewById(R.id.rl_whole);
		mSvContainer = (ScrollView) rootView.findViewById(R.id.sv_container);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both run on every resume, so the cart is reread from storage and all shop sections are
		// recreated. init must come first because initView reads Common.mShops.
		init();
		initView();
		MobclickAgent.onResume(mActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mActivity);
	}

	/**
	 * 按照商店初始化数据
	 */
	private void init() {
		// Replacing the shared list stops shops from an earlier call from piling up.
		Common.mShops = new ArrayList<ShopCarInfo>();
		productDao = new ProductDao(mActivity);
		ArrayList<ProductInfo> pros = productDao.getAll();
		Log.d(Tag, "pros.size()>>" + pros.size());
		// First pass creates one ShopCarInfo per distinct shop name, in order of first appearance,
		// taking id and phone from that shop's first product. For products A (shop X), B (shop Y),
		// C (shop X), it yields shops X (id of A) and Y.
		for (int i = 0; i < pros.size(); i++) {
			boolean tag = true;
			for (int j = 0; j < Common.mShops.size(); j++) {
				if (pros.get(i).getShopName()
						.equals(Common.mShops.get(j).getName())) {
					tag = false;
					break;
				}
			}
			if (tag) {
				/**
				 * 添加商店
				 */
				ShopCarInfo shopCarInfo = new ShopCarInfo();
				shopCarInfo.setId(pros.get(i).getId());
				shopCarInfo.setName(pros.get(i).getShopName());
				shopCarInfo.setPhone(pros.get(i).getTelephone());
				shopCarInfo.setProList(new ArrayList<ProductInfo>());
				Common.mShops.add(shopCarInfo);
			}
		}
		Log.d(Tag, "Common.mShops.size()>>" + Common.mShops.size());
		// Second pass appends each product to the shop whose name matches; names are unique after
		// the first pass. In the example, X gets [A, C] and Y gets [B].
		for (int i = 0; i < pros.size(); i++) {
			Log.d(Tag, "i:" + i);
			for (int j = 0; j < Common.mShops.size(); j++) {
				Log.d(Tag, "j:" + j + "shopName1>>" + pros.get(i).getShopName()
						+ "shopName2" + Common.mShops.get(j).getName());
				if (i < pros.size() && j < Common.mShops.size()) {
					if (pros.get(i).getShopName()
							.equals(Common.mShops.get(j).getName())) {
						int num = pros.get(i).getNum();
						Log.d(Tag, pros.get(i).getName() + "_" + num);
						Common.mShops.get(j).getProList().add(pros.get(i));
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * 创建商家对应的购物车列表
	 */
	private void initView() {
		// Clearing old sections first keeps repeated resumes from stacking duplicate shop views.
		mRlWhole.removeAllViews();
		for (int i = 0; i < Common.mShops.size(); i++) {
			final ShopCarInfo carInfo = Common.mShops.get(i);
			ArrayList<ProductInfo> list = carInfo.getProList();
			View view = LayoutInflater.from(mActivity).inflate(
					R.layout.sm_shopcar_item, null);
			TextView tvShopName = (TextView) view.findViewById(R.id.tv_shopName);
			TextView tvPhone = (TextView) view
					.findViewById(R.id.tv_telephone);
			ListView lv = (ListView) view.findViewById(R.id.lv_product);
			ImageView ivSubmit = (ImageView) view.findViewById(R.id.iv_submitShopcar);
			tvShopName.setText(carInfo.getName().toString());
			tvPhone.setText(carInfo.getPhone().toString());
			MyProductAdapter adapter = new MyProductAdapter(mActivity,
					list);
			lv.setAdapter(adapter);
			tvPhone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_CALL dials the number directly rather than opening the dialer, which
					// on Android needs the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + carInfo.getPhone().toString()));
					mActivity.startActivity(intent);
				}

			});
			ivSubmit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The shop comes from the button's tag, set at 206 to the same carInfo that
					// the closure captures.
					ShopCarInfo car = (ShopCarInfo) v
							.getTag();
					if(car!=null)
					{
						BigDecimal fsum = BigDecimal.ZERO;
						String content = "";
						// Sums price times quantity and builds a summary line. Example: price 2.5
						// with qty 3 plus price 1 with qty 2 gives 9.5 and "A(3);   B(2);   ".
						for(int j=0;j<car.getProList().size();j++)
						{
							BigDecimal price = new BigDecimal(car.getProList().get(j).getPrice());
							BigDecimal sum = price.multiply(new BigDecimal(car.getProList().get(j).getNum()));
							fsum = fsum.add(sum);
							content = content +car.getProList().get(j).getName()+"("+car.getProList().get(j).getNum()+")"+";   ";
						}
						// Converting through double drops trailing zeros, so a total of 9.50
						// becomes "9.5".
						String orderMoney = fsum.doubleValue()+"";
						// && short-circuits, so the address check and its dialog run only when the
						// login check passes.
						if(loginOk()&& addressOk())
						{
							onBuyNow(orderMoney,content,carInfo.getPhone().toString(),car.getProList());
						}
					}
					
				}
			});
			ivSubmit.setTag(carInfo);
			ViewGroup.LayoutParams params = lv.getLayoutParams();
			// Gives the list a fixed height of 80 density-scaled units per row. For example, 3
			// items at density 2.0 give 480 pixels.
			params.height = (int) (80 * Common.mCurDensity * list.size());
			lv.setLayoutParams(params);
			mRlWhole.addView(view);
			// Reassigned on every iteration, so the fields hold the dialogs built in the last
			// pass, and loginOk and addressOk show those.
			mDialogLogin = new DialogLogin(getActivity());
			mDialogAddress = new DialogAddress(getActivity());
		}
	}
	/**
	 * Returns false and shows the login dialog only when user info exists with an empty name and
	 * Common.mShopType is "0". Otherwise it returns true, including when getUserInfo() returns
	 * null.
	 */
	private boolean loginOk()
	{
		boolean result = true;
		if(UserInfo.getUserInfo()!=null&&UserInfo.getUserInfo().getName()!=null&&UserInfo.getUserInfo().getName().equals(""))
		{
			if(Common.mShopType!=null &&Common.mShopType.equals("0"))
			{
				result = false;
				mDialogLogin.show(rootView);
			}
		}
		return result;
	}
	/**
	 * Reads "kAddress" and "kUser" from the private "preference" store, where a missing key counts
	 * as "". If either is empty, it shows the address dialog and returns false.
	 */
	private boolean addressOk()
	{
		boolean result = false;
		SharedPreferences sp = mActivity.getSharedPreferences("preference", Context.MODE_PRIVATE);
		String address = sp.getString("kAddress","");
		String user = sp.getString("kUser","");
		if(address.equals("")||user.equals(""))
		{
			mDialogAddress.show(rootView);
		}else
		{
			result = true;
		}
		return result;
	}
	/**
	 * 生成订单
	 */
	private void onBuyNow(String money,String orderContent,String shopPhone,ArrayList<ProductInfo> list) {
		// A fresh dialog is built on each submit. It gets the total, the summary text, the shop
		// phone and the shop's product list.
		mDialogOrder = new DialogOrder(getActivity(), money,orderContent,shopPhone,list);
		mDialogOrder.show(rootView);
	}

	/**
	 * 商品列表的适配器
	 */
	private class MyProductAdapter extends EntityAdapter {
		/**
		 * A cast does not copy, so mPros is the shop's own proList. Removing items here also
		 * changes the ShopCarInfo.
		 */
		private ArrayList<ProductInfo> mPros;

		public MyProductAdapter(Context context, ArrayList<? extends EntityInfo> list) {
			super(context, list);
			mPros = (ArrayList<ProductInfo>) list;
			Log.d(Tag, "MyProductAdapter listsize>>" + mPros.size());
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.listitem_shopcar, null);
				// holder and config are inherited from EntityAdapter. The text slots are 0 name
				// and 1 price. The image slots are 0 icon, 1 minus, 2 add and 3 delete. The edit
				// slot 0 holds the quantity.
				holder = new ViewHolder(new TextView[2], new ImageView[4],
						new EditText[1]);
				holder.setTv(0, (TextView) convertView.findViewById(R.id.tv_proName));
				holder.setTv(1, (TextView) convertView.findViewById(R.id.tv_price));
				holder.setIv(0, (ImageView) convertView.findViewById(R.id.iv_icon));
				holder.setIv(1, (ImageView) convertView.findViewById(R.id.iv_minus));
				holder.setIv(2, (ImageView) convertView.findViewById(R.id.iv_add));
				holder.setIv(3, (ImageView) convertView.findViewById(R.id.iv_delete));
				holder.setEt(0, (EditText) convertView.findViewById(R.id.et_numinput));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.getTv(0).setText(mPros.get(position).getName());
			holder.getTv(1).setText("￥" + mPros.get(position).getPrice());
			holder.getEt(0).setText(mPros.get(position).getNum() + "");
			BitmapHelper.getBitmapUtils(mContext).display(holder.getIv(0),
					mPros.get(position).getImgUrl().toString(), config, mCallBack);
			// Listeners are set again on every getView call, so a recycled row acts on its current
			// position.
			holder.getIv(1).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int num = mPros.get(position).getNum();
					// Quantity stops at 1; only the delete button removes an item.
					if (num > 1) {
						num -= 1;
						mPros.get(position).setNum(num);
						productDao.update(mPros.get(position));
						notifyDataSetChanged();
					}

				}
			});
			// Increment has no upper bound. Each change is saved through productDao before the
			// list refreshes.
			holder.getIv(2).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int sum = mPros.get(position).getNum();
					sum += 1;
					mPros.get(position).setNum(sum);
					productDao.update(mPros.get(position));
					notifyDataSetChanged();

				}
			});
			holder.getIv(3).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogUtil.showDialog(mContext, "您确定要删除该商品吗",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletes from storage by id and shop name, then removes the
									// item from the in-memory list. init and initView then rebuild
									// every section, which also drops a shop whose last product
									// was removed.
									productDao.delete(mPros.get(position)
											.getId(), mPros.get(position)
											.getShopName());
									mPros.remove(position);
									notifyDataSetChanged();
									init();
									initView();
								}
							});

				}
			});
			return convertView;

		}
	}

	/**
	 * Returns true for a string of ASCII digits only. Because * allows zero repeats, the empty
	 * string also matches.
	 */
	public boolean isNumber(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher match = pattern.matcher(str);
		return match.matches();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.rl_back:
			mActivity.onBackPressed();
			break;
		}
	}

}

/*
 * Builds the shopping cart screen from products stored through ProductDao. init groups them by
 * shop name into the static Common.mShops list, and initView inflates one block per shop with its
 * name, phone and product list. Plus, minus and delete actions on a row update ProductDao and the
 * shared product objects; a delete also rebuilds the grouping and every block. Submitting a shop
 * totals its products and, if the login and address checks pass, opens DialogOrder with the total,
 * a text summary and the products.
 */
package com.ixbedor.sm.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixbedor.sm.BaseActivity;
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
import com.ixbedor.sm.util.ExitApplication;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 购物车 */
@ContentView(R.layout.activity_shopcart)
public class ActivityShopCart extends BaseActivity {

	private static final String Tag = "ActivityShopCart";

	@ViewInject(R.id.rl_rootView)
	private View mRootView;

	@ViewInject(R.id.rl_whole)
	private LinearLayout mRlWhole;

	@ViewInject(R.id.sv_container)
	private ScrollView mSvContainer;


	private DialogLogin mDialogLogin;

	private DialogAddress mDialogAddress;

	private DialogOrder mDialogOrder;

	private Activity mActivity;

	private ProductDao productDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(ActivityShopCart.this);
		ViewUtils.inject(ActivityShopCart.this);

		mActivity = this;
		mDialogLogin = new DialogLogin(this);
		mDialogAddress = new DialogAddress(this);
		init();
		initView();
	}

	/**
	 * 初始化：按商店把购物车中的商品分组
	 */

	private void init() {
		// The shared list is replaced on every call, so a rebuild after a delete starts from the
		// database and not from old groups.
		Common.mShops = new ArrayList<ShopCarInfo>();
		productDao = new ProductDao(mActivity);
		ArrayList<ProductInfo> pros = productDao.getAll();
		Log.d(Tag, "pros.size()>>" + pros.size());
		//根据商品生成商店列表
		for (int i = 0; i < pros.size(); i++) {
			// tag stays true only when no shop with this product's shop name exists yet. Shops are
			// added in order of first appearance and take the id and phone of that first product;
			// for example, products A (shop X), B (shop Y) and C (shop X) give shops [X, Y].
			boolean tag = true;
			// 查询mShops是否已经存在相同的商店名称不存在添加，并添加到该商店
			for (int j = 0; j < Common.mShops.size(); j++) {
				if (pros.get(i).getShopName()
						.equals(Common.mShops.get(j).getName())) {
					tag = false;
					break;
				}
			}
			if (tag) {
				//生成购物车列表数据
				ShopCarInfo shopCarInfo = new ShopCarInfo();
				shopCarInfo.setId(pros.get(i).getId());
				shopCarInfo.setName((pros.get(i).getShopName()));
				// A null or empty telephone is stored as "", so the later toString calls on the
				// phone never run on null.
				if (pros.get(i).getTelephone() != null && !pros.get(i).getTelephone().equals("")) {
					shopCarInfo.setPhone(pros.get(i).getTelephone());
				} else {
					shopCarInfo.setPhone("");
				}

				shopCarInfo.setProList(new ArrayList<ProductInfo>());
				Common.mShops.add(shopCarInfo);
			}
		}

		Log.d(Tag, "Common.mShops.size()>>" + Common.mShops.size());
		// In the second pass each product is appended to the shop with the same name, so in the
		// example X gets A then C and Y gets B, in database order.
		for (int i = 0; i < pros.size(); i++) {
			Log.d(Tag, "i:" + i);
			for (int j = 0; j < Common.mShops.size(); j++) {
				Log.d(Tag,
						"j:" + j + "shopName1>>" + pros.get(i).getShopName()
								+ "shopName2" + Common.mShops.get(j).getName());
				if (i >= pros.size() || j >= Common.mShops.size()) {
					break;
				}
				if (pros.get(i).getShopName()
						.equals(Common.mShops.get(j).getName())) {
					int num = pros.get(i).getNum();
					Log.d(Tag, pros.get(i).getName() + "_" + pros.get(i).getNum());
					Common.mShops.get(j).getProList().add(pros.get(i));
				}
			}

		}
	}

	/**
	 * 初始化购物车的显示
	 */

	private void initView() {
		// Old shop blocks are cleared first, because initView runs again after each delete.
		mRlWhole.removeAllViews();
		for (int i = 0; i < Common.mShops.size(); i++) {
			final ShopCarInfo carInfo = Common.mShops.get(i);
			ArrayList<ProductInfo> list = carInfo.getProList();

			View view = LayoutInflater.from(mActivity).inflate(
					R.layout.sm_shopcar_item, null);
			TextView tvShopName = (TextView) view.findViewById(R.id.tv_shopName);
			TextView tvPhone = (TextView) view.findViewById(R.id.tv_telephone);
			ListView lv = (ListView) view.findViewById(R.id.lv_product);
			ImageView ivSubmit = (ImageView) view
					.findViewById(R.id.iv_submitShopcar);
			tvShopName.setText(carInfo.getName().toString());
			tvPhone.setText(carInfo.getPhone().toString());
			MyProductAdapter adapter = new MyProductAdapter(mActivity,
					list);
			lv.setAdapter(adapter);
			tvPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// ACTION_CALL dials the shop number directly instead of opening the dialer,
					// and Android allows that only with the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"
							+ carInfo.getPhone().toString()));
					mActivity.startActivity(intent);

				}
			});
			ivSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The shop comes from the view tag set below, which is the same ShopCarInfo as
					// carInfo.
					ShopCarInfo car = (ShopCarInfo) v.getTag();
					if (car != null) {
						BigDecimal fsum = BigDecimal.ZERO;
						String content = "";
						// The total is the sum of price times quantity in BigDecimal; for example,
						// 12.5 × 2 plus 3 × 1 gives orderMoney "28.0" and content "A(2);   B(1);
						// ".
						for (int i = 0; i < car.getProList().size(); i++) {
							BigDecimal fprice = new BigDecimal(car.getProList()
									.get(i).getPrice());
							fsum = fsum.add(fprice.multiply(new BigDecimal(car.getProList().get(i).getNum())));
							content = content
									+ car.getProList().get(i).getName()
									+ "("
									+ car.getProList().get(i)
											.getNum() + ")" + ";   ";
						}
						String orderMoney = fsum.doubleValue() + "";
						// && short-circuits, so addressOk only runs after loginOk passes, and at
						// most one of the two dialogs opens per tap.
						if (loginOk()&& addressOk()) {
							//先登陆再选择地址
							onBuyNow(orderMoney, content, carInfo.getPhone().toString(),car.getProList());
						}
					}
				}
			});

			ivSubmit.setTag(carInfo);

			ViewGroup.LayoutParams params = lv.getLayoutParams();
			// Gives the list a fixed height of 80 × Common.mCurDensity pixels per product; for
			// example, 2.0 and 3 products give 480.
			params.height = (int) (80 * Common.mCurDensity * list.size());
			lv.setLayoutParams(params);
			mRlWhole.addView(view);
		}
	}


	private boolean loginOk() {
		boolean flag = true;
		// False is returned, after showing the login dialog, only when a user exists with an empty
		// name and mShopType is "0"; every other case, including a null user or name, returns
		// true.
		if (UserInfo.getUserInfo() != null&& UserInfo.getUserInfo().getName() != null
				&& UserInfo.getUserInfo().getName().equals("")&& Common.mShopType != null)
		{

			if (Common.mShopType.equals("0")) {
				flag = false;

				mDialogLogin.show(mRootView);

			}
		}

		return flag;
	}


	private boolean addressOk() {
		boolean flag = false;

		// 读取使用者地址
		SharedPreferences sp = mActivity.getSharedPreferences("preference",
				Context.MODE_PRIVATE);
		String address = sp.getString("kAddress", "");
		String user = sp.getString("kUser", "");

		// Both the saved address and the saved user must be non-empty; otherwise the address
		// dialog is shown and false is returned.
		if (!(address.equals("") || user.equals(""))) {
			flag = true;
		} else {
			mDialogAddress.show(mRootView);
		}

		return flag;
	}
	/**
	 * 立即购买
	 *
	 */
	private void onBuyNow(String money, String orderContent, String shopPhone, ArrayList<ProductInfo> proList) {
		// A new DialogOrder is made per purchase so that it carries this shop's total and
		// products.
		mDialogOrder = new DialogOrder(this, money, orderContent,
				shopPhone, proList);
		mDialogOrder.show(mRootView);
	}



	/**
	 * Adapts one shop's products; mPros is the same list object held by that shop's ShopCarInfo,
	 * so removals here also change Common.mShops.
	 */
	private class MyProductAdapter extends EntityAdapter {

		private ArrayList<ProductInfo> mPros;

		public MyProductAdapter(Context context,
				ArrayList<? extends EntityInfo> list) {
			super(context, list);
			mPros = (ArrayList<ProductInfo>) list;
			Log.d(Tag, "MyProductAdapter listsize>>" + mPros.size());
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Row views are reused: a new row builds a ViewHolder with 2 text, 4 image and 1 edit
			// slot and stores it as the tag, and a recycled row takes it back.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.listitem_shopcar, null);
				holder = new ViewHolder(new TextView[2], new ImageView[4],
						new EditText[1]);
				holder.setTv(0, (TextView) convertView
						.findViewById(R.id.tv_proName));
				holder.setTv(1, (TextView) convertView
						.findViewById(R.id.tv_price));
				holder.setIv(0, (ImageView) convertView
						.findViewById(R.id.iv_icon));
				holder.setIv(1, (ImageView) convertView
						.findViewById(R.id.iv_minus));
				holder.setIv(2, (ImageView) convertView
						.findViewById(R.id.iv_add));
				holder.setIv(3, (ImageView) convertView
						.findViewById(R.id.iv_delete));
				holder.setEt(0, (EditText) convertView
						.findViewById(R.id.et_numinput));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.getTv(0).setText(mPros.get(position).getName());
			holder.getTv(1).setText("￥" + mPros.get(position).getPrice());
			// 根据位图下载设置图片
			holder.getEt(0).setText(mPros.get(position).getNum()+"");
			BitmapHelper.getBitmapUtils(mContext).display(holder.getIv(0), mPros.get(position)
					.getImgUrl().toString(), config, mCallBack);

			holder.getIv(1).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int num = mPros.get(position).getNum();
					// Minus stops at 1, so the quantity never drops to 0 this way; removal goes
					// through the delete button.
					if (num > 1) {
						num = num - 1;
						mPros.get(position).setNum(num);
						productDao.update(mPros.get(position));
						notifyDataSetChanged();
					}

				}
			});
			holder.getIv(2).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int num = mPros.get(position).getNum();
					// Plus has no upper bound; each change is saved through ProductDao before the
					// list redraws.
					num = num + 1;
					mPros.get(position).setNum(num);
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
									// The row is deleted from the database by id and shop name,
									// then from the in-memory list. init and initView then rebuild
									// every shop, so a shop whose last product was removed
									// disappears.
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
	 * 判断是否为整数
	 *
	 * @param str
	 *            传入的字符串
	 *
	 * @return 是整数返回true,否则返回false
	 */
	public boolean isNumber(String str) {
		// "[0-9]*" must match the whole string, so "12" gives true, "1.5" or "-3" gives false, and
		// an empty string gives true.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher match = pattern.matcher(str);
		return match.matches();
	}

	@OnClick({R.id.rl_back})
	public void OnClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		default:
			break;
		}
	}

}

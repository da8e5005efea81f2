/*
 * Lists products with a name, a price, an editable quantity, and minus, plus and add-to-cart
 * buttons, keeping each row's chosen quantity in its ProductInfo. Minus and plus change that
 * quantity and call notifyDataSetChanged, so getView rewrites the quantity field from the model.
 * The cart button first checks the static user and shop-type state. It then looks the product up
 * in ProductDao by id and shop name. It either adds the chosen quantity to the stored entry or
 * saves the product as a new one.
 */
package com.ixbedor.sm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.dao.ProductDao;
import com.ixbedor.sm.entity.EntityInfo;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.util.BitmapHelper;

import java.util.ArrayList;

public class ListAdaperProductCuxiao extends EntityAdapter{
	private String Tag = "ListAdaperProductCuxiao";
	private ArrayList<ProductInfo> products;
	private Context mContext;
	private ProductDao productDao;
	public ListAdaperProductCuxiao(Context context, ArrayList<? extends EntityInfo> list) {
		super(context,list);
		this.mContext = context;
		this.products = (ArrayList<ProductInfo>)list;
		// One ProductDao is created per adapter and shared by every cart click in it.
		productDao = new ProductDao(mContext);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listitem_product_cuxiao, null);
			// Image slot 0 holds the product picture, and slots 1 to 3 hold the minus, plus and
			// cart buttons.
			holder = new ViewHolder(new TextView[2],new ImageView[4],new EditText[1]);
			holder.setTv(0, (TextView) convertView.findViewById(R.id.tv_proName));
			holder.setTv(1, (TextView) convertView.findViewById(R.id.tv_price));
			
			holder.setIv(0,(ImageView) convertView.findViewById(R.id.iv_icon));
			
			holder.setIv(1, (ImageView) convertView.findViewById(R.id.iv_minus));
			holder.setIv(2, (ImageView) convertView.findViewById(R.id.iv_add));
			holder.setIv(3, (ImageView) convertView.findViewById(R.id.iv_addcart));
			holder.setEt(0, (EditText) convertView.findViewById(R.id.et_numinput));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.getTv(0).setText(products.get(position).getName());
		holder.getTv(1).setText("￥"+products.get(position).getPrice());
		// The buttons below read the count from the ProductInfo, not from this field.
		holder.getEt(0).setText(products.get(position).getNum()+"");
		BitmapHelper.getBitmapUtils(mContext).display(holder.getIv(0), products.get(position).getImgUrl().toString(), config,mCallBack);
		holder.getIv(1).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int num = products.get(position).getNum();
				// The quantity never drops below 1: at 1 a tap changes nothing and triggers no
				// refresh, while 3 becomes 2.
				if(num>1){
					num--;
					products.get(position).setNum(num);
					notifyDataSetChanged();
				}
				
			}
		});
		holder.getIv(2).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int num = products.get(position).getNum();
				num++;
				products.get(position).setNum(num);
				// There is no upper limit; each tap adds one and redraws the list so the field
				// shows the new count.
				notifyDataSetChanged();
			}
		});
		holder.getIv(3).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only a non-null user with an empty name, while the shop type is "0", is stopped
				// with a toast. A null user or null name skips the check and goes on to the cart.
				if(UserInfo.getUserInfo()!=null&&UserInfo.getUserInfo().getName()!=null){
					if(UserInfo.getUserInfo().getName().equals("")){
						if (Common.mShopType != null && Common.mShopType.equals("0")) {
							Common.showToast(mContext, "请首先登录");
							return;
						}
					}
					
				}
				ProductInfo proInfo = products.get(position);

				if (proInfo != null) {
					ProductInfo findProInfo = productDao.find(
							proInfo.getId(), proInfo.getShopName());

					int buynum = proInfo.getNum();

					if (findProInfo != null) {
						Common.showToast(mContext, proInfo.getName() + "已放到购物车.");
						// Example: a stored entry holding 2 plus a row quantity of 3 writes 5 back
						// to the stored entry, while the row keeps showing 3.
						buynum = buynum + findProInfo.getNum();
						findProInfo.setNum(buynum);
						productDao.update(findProInfo);
					} else {
						proInfo.setNum(buynum);

						// The row's own ProductInfo is stored, carrying its current count.
						productDao.save(proInfo);
						Common.showToast(mContext, proInfo.getName() + "已添加到购物车");
					}
				}
			
			
			}
		});
		return convertView;
	}
}

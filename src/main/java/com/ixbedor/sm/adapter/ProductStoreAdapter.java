/*
 * Shows products as list rows with a name, a price field that can be edited in place, an icon and
 * a selection marker, and sends price changes to the server. Tapping the row's label the first
 * time unlocks the price field. Tapping it again locks the field and posts the new price on a
 * worker thread. The reply comes back as a Message to the handler, which routes it through
 * handleResult to handlePrice. The fields mEtCurrent, mInfoCurrent, prePrice and postPrice are set
 * by the click and read when the reply arrives.
 */
package com.ixbedor.sm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.EntityInfo;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.util.BitmapHelper;
import com.ixbedor.sm.util.HttpTools;
import com.ixbedor.sm.util.ProtocolUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductStoreAdapter extends EntityAdapter {
	private String TAG = "ProductStoreAdapter";
	private ArrayList<ProductInfo> products;
	/**
	 * Holds the price field and product of the last confirmed row, so handlePrice knows which row
	 * to update; it is a single slot, so a later confirmation replaces it.
	 */
	private EditText mEtCurrent;
	private ProductInfo mInfoCurrent;
	private Context mContext;
	public boolean mChoose;
	public int mType;
	/**
	 * prePrice is read from the product when editing starts and written back if the server rejects
	 * the change; postPrice is the typed text that is sent and kept on success.
	 */
	private String prePrice, postPrice;
	/**
	 * Travels in message.arg1 so handleResult can tell which request a reply belongs to.
	 */
	private final int REQ_CHANGE_PRICE = 1;

	public ProductStoreAdapter(Context context,
			ArrayList<? extends EntityInfo> entitys) {
		super(context, entitys);
		mContext = context;
		// The cast assumes every entity is a ProductInfo; it is the same list given to the
		// superclass, so positions match.
		products = (ArrayList<ProductInfo>) entitys;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ProductInfo info = products.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.sm_productstore_item, null);
			// Index 0 and 1 of the text and image arrays are the title/label and the
			// icon/selection marker; the single edit text is the price.
			holder = new ViewHolder(new TextView[2], new ImageView[2],
					new EditText[1]);
			holder.setTv(0, (TextView) convertView.findViewById(R.id.tv_title));
			holder.setTv(1, (TextView) convertView.findViewById(R.id.tv_change));
			holder.setIv(0, (ImageView) convertView.findViewById(R.id.iv_icon));
			holder.setIv(1,
					(ImageView) convertView.findViewById(R.id.iv_select));
			holder.setEt(0, (EditText) convertView.findViewById(R.id.et_price));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.getTv(0).setText(info.getName());
		holder.getEt(0).setText(info.getPrice());
		final TextView tvChange = holder.getTv(1);
		final EditText etPrice = holder.getEt(0);

		final ImageView ivIcon = holder.getIv(0);
		// Every bind resets the row to the locked, non-editing state, because a recycled view may
		// still be in edit mode from another product.
		tvChange.setText("改价");
		etPrice.setFocusable(false);
		etPrice.setFocusableInTouchMode(false);
		tvChange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击改价
				if (tvChange.getText().equals("改价")) {
					tvChange.setText("确定");
					etPrice.setFocusable(true);
					etPrice.setFocusableInTouchMode(true);
					etPrice.requestFocus();
					etPrice.setBackgroundColor(Color.TRANSPARENT);
					etPrice.setBackgroundResource(R.drawable.sm_et_price);
					prePrice = info.getPrice();
				}
				// 点击完成
				else if (tvChange.getText().equals("确定")) {
					tvChange.setText("改价");
					etPrice.setFocusable(false);
					etPrice.setFocusableInTouchMode(false);
					etPrice.setBackgroundColor(mContext.getResources()
							.getColor(R.color.white));
					etPrice.setBackgroundResource(0);
					mEtCurrent = etPrice;
					mInfoCurrent = info;
					postPrice = etPrice.getText().toString();
					// The post runs off the UI thread; a null or empty reply becomes what 0, and
					// anything else becomes what 1 with the body in obj.
					new Thread(new Runnable() {

						@Override
						public void run() {
							List<NameValuePair> pairs = ProtocolUtil
									.getChangePricePair(Common.mShopId, info
											.getId() + "", postPrice);
							String result = HttpTools.post(
									"http://api.example:80/palm/shop/changePrice", pairs);
							Log.d(TAG, "==> requestData Success:" + result);
							Message message = new Message();
							message.arg1 = REQ_CHANGE_PRICE;
							if (result != null && !result.equals("")) {
								message.what = 1;
								message.obj = result;
							} else {
								message.what = 0;
							}
							handler.sendMessage(message);

						}
					}).start();
				}
			}
		});
		// Type 0 hides the marker but keeps its space (INVISIBLE); any other type shows it.
		if (info.getType() == 0) {
			holder.getIv(1).setVisibility(View.INVISIBLE);
		} else {
			holder.getIv(1).setVisibility(View.VISIBLE);
		}
		String url = "";
		if (info.getImgUrls().size() > 0) {
			url = info.getImgUrls().get(0).toString();
		}
		BitmapHelper.getBitmapUtils(mContext).display(ivIcon, url, config,
				mCallBack);
		return convertView;
	}

	// 按请求类型分发结果
	private void handleResult(String obj, int arg) {
		switch (arg) {
		case REQ_CHANGE_PRICE:
			handlePrice(obj);
			break;
		default:
			break;
		}
	}

	/**
	 * On resultCode 10000 both the field and the product take postPrice. Otherwise only the field
	 * gets prePrice, so the refresh, which rebinds each row from its ProductInfo, still shows the
	 * old price. A missing key or malformed body raises JSONException, which gives a refresh and a
	 * generic error toast.
	 */
	private void handlePrice(String obj) {
		try {
			JSONObject jsons = new JSONObject(obj);
			int code = jsons.getInt("resultCode");
			String msg = jsons.getString("resultMsg");
			if (code == 10000) {
				mEtCurrent.setText(postPrice);
				mInfoCurrent.setPrice(postPrice);
			} else {
				mEtCurrent.setText(prePrice);
			}
			notifyDataSetChanged();
			Common.showToast(mContext, msg);
		} catch (JSONException e) {
			e.printStackTrace();
			notifyDataSetChanged();
			Common.showToast(mContext, mContext.getResources().getString(
					R.string.toast_system_error));
		}
	}

	/**
	 * The handler delivers on the looper of the thread that built the adapter; what 0 means no
	 * reply body.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				notifyDataSetChanged();
				Common.showToast(
						mContext,
						mContext.getResources().getString(
								R.string.toast_system_error));
				break;
			case 1:
				handleResult(msg.obj.toString(), msg.arg1);
				break;
			default:
				break;
			}
		}
	};
}

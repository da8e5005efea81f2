/*
 * Base list adapter that serves rows from a shared list of EntityInfo values and prepares
 * image-loading state for subclasses. getCount and getItem read the list and treat a null list as
 * empty. getView here returns null, so subclasses must override it. Every constructor calls
 * initCallBack, which builds a BitmapDisplayConfig and a callback that subclasses pass to
 * BitmapHelper's display call. The inner ViewHolder keeps caller-sized arrays of row views;
 * subclasses fill it once per inflated row and reuse it through the view tag.
 */
package com.ixbedor.sm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.EntityInfo;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.ArrayList;

public class EntityAdapter extends BaseAdapter {
	private static final String Tag = "EntityAdapter";
	protected ArrayList<? extends EntityInfo> mList;
	protected Context mContext;
	/**
	 * Each subclass getView overwrites this with the holder of the row being bound, so it only
	 * holds meaningful state during that call.
	 */
	protected ViewHolder holder;
	protected BitmapDisplayConfig config = null;
	public BitmapLoadCallBack<ImageView> mCallBack;

	public EntityAdapter() {
		initCallBack();
	}

	public EntityAdapter(Context context) {
		this.mContext = context;
		// mContext must be assigned before initCallBack, which reads it to load the default
		// drawable.
		initCallBack();
	}

	public EntityAdapter(Context context, ArrayList<? extends EntityInfo> list) {
		this.mContext = context;
		this.mList = list;
		initCallBack();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can exist before its data does.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// The position is not range-checked; an index out of range throws from ArrayList.get.
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Setters index the arrays directly and throw when the index is out of range. Getters return
	 * null for an index at or past the length. An array the chosen constructor did not receive
	 * stays null, so its getter and setter throw NullPointerException.
	 */
	public class ViewHolder {
		private TextView[] mTvs;
		private ImageView[] mIvs;
		private EditText[] mEts;
		private ListView mLv;

		public ViewHolder(TextView[] tvs) {
			this.mTvs = tvs;
		}

		public ViewHolder(TextView[] tvs, ImageView[] ivs) {
			this.mTvs = tvs;
			this.mIvs = ivs;
		}

		public ViewHolder(TextView[] tvs, ImageView[] ivs, EditText[] ets) {
			this.mTvs = tvs;
			this.mIvs = ivs;
			this.mEts = ets;
		}

		public ViewHolder(TextView[] tvs, ImageView[] ivs, ListView lv) {
			this.mTvs = tvs;
			this.mIvs = ivs;
			this.mLv = lv;
		}

		public void setTv(int index, TextView tv) {
			this.mTvs[index] = tv;
		}

		public TextView getTv(int index) {
			return index < this.mTvs.length ? this.mTvs[index] : null;
		}

		public void setIv(int index, ImageView iv) {
			this.mIvs[index] = iv;
		}

		public ImageView getIv(int index) {
			return index < this.mIvs.length ? this.mIvs[index] : null;
		}
		
		
		public void setEt(int index, EditText et) {
			this.mEts[index] = et;
		}

		public EditText getEt(int index) {
			return index < this.mEts.length ? this.mEts[index] : null;
		}

		public void setLv(ListView lv) {
			this.mLv = lv;
		}

		public ListView getLv() {
			return this.mLv;
		}
	}

	private void initCallBack() {
		config = new BitmapDisplayConfig();
		// With the no-argument constructor mContext is null, so neither a loading drawable nor a
		// failure drawable is set.
		Drawable defaultDraw = mContext == null ? null : mContext.getResources().getDrawable(R.drawable.icon_default);
		config.setLoadingDrawable(defaultDraw);
		config.setLoadFailedDrawable(defaultDraw);

		mCallBack = new BitmapLoadCallBack<ImageView>() {

			@Override
			public void onLoadStarted(ImageView container, String uri,
					BitmapDisplayConfig config) {
				super.onLoadStarted(container, uri, config);
			}

			@Override
			public void onLoadFailed(ImageView container, String uri,
					Drawable drawable) {

			}

			@Override
			public void onLoadCompleted(ImageView container, String uri,
					Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
				Log.d(Tag, "onLoadCompleted");
				// This callback is what places the finished bitmap into the target ImageView.
				container.setImageBitmap(bitmap);
			}
		};
	}

}

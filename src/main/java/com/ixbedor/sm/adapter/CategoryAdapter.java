/*
 * Binds a list of CategoryInfo rows to list items that show each row's title and image, and turns
 * a tap on a row into a tab switch in the hosting activity. The view holder, image config and load
 * callback come from EntityAdapter. A click builds a FloorSecondTypeFragment whose arguments carry
 * the row's title and id. The activity must implement OnChangeFloorInterface, and it swaps that
 * fragment in using the tag given at construction.
 */
package com.ixbedor.sm.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.CategoryInfo;
import com.ixbedor.sm.entity.EntityInfo;
import com.ixbedor.sm.fragment.FloorSecondTypeFragment;
import com.ixbedor.sm.util.BitmapHelper;

import java.util.ArrayList;

public class CategoryAdapter extends EntityAdapter {
	private Activity mActivity;
	private ArrayList<CategoryInfo> mTypes;
	private String mTag;
	private View mView;

	public CategoryAdapter(Activity context, ArrayList<? extends EntityInfo> list,View view,String tag) {
		super(context,list);
		this.mActivity = context;
		// The list must hold CategoryInfo elements; this unchecked cast is not verified, so a
		// mismatch only surfaces when getView reads an element.
		this.mTypes = (ArrayList<CategoryInfo>) list;
		this.mView = view;
		this.mTag = tag;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.sm_layout_main_item, null);
			// One text slot and one image slot are filled from the layout once and kept in the
			// view's tag, so recycled rows skip findViewById.
			holder = new ViewHolder(new TextView[1],new ImageView[1]);
			holder.setTv(0, (TextView) convertView.findViewById(R.id.tv_title));
			holder.setIv(0,(ImageView) convertView.findViewById(R.id.iv_type));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.getTv(0).setText(mTypes.get(position).getTitle());
		
		BitmapHelper.getBitmapUtils(mActivity).display(holder.getIv(0), mTypes.get(position).getImgUrl(), config,mCallBack);

		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The position captured at bind time is used, and a recycled view gets a fresh
				// listener on each getView, so a tap always refers to the row currently shown.
				changeToSecondFloorFragment(mTypes.get(position).getTitle(),mTypes.get(position).getId());
			}
			
		});
		
		return convertView;
	}
	
	public void changeToSecondFloorFragment(String name,int id){
		// A ClassCastException is thrown here if the activity does not implement
		// OnChangeFloorInterface.
		OnChangeFloorInterface host =  (OnChangeFloorInterface)mActivity;	
		FloorSecondTypeFragment frag = new FloorSecondTypeFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		args.putInt("id", id);
		frag.setArguments(args);
		// The host receives mTag from the constructor and the fragment's class name; what it does
		// with them is decided in the host's replaceCurrentTab.
		host.replaceCurrentTab(frag, mTag, "FloorSecondTypeFragment");
	}
}

/*
 * Hosts FloorProductDetailFragment in fl_content and passes it the product id, name and shop id
 * from the launching intent. It also serves as the fragment's OnChangeFloorInterface:
 * replaceCurrentTab and replaceTabView swap fragments inside a container. When that container is
 * not in this layout, the back stack is popped instead.
 */
package com.ixbedor.sm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ixbedor.sm.BaseActivity;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.fragment.FloorProductDetailFragment;

/**
 * 商品详情（由商铺详情、商品所在商铺列表进入），内容为FloorProductDetailFragment
 */
public class ActivityProductDetail extends BaseActivity implements OnChangeFloorInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		Intent intent = getIntent();
		Bundle args = new Bundle();
		// The extras proId, proName and shopId become the arguments id, name and shopId; a missing
		// int extra becomes 0 and a missing name becomes null.
		args.putInt("id", intent.getIntExtra("proId", 0));
		args.putString("name", intent.getStringExtra("proName"));
		args.putInt("shopId", intent.getIntExtra("shopId", 0));
		Fragment frag = new FloorProductDetailFragment();
		frag.setArguments(args);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fl_content, frag, FloorProductDetailFragment.Tag).commit();
	}

	@Override
	public void replaceCurrentTab(Fragment fragTo, String tagFrom, String tagTo) {
		// Always targets fl_content and always adds the swap to the back stack.
		replaceTabView(R.id.fl_content, tagFrom, tagTo, fragTo, true);
	}

	@Override
	public void replaceTabView(int containerViewID, String tagFrom,
			String tagTo, Fragment fragTo, boolean addToBackStack) {
		if (findViewById(containerViewID) == null) {
			// a main screen's tab (LoginFragment after logging in): back to the page that asked
			getSupportFragmentManager().popBackStack();
			return;
		}
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		// Replace removes whatever the container held and tags the new fragment with tagTo.
		trans.replace(containerViewID, fragTo, tagTo);
		if (addToBackStack) {
			// With the back stack entry, the back key restores the previous fragment.
			trans.addToBackStack(tagTo);
		}
		trans.commit();
	}
}

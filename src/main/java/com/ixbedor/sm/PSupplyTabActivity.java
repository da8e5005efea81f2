/*
 * Builds a three-tab screen whose tabs each hold a fragment: the first a MyShopFragment, the
 * second and third an AllShopFragment with a "type" argument of 0 or 1. setupTabs makes one button
 * indicator per title, using the title as the tab tag, then calls onTabChanged itself so the first
 * tab's fragment appears at startup. replaceCurrentTab and replaceTabView swap fragments inside a
 * tab's container by hiding the old one and then showing or adding the new one. Umeng analytics
 * follows the activity's resume and pause.
 */
package com.ixbedor.sm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Button;
import android.widget.TabHost;

import com.ixbedor.sm.fragment.AllShopFragment;
import com.ixbedor.sm.fragment.MyShopFragment;
import com.umeng.analytics.MobclickAgent;

public class PSupplyTabActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener, OnChangeFloorInterface {
	private static final String Tag = "PSupplyTabActivity";
	private TabHost mTabHost;
	private String[] mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_activity_main);
		setupTabs();
	}

	@Override
	public void onResume() {
		super.onResume();
		//友盟接口，做流量统计调试
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		//友盟接口，做流量统计调试
		MobclickAgent.onPause(this);
	}
	
	private void setupTabs() {
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		//初始化TabHost
		mTabHost.setup();
		//从R.arrays.xml中拿到tab_array_supply数组，然后把拿到的数组赋值给String[]mTitle
		mTitle = getResources().getStringArray(R.array.tab_array_supply);
		//R.layout.p_activity_main中tab1~tab3对应的数组
		int[] tabIds = { R.id.tab1, R.id.tab2, R.id.tab3 };
		// tabIds has three entries, so the string array must hold at most three titles or
		// tabIds[i] throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < mTitle.length; i++) {
			Button button = new Button(this);
			button.setText(mTitle[i]);
			button.setTextColor(getResources().getColor(R.color.white));
			button.setBackgroundResource(R.drawable.tab_bg);
			mTabHost.addTab(mTabHost.newTabSpec(mTitle[i])
					.setIndicator(button).setContent(tabIds[i]));
		}
		mTabHost.setOnTabChangedListener(this);
		onTabChanged(mTitle[0]);
	}

	@Override
	public void onTabChanged(String tag) {
		Fragment frag = null;
		int contentViewID = 0;
		String tagTo = "";
		// The tag is a tab title; a tag matching no title leaves frag null and nothing is added.
		if (tag.equals(mTitle[0])) {
			//我的商店
			frag = new MyShopFragment();
			contentViewID = R.id.tab1;
			tagTo = "MyShopFragment";
		} else if (tag.equals(mTitle[1])) {
			frag = new AllShopFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("type", 0);
			frag.setArguments(bundle);
			contentViewID = R.id.tab2;
			tagTo = "AllShopFragment";
		} else if (tag.equals(mTitle[2])) {
			frag = new AllShopFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("type", 1);
			frag.setArguments(bundle);
			contentViewID = R.id.tab3;
			// A separate tag keeps the third tab's AllShopFragment apart from the second tab's,
			// though both share a class.
			tagTo = "AllShopFragment1";
		}
		if (frag != null) {
			FragmentManager manager = getSupportFragmentManager();
			// Each tag is added only once; on later visits the existing fragment stays and the new
			// instance built above is dropped.
			if (manager.findFragmentByTag(tagTo) == null) {
				FragmentTransaction trans2 = manager.beginTransaction();
				trans2.add(contentViewID, frag, tagTo);
				trans2.commit();

			}
		}
	}

	@Override
	public void replaceCurrentTab(Fragment fragTo, String tagFrom, String tagTo) {
		// The current tab's content view id is the container, e.g. R.id.tab2 on the second tab;
		// the swap always goes on the back stack.
		replaceTabView(mTabHost.getCurrentView().getId(), tagFrom, tagTo, fragTo, true);
	}

	@Override
	public void replaceTabView(int containerViewID, String tagFrom,
			String tagTo, Fragment fragTo, boolean addToBackStack) {
		// 这个方法是用来做fragment切换的
		// 如果之前没有显示过，需要使用fragmentTransaction.add操作显示，然后在addToBackStack本地
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transAction = fm.beginTransaction();
		// 首先从frgManager找出原本的fragment
		Fragment fragFrom = fm.findFragmentByTag(tagFrom);
		// If no fragment carries tagFrom, nothing is committed.
		if (fragFrom != null) {
			// 检查新的frg是否存在过（利用frgManager找）
			Fragment localFragTo = fm.findFragmentByTag(tagTo);
			// An existing fragment is reused only if it sits in this same container; otherwise
			// fragTo is added under tagTo.
			if (localFragTo != null && localFragTo.getId() == containerViewID) {
				// 改用hide
				Log.d(Tag, "hide->" + tagFrom + "||show->" + tagTo);
				transAction.hide(fragFrom).show(localFragTo);
			} else {
				Log.d(Tag, "hide->" + tagFrom + "||add->" + tagTo);
				transAction.hide(fragFrom).add(containerViewID, fragTo, tagTo);
			}
			if(addToBackStack){
				transAction.addToBackStack(tagTo);
			}
			// This commit still runs after the activity's state is saved, but the change can be
			// lost if the activity is later restored.
			transAction.commitAllowingStateLoss();
			Log.d(Tag, "transAction.commit()");
		}
	}
}

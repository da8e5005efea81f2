/*
 * Hosts the main screen as a TabHost of up to three tabs whose titles come from a string array
 * chosen by Common.mShopType, attaching each tab's fragment to its container the first time that
 * tab is selected, looked up by a fragment tag. Fragments inside it swap their content through the
 * OnChangeFloorInterface methods, which hide the current fragment and show or add another,
 * optionally recording a back-stack entry. Analytics sessions follow onResume and onPause, and
 * activity results are passed only to the fragment tagged MainThreeFragment.
 */
package com.ixbedor.sm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.fragment.LoginFragment;
import com.ixbedor.sm.fragment.MainMapFragment;
import com.ixbedor.sm.fragment.MainOneFragment;
import com.ixbedor.sm.fragment.MainThreeFragment;
import com.umeng.analytics.MobclickAgent;

public class MainTabActivity extends FragmentActivity implements
		OnTabChangeListener, OnChangeFloorInterface {

	private TabHost mTabHost;

	/**
	 * Titles also serve as tab ids; onTabChanged maps a tab to its fragment by comparing with
	 * positions 0 to 2.
	 */
	public String[] mTitle;

	private String Tag = "MainTabActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_activity_main);

		setupTabs();

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(MainTabActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(MainTabActivity.this);
	}

	/**
	 * TabHost集合，
	 */
	private void setupTabs() {
		mTabHost = (TabHost) this.findViewById(R.id.tabhost);
		mTabHost.setup();
		// Any other shop type leaves mTitle null, so no tab and no fragment is created.
		if(Common.mShopType.equals("0")){
		 mTitle = getResources().getStringArray(R.array.tab_array_main);
		}else if(Common.mShopType.equals("1")){
		 mTitle = getResources().getStringArray(R.array.tab_array_shop);
		}else if(Common.mShopType.equals("2")){
		 mTitle = getResources().getStringArray(R.array.tab_array_proxy);
		}
		// Only three containers exist, so the chosen title array must have at most three entries;
		// a fourth would throw ArrayIndexOutOfBoundsException.
		int[] resId = new int[] { R.id.tab1, R.id.tab2,
				R.id.tab3 };
		
		if (mTitle != null) {
			for (int i = 0; i < mTitle.length; i++) {
				TabSpec tabSpec = mTabHost.newTabSpec(mTitle[i])
						.setIndicator(setTabItemView(i)).setContent(resId[i]);
				mTabHost.addTab(tabSpec);
			}

			mTabHost.setOnTabChangedListener(this);

			// The listener was set after the tabs were added, so the first tab's fragment is
			// attached by calling the handler directly.
			this.onTabChanged(mTitle[0]);
		}
	}

	/**
	 * 设置tab
	 */
	private View setTabItemView(int index) {
		Button btn = new Button(this);
		btn.setText(mTitle[index]);
		btn.setTextColor(getResources().getColor(R.color.white));
		btn.setBackgroundResource(R.drawable.tab_bg);
		return btn;
	}

	@Override
	public void onTabChanged(String tabId) {
		Fragment newFragment = null;
		int id = 0;
		try {

			String tagTo = "";
			if (tabId.equals(mTitle[0])) {
					newFragment = new MainOneFragment();
					id = R.id.tab1;
					tagTo = "MainOneFragment";
			} else if (tabId.equals(mTitle[1])) {
				newFragment = new MainMapFragment();
			
				id = R.id.tab2;
				tagTo = "MainMapFragment";
			} else if (tabId.equals(mTitle[2])) {
				// The third tab gets the login page only when a user record exists whose name is
				// empty and the shop type is "0"; any other case gets the management page, each
				// under its own tag.
				if(UserInfo.getUserInfo() != null && UserInfo.getUserInfo().getName() != null && Common.mShopType!= null &&UserInfo.getUserInfo().getName().equals("")&& Common.mShopType.equals("0")){
		         Log.d(Tag, "new LoginFragment()");
				newFragment = new LoginFragment();
				tagTo = "LoginFragment";
				}else{
				newFragment = new MainThreeFragment();	
				tagTo = "MainThreeFragment";
				}
				id = R.id.tab3;
			} 

			if (newFragment != null) {
				FragmentManager fm = this.getSupportFragmentManager();
				// A fragment already added under this tag is left alone, so reselecting a tab adds
				// nothing and the TabHost just shows that container.
				Fragment fragTo = fm.findFragmentByTag(tagTo);
				if (fragTo == null) {
					FragmentTransaction transAction = fm.beginTransaction();
					transAction.add(id, newFragment, tagTo);
					transAction.commit();
				}
			}

		} catch (Exception e) {

		}

	}

	@Override
	public void replaceCurrentTab(Fragment fragTo, String tagFrom, String tagTo) {
		Log.d(Tag, "replaceCurrentTab tagFrom>>"+tagFrom+"||tagTo>>"+tagTo);
		// The container is the content view of the tab now shown, and the swap is always recorded
		// on the back stack.
		replaceTabView(mTabHost.getCurrentView().getId(), tagFrom, tagTo,
				fragTo, true);
	}

	/**
	 * 替换View。addToBackStack是否入栈
	 */
	@Override
	public void replaceTabView(final int containerViewID, String tagFrom,
			String tagTo, Fragment fragTo, final boolean addToBackStack) {
		try {
			FragmentManager fm = this.getSupportFragmentManager();
			// Back-stack entries are named with their tagTo, so popping by tagFrom inclusively
			// undoes the transaction that brought tagFrom in and every entry above it.
			if (!addToBackStack) {
				// logged in: the newest login (the one that asked on another tab) goes back to the page that asked, and "mine" shows the centre
				fm.popBackStackImmediate(tagFrom, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			FragmentTransaction transAction = fm.beginTransaction();
			Fragment fragFrom = fm.findFragmentByTag(tagFrom);
			// Nothing is committed if no fragment carries tagFrom, for example after the pop above
			// removed it.
			if (fragFrom != null) {
				Fragment localFragTo = fm.findFragmentByTag(tagTo);
				// An existing tagTo fragment is reused only when it sits in this same container;
				// otherwise fragTo is added, even if a fragment with tagTo lives in another tab.
				if (localFragTo != null && localFragTo.getId() == containerViewID) {

					Log.d(Tag, "hide->"+tagFrom+"||show->"+tagTo);
					transAction.hide(fragFrom).show(localFragTo);
				} else {
					Log.d(Tag, "hide->"+tagFrom+"||add->"+tagTo);
					transAction.hide(fragFrom).add(containerViewID, fragTo,
							tagTo);
				}
				if (addToBackStack) {
					transAction.addToBackStack(tagTo);
				}

				// Lets the commit go through after the activity has saved its state, at the cost
				// of the change possibly not being restored.
				transAction.commitAllowingStateLoss();
				Log.d(Tag, "transAction.commit()");
			}
		} catch (Exception e) {

		}
	}

	/** StartCamera starts its intents from the activity: hand the picture back to the management centre. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The tag matches the one onTabChanged gives the management page; results are dropped when
		// that fragment has not been added.
		Fragment frag = getSupportFragmentManager().findFragmentByTag("MainThreeFragment");
		if (frag != null) {
			frag.onActivityResult(requestCode, resultCode, data);
		}
	}

}

/*
 * Main screen with four tabs, each filled with a fragment when it becomes current. onCreate copies
 * the last known location into the Common fields and starts a background reverse geocode, whose
 * address reaches Common.address through the handler; it then builds the tabs. onTabChanged picks
 * each tab's fragment, and the mine and cart tabs show FragmentLogin while UserInfo has no name.
 * Fragments call replaceCurrentTab and replaceTabView through OnChangeFloorInterface to push pages
 * within the current tab, or to return after login. onActivityResult forwards results to
 * MainThreeFragment.
 */
package com.ixbedor.sm.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.fragment.FloorFindPassFragment;
import com.ixbedor.sm.fragment.FloorShopCarFragment;
import com.ixbedor.sm.fragment.FragmentLogin;
import com.ixbedor.sm.fragment.FragmentUserHome;
import com.ixbedor.sm.fragment.LoginFragment;
import com.ixbedor.sm.fragment.MainMapFragment;
import com.ixbedor.sm.fragment.MainThreeFragment;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.List;

public class UserMainActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener, OnChangeFloorInterface
{
	private TabHost mTabHost;
	public String[] mTitle;
	private String Tag = "UserMainActivity";

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_main);
		initLocation();
		setupTabs();
	}

	/**
	 * 定位：设备最后一次定位的经纬度及其地址
	 */
	private void initLocation()
	{
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Looks only at enabled providers. The first one with a last location wins, and the method
		// returns. If none has a location, the Common fields are left unchanged.
		for (String provider : lm.getProviders(true))
		{
			Location location = lm.getLastKnownLocation(provider);
			if (location != null)
			{
				Common.latitude = location.getLatitude();
				Common.longitude = location.getLongitude();
				// the geocoder may ask the network: look the address up off the main thread and hand it back
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// Asks for at most one address.
							List<Address> addresses = new Geocoder(UserMainActivity.this).getFromLocation(Common.latitude, Common.longitude, 1);
							if (addresses != null && addresses.size() > 0)
							{
								handler.obtainMessage(0, addresses.get(0).getAddressLine(0)).sendToTarget();
							}
						} catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}).start();
				return;
			}
		}
	}

	/**
	 * Built during construction on the main thread, so handleMessage, and with it the write to
	 * Common.address, runs there.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			Common.address = (String) msg.obj;
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);

	}

	/**
	 * Initialize the tab host
	 */
	private void setupTabs()
	{
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup(); // you must call this before adding your tabs!

		mTitle = getResources().getStringArray(R.array.array_main_user);

		// Tabs are indexed by title position, so the title array must have no more than four
		// entries.
		int[] tabIds = new int[]
		{ R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };

		View[] tabViews = new View[]
		{
				LayoutInflater.from(this).inflate(R.layout.tab_user_home, null),
				LayoutInflater.from(this).inflate(R.layout.tab_user_shop, null),
				LayoutInflater.from(this).inflate(R.layout.tab_user_mine, null),
				LayoutInflater.from(this).inflate(R.layout.tab_user_cart, null) };

		for (int i = 0; i < mTitle.length; i++)
		{
			mTabHost.addTab(mTabHost.newTabSpec(mTitle[i])
					.setIndicator(tabViews[i]).setContent(tabIds[i]));
		}

		mTabHost.setOnTabChangedListener(this);
		// The first tab became current while tabs were being added, before the listener was set,
		// so it is filled by hand here.
		onTabChanged(mTitle[0]);

	}

	/** this is where we will add fragments */
	@Override
	public void onTabChanged(String tag)
	{
		try
		{
			Fragment frag = null;
			int contentViewID = 0;
			String tagTo = "";
			// Tab tags are the title strings, so the tag is matched against mTitle.
			if (tag.equals(mTitle[0]))
			{
				frag = new FragmentUserHome();
				contentViewID = R.id.tab1;
				tagTo = "FragmentUserHome";
			} else if (tag.equals(mTitle[1]))
			{
				frag = new MainMapFragment();
				contentViewID = R.id.tab2;
				tagTo = "MainMapFragment";
			} else if (tag.equals(mTitle[2]))
			{
				// The user counts as logged out when the name is null or empty.
				if (UserInfo.getUserInfo().getName() == null
						|| UserInfo.getUserInfo().getName().equals(""))
				{
					Log.d(Tag, "new LoginFragment()");
					frag = new FragmentLogin();
					tagTo = "FragmentLogin";
				} else
				{
					frag = new MainThreeFragment();
					tagTo = "MainThreeFragment";
				}
				contentViewID = R.id.tab3;

			} else if (tag.equals(mTitle[3]))
			{
				if (UserInfo.getUserInfo().getName() == null
						|| UserInfo.getUserInfo().getName().equals(""))
				{
					Log.d(Tag, "new LoginFragment()");
					frag = new FragmentLogin();
					tagTo = "FragmentLogin";

				} else
				{
					Log.d(Tag, "new FloorShopCarFragment()");
					frag = new FloorShopCarFragment();
					tagTo = "FloorShopCarFragment";

				}
				contentViewID = R.id.tab4;
			}

			if (frag != null)
			{
				FragmentManager manager = getSupportFragmentManager();
				Fragment shown = manager.findFragmentById(contentViewID);
				// True when the tab currently shows a login-flow page.
				boolean login = shown instanceof FragmentLogin || shown instanceof LoginFragment || shown instanceof FloorFindPassFragment;
				// a tab keeps the page it shows; mine and the cart show a new one when the user has logged in or out since
				if (shown == null || (contentViewID == R.id.tab3 || contentViewID == R.id.tab4) && login != frag instanceof FragmentLogin)
				{
					FragmentTransaction trans = manager.beginTransaction();
					// add rather than replace, so the older fragment stays in the container
					// underneath.
					trans.add(contentViewID, frag, tagTo);
					trans.commit();
				} else if (shown instanceof FloorShopCarFragment)
				{
					// the cart kept on its tab reads the cart again, as a new one would
					manager.beginTransaction().detach(shown).attach(shown).commit();
				}
			}
		} catch (Exception e)
		{
		}
	}

	@Override
	public void replaceCurrentTab(Fragment fragTo, String tagFrom, String tagTo)
	{
		Log.d(Tag, "replaceCurrentTab tagFrom>>" + tagFrom + "||tagTo>>"
				+ tagTo);
		// Always uses the current tab's content view and a back-stack entry.
		replaceTabView(mTabHost.getCurrentView().getId(), tagFrom, tagTo,
				fragTo, true);
	}

	/**
	 * 替换fragment
	 */
	@Override
	public void replaceTabView(int containerViewID, String tagFrom,
			String tagTo, Fragment fragTo, boolean addToBackStack)
	{

		try
		{
			FragmentManager fm = getSupportFragmentManager();
			// A false flag means returning after login rather than pushing a page.
			if (!addToBackStack)
			{
				// logged in: back to the page that asked, else (or when the page gone back from was another tab's) the tab as a logged-in user sees it (a new page on top)
				if (!fm.popBackStackImmediate(tagFrom, FragmentManager.POP_BACK_STACK_INCLUSIVE)
						|| fm.findFragmentByTag(tagFrom) == fm.findFragmentById(mTabHost.getCurrentView().getId()))
				{
					fm.beginTransaction().hide(fm.findFragmentByTag(tagFrom)).commit();
					onTabChanged(mTabHost.getCurrentTabTag());
				}
				return;
			}
			FragmentTransaction transAction = fm.beginTransaction();
			Fragment fragFrom = fm.findFragmentByTag(tagFrom);

			// If no fragment carries tagFrom, nothing is committed.
			if (fragFrom != null)
			{
				Fragment localFragTo = fm.findFragmentByTag(tagTo);
				// An existing tagTo fragment is reused only if it sits in this same container.
				if (localFragTo != null && localFragTo.getId() == containerViewID)
				{
					Log.d(Tag, "hide->" + tagFrom + "||show->" + tagTo);
					transAction.hide(fragFrom).show(localFragTo);
				} else
				{
					Log.d(Tag, "hide->" + tagFrom + "||add->" + tagTo);
					transAction.hide(fragFrom).add(containerViewID, fragTo,
							tagTo);
				}
				if (addToBackStack)
				{
					transAction.addToBackStack(tagTo);
				}
				// commitAllowingStateLoss lets the change go through even after the activity's
				// state has been saved.
				transAction.commitAllowingStateLoss();
				Log.d(Tag, "transAction.commit()");
			}

		} catch (Exception e)
		{
		}
	}

	/** StartCamera starts its intents from the activity: hand the picture back to the personal centre. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// onTabChanged gives the logged-in mine page this tag, so results reach it only while it
		// exists.
		Fragment frag = getSupportFragmentManager().findFragmentByTag("MainThreeFragment");
		if (frag != null)
		{
			frag.onActivityResult(requestCode, resultCode, data);
		}
	}
}

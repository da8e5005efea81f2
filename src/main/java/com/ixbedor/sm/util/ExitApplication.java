package com.ixbedor.sm.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * 记录打开的Activity
 * 
 */
public class ExitApplication {

	private static ExitApplication instance;

	private List<Activity> activityList = new LinkedList<Activity>();

	private ExitApplication() {
	}

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

}

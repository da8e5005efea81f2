/*
 * A single shared instance, created on first getInstance call under a lock, records activities in
 * a set with weak keys, so the set does not keep them alive.
 */
package com.ixbedor.sm.util;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 
 * 记录打开的Activity
 * 
 */
public class ExitApplication {

	private static ExitApplication instance;

	// weak keys: a destroyed activity is let go
	private Set<Activity> activityList = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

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

/*
 * Hands out one BitmapUtils for the whole app, created on the first request from the application
 * context so that no activity is held by it.
 */
package com.ixbedor.sm.util;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * 
 * 全局共享的BitmapUtils
 * 
 */
public class BitmapHelper {

	private static BitmapUtils bitmapUtils;

	private BitmapHelper() {
	}

	public static synchronized BitmapUtils getBitmapUtils(Context ctx) {
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(ctx.getApplicationContext());
		}
		return bitmapUtils;
	}

}

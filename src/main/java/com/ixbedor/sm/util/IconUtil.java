/*
 * Maps a numeric type id to a drawable resource id through one static lookup with a fallback
 * image.
 */
package com.ixbedor.sm.util;

import com.ixbedor.sm.R;

public class IconUtil {

	/**
	 * Only the fifteen ids 100, 110, …, 240 have their own drawable; any other id, such as 105 or
	 * 0, returns the default.
	 */
	public static int getShopType(int id) {
		// Set before the switch so that ids with no matching case keep this value.
		int resId = R.drawable.icon_markf;
		switch (id) {
		case 100:
			resId = R.drawable.marker_100;
			break;
		case 110:
			resId = R.drawable.marker_110;
			break;
		case 120:
			resId = R.drawable.marker_120;
			break;
		case 130:
			resId = R.drawable.marker_130;
			break;
		case 140:
			resId = R.drawable.marker_140;
			break;
		case 150:
			resId = R.drawable.marker_150;
			break;
		case 160:
			resId = R.drawable.marker_160;
			break;
		case 170:
			resId = R.drawable.marker_170;
			break;
		case 180:
			resId = R.drawable.marker_180;
			break;
		case 190:
			resId = R.drawable.marker_190;
			break;
		case 200:
			resId = R.drawable.marker_200;
			break;
		case 210:
			resId = R.drawable.marker_210;
			break;
		case 220:
			resId = R.drawable.marker_220;
			break;
		case 230:
			resId = R.drawable.marker_230;
			break;
		case 240:
			resId = R.drawable.marker_240;
			break;
		}
		return resId;
	}

}

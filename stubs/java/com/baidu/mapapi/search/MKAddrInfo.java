// Stand-in for the Baidu Map SDK 2: a geocoding result.
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKAddrInfo {
	/** 0 = geocoding (address to point). */
	public int type;
	public GeoPoint geoPt;
}

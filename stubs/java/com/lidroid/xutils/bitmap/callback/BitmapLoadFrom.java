// Stand-in for xUtils 2 (com.lidroid.xutils): where a bitmap came from (always the network here).
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	URI
}

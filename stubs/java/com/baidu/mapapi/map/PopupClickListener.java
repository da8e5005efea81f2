// Stand-in for the Baidu Map SDK 2: click callback of a PopupOverlay.
package com.baidu.mapapi.map;

public interface PopupClickListener {
	void onClickedPopup(int index);
}

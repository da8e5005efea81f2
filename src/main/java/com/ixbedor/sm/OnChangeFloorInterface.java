/*
 * Lets fragments ask their host to swap the fragment shown in a tab container, by tag, with
 * optional back-stack recording.
 */
package com.ixbedor.sm;

import android.support.v4.app.Fragment;

public interface OnChangeFloorInterface {

	public void replaceCurrentTab(Fragment fragTo, String tagFrom, String tagTo);

	public void replaceTabView(final int containerViewID, String tagFrom,
			String tagTo, Fragment fragTo, final boolean addToBackStack);
}

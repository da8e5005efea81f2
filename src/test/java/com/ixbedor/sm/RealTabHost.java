package com.ixbedor.sm;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Empty shadows that put the real TabHost back in place of Robolectric's fake one (tabs then switch). */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * Tab specs need their own empty shadow, or Robolectric's fake one stays.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}

package com.ixbedor.sm;

import static com.ixbedor.sm.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixbedor.sm.activity.UserMainActivity;
import com.ixbedor.sm.ui.ScrollLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home (FragmentUserHome), search, categories and product detail, as a consumer uses them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private UserMainActivity home;

	@Before
	public void launch() {
		AppHarness.reset();
		home = Robolectric.buildActivity(UserMainActivity.class).setup().get();
	}

	@Test
	public void homeShowsBannersAndSixteenCategoriesEightToAPage() {
		final ViewPager banner = (ViewPager) home.findViewById(R.id.vp_banner);
		waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3);
		ScrollLayout pages = (ScrollLayout) home.findViewById(R.id.ScrollLayout);
		assertEquals(2, pages.getChildCount());
		assertEquals(8, ((GridView) pages.getChildAt(0)).getAdapter().getCount());
		assertEquals(8, ((GridView) pages.getChildAt(1)).getAdapter().getCount());

		drag(pages, pages.getWidth() - 10, 10);
		assertEquals(1, pages.getCurrentScreenIndex());
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.pageControl);
		assertEquals(2, dots.getChildCount());
		assertEquals(R.drawable.img_dot_selected,
				shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
	}

	private static void drag(ScrollLayout view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}

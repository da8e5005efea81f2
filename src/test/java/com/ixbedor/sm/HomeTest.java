/*
 * Walks the consumer home tab of UserMainActivity: the banner, the two pages of categories,
 * search, the category screens, and a product's shops and detail. It also takes the same category
 * path in the shop role's MainTabActivity. The shown helper waits for a tagged fragment to be
 * visible and returns its view, and rows reads a list by asking its adapter for fresh row views,
 * so lists need no layout. Banner timers are counted as default-named executor threads by
 * timers(); a test notes the count, closes a screen, and waits until the count drops by one per
 * banner that closed. The touch helpers send MotionEvents, so scrolling and tap hit-testing run as
 * on a device.
 */
package com.ixbedor.sm;

import static com.ixbedor.sm.AppHarness.click;
import static com.ixbedor.sm.AppHarness.text;
import static com.ixbedor.sm.AppHarness.type;
import static com.ixbedor.sm.AppHarness.waitFor;
import static com.ixbedor.sm.AppHarness.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.ixbedor.sm.activity.ActivityProductDetail;
import com.ixbedor.sm.activity.UserMainActivity;
import com.ixbedor.sm.dao.ProductDao;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.ui.ScrollLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Home (FragmentUserHome), search, categories and product detail, as a consumer uses them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	private ActivityController<UserMainActivity> controller;
	private UserMainActivity home;

	@Before
	public void launch() {
		AppHarness.reset();
		// setup drives the activity through create, start and resume, so its first tab is showing
		// before any test step.
		controller = Robolectric.buildActivity(UserMainActivity.class).setup();
		home = controller.get();
	}

	@After
	public void settle() {
		AppHarness.settle();
	}

	@Test
	public void homeShowsBannersAndSixteenCategoriesEightToAPage() {
		final ViewPager banner = (ViewPager) home.findViewById(R.id.vp_banner);
		// The banner's 3 pages come from the server, so the test waits for the adapter before
		// counting.
		waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3);
		ScrollLayout pages = (ScrollLayout) home.findViewById(R.id.ScrollLayout);
		assertEquals(2, pages.getChildCount());
		assertEquals(8, ((GridView) pages.getChildAt(0)).getAdapter().getCount());
		assertEquals(8, ((GridView) pages.getChildAt(1)).getAdapter().getCount());
		// each category's picture loads, and none looks like the one beside it
		final GridView first = (GridView) pages.getChildAt(0);
		// All 8 pictures on the first page must have become bitmaps before their colours can be
		// compared.
		waitFor(() -> {
			for (int i = 0; i < 8; i++)
				if (!(((ImageView) first.getChildAt(i).findViewById(R.id.iv_type)).getDrawable() instanceof BitmapDrawable))
					return false;
			return true;
		});
		// Each picture's centre colour differs from its left neighbour's, so no two adjacent cells
		// got the same picture.
		for (int i = 1; i < 8; i++)
			assertNotEquals(centre(first.getChildAt(i - 1)), centre(first.getChildAt(i)));

		// Dragging from near the right edge to x 10 swipes left, which moves the ScrollLayout to
		// its second screen and selects the second dot.
		drag(pages, pages.getWidth() - 10, 10);
		assertEquals(1, pages.getCurrentScreenIndex());
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.pageControl);
		assertEquals(2, dots.getChildCount());
		assertEquals(R.drawable.img_dot_selected,
				shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

		// back closes the app: the banner's timer stops with the screen
		int timers = timers();
		home.onBackPressed();
		assertTrue(home.isFinishing());
		controller.pause().stop().destroy();
		// Destroying the activity stops its banner timer, so one default-named pool thread goes
		// away.
		waitFor(() -> timers() == timers - 1);
	}

	@Test
	public void bannerTapOpensProductDetailOrTheAgentsShopPage() {
		final ViewPager banner = (ViewPager) home.findViewById(R.id.vp_banner);
		waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3);
		// The banner's pages carry view ids; 501 is also the id that ProductDao.find is given for
		// this product further down.
		banner.findViewById(501).performClick();
		home.getSupportFragmentManager().executePendingTransactions(); // the detail shows, its answer still to come
		home.getSupportFragmentManager().findFragmentByTag("FloorProductDetailFragment").getView()
				.findViewById(R.id.iv_enterShop).performClick(); // no shop to enter yet
		// The enterShop tap made before the data came leaves the detail showing, and its fields
		// fill in once the answer arrives.
		View detail = shown(home, "FloorProductDetailFragment");
		waitFor(() -> text(detail, R.id.tv_shopName).length() > 0);
		assertEquals("夹心饼干", text(detail, R.id.tv_title));
		assertEquals("惠民便利店", text(detail, R.id.tv_shopName));
		assertEquals("12", text(detail, R.id.tv_price));

		home.onBackPressed();
		// Jumping to page 2 without animation and then idling updates the dots: dot 0 goes normal
		// and dot 2 selected.
		banner.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.ll_dots);
		assertEquals(R.drawable.img_dot_normal, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.img_dot_selected, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
		// View 545 opens a shop page instead of a product detail.
		banner.findViewById(545).performClick();
		View shop = shown(home, "FloorBannerShopDetailFragment");
		waitFor(() -> text(shop, R.id.tv_shopName).length() > 0);
		assertEquals("京北农资代理", text(shop, R.id.tv_title));
		assertEquals("13822220001", text(shop, R.id.tv_telphone));
	}

	@Test
	public void homeSearchListsMatchingProducts() {
		View root = shown(home, "FragmentUserHome");
		tap(home, root.findViewById(R.id.rl_search)); // the header row shows, under no title bar
		// The search row is tapped with its field empty, so the app shows a toast.
		assertEquals("请输入产品名称", ShadowToast.getTextOfLatestToast());

		type(root, R.id.et_search, "饼干");
		click(root, R.id.rl_search);
		View products = shown(home, "FloorProductsFragment");
		assertEquals("饼干", text(products, R.id.tv_title));
		assertEquals(Arrays.asList("夹心饼干", "苏打饼干"), rows(products, R.id.gv_category, R.id.tv_title));
		// The footer is the adapter's last cell, after the 2 products.
		View more = footer(products, R.id.gv_category);
		more.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no more results the footer hides itself, and the rows stay at 2.
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(2, rows(products, R.id.gv_category, R.id.tv_title).size());
		// homeIcon returns to the first screen, and the steps after it run against
		// FragmentUserHome.
		homeIcon(products);

		// 首页 from two screens deep: a category's own search
		((GridView) ((ScrollLayout) home.findViewById(R.id.ScrollLayout)).getChildAt(0)).getChildAt(0).performClick();
		View second = shown(home, "FloorSecondTypeFragment");
		type(second, R.id.et_search, "饼干");
		click(second, R.id.rl_search);
		homeIcon(shown(home, "FloorProductsFragment"));
		// The 首页 icon removes both the products screen and the category screen beneath it.
		assertNull(home.getSupportFragmentManager().findFragmentByTag("FloorSecondTypeFragment"));
	}

	/** Taps a product list's 首页 icon: back to the tab's first screen, the app stays open. */
	private void homeIcon(View products) {
		// Clicking iv_home must drop the products fragment from the manager, not only hide it.
		click(products, R.id.iv_home);
		shown(home, "FragmentUserHome");
		assertFalse(home.isFinishing());
		assertNull(home.getSupportFragmentManager().findFragmentByTag("FloorProductsFragment"));
	}

	@Test
	public void consumerCategoryShowsSubcategoriesThenProductsPagedByMore() {
		ScrollLayout pages = (ScrollLayout) home.findViewById(R.id.ScrollLayout);
		((GridView) pages.getChildAt(0)).getChildAt(0).performClick();
		View second = shown(home, "FloorSecondTypeFragment");
		// Subcategories come from the server, so the wait comes before both names are checked.
		waitFor(() -> rows(second, R.id.lv_typecontent, R.id.tv_title).size() > 0);
		assertEquals("食品饮料", text(second, R.id.tv_title));
		assertEquals(Arrays.asList("休闲零食", "饮料冲调"), rows(second, R.id.lv_typecontent, R.id.tv_title));
		assertEquals(1, ((ViewPager) second.findViewById(R.id.vp_banner)).getAdapter().getCount());
		type(second, R.id.et_search, "矿泉水");
		click(second, R.id.rl_search);
		View found = shown(home, "FloorProductsFragment");
		assertEquals(Arrays.asList("矿泉水550ml"), rows(found, R.id.gv_category, R.id.tv_title));
		home.onBackPressed();
		shown(home, "FloorSecondTypeFragment");

		AdapterView<?> subs = (AdapterView<?>) second.findViewById(R.id.lv_typecontent);
		// Subcategory 0 opens its products in pages, 15 at first.
		subs.performItemClick(subs.getChildAt(0), 0, 0);
		View type = shown(home, "FragmentUserType");
		waitFor(() -> rows(type, R.id.gv_category, R.id.tv_title).size() == 15);
		assertEquals("休闲零食", text(type, R.id.tv_title));
		View more = footer(type, R.id.gv_category);
		more.performClick();
		// Each tap on more appends the next page, here 2 more, with the 16th product at index 15.
		waitFor(() -> rows(type, R.id.gv_category, R.id.tv_title).size() == 17);
		assertEquals("夏威夷果", rows(type, R.id.gv_category, R.id.tv_title).get(15));
		more.performClick();
		// The third tap finds nothing more and hides the footer.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, more.getVisibility());

		// the type dialog lists the subcategory's items; an item replaces the products
		click(type, R.id.iv_select);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View dialog = popup.getContentView();
		assertEquals(Arrays.asList("饼干糕点", "坚果炒货"), rows(dialog, R.id.lv_userShopType, R.id.tv_userShopType));
		AdapterView<?> items = (AdapterView<?>) dialog.findViewById(R.id.lv_userShopType);
		// Item 1 in the popup replaces the products with that item's 9 and shows the more footer
		// again.
		items.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, more.getVisibility()); // a new list can be paged again
		waitFor(() -> rows(type, R.id.gv_category, R.id.tv_title).size() == 9);
		assertEquals("原味瓜子", rows(type, R.id.gv_category, R.id.tv_title).get(0));
		ListAdapter grid = (ListAdapter) ((AdapterView<?>) type.findViewById(R.id.gv_category)).getAdapter();
		View cell = grid.getView(0, null, null);
		ImageView icon = (ImageView) cell.findViewById(R.id.iv_icon);
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.icon_default); // 原味瓜子's picture
		// Reusing cell 0's view for position 8, a product without a picture, must set the default
		// icon and not keep the previous picture.
		grid.getView(8, cell, null); // the cell reused for 散装花生米, which has no picture
		assertEquals(R.drawable.icon_default, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// its own search
		click(type, R.id.iv_search);
		assertEquals("请输入产品名称", ShadowToast.getTextOfLatestToast());
		type(type, R.id.et_name, "牛奶");
		click(type, R.id.iv_search);
		// Searching within the category replaces its rows with the 2 matches.
		waitFor(() -> rows(type, R.id.gv_category, R.id.tv_title).size() == 2);
		assertEquals(Arrays.asList("纯牛奶250ml×24", "原味酸牛奶"), rows(type, R.id.gv_category, R.id.tv_title));

		// back on 首页, the category's banner timer is gone with its page
		int timers = timers();
		home.onBackPressed();
		home.onBackPressed();
		shown(home, "FragmentUserHome");
		// The two backs leave the products and the category page, and the category's banner thread
		// goes with them.
		waitFor(() -> timers() == timers - 1);
	}

	@Test
	public void shopRoleGoesFromSubcategoryThroughItemsToProducts() {
		// Shop type "1" and shop id "12" make MainTabActivity open as that shop.
		Common.mShopType = "1";
		Common.mShopId = "12";
		ActivityController<MainTabActivity> shopScreen = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity shop = shopScreen.get();
		View main = shown(shop, "MainOneFragment");
		((GridView) ((ScrollLayout) main.findViewById(R.id.ScrollLayout)).getChildAt(0)).getChildAt(0).performClick();
		View second = shown(shop, "FloorSecondTypeFragment");
		waitFor(() -> rows(second, R.id.lv_typecontent, R.id.tv_title).size() == 2);
		AdapterView<?> subs = (AdapterView<?>) second.findViewById(R.id.lv_typecontent);
		// In this role, subcategory 1 opens FloorThirdTypeFragment instead of the product grid.
		subs.performItemClick(subs.getChildAt(1), 1, 1);
		View third = shown(shop, "FloorThirdTypeFragment");
		assertEquals("饮料冲调", text(third, R.id.tv_title));
		assertEquals(Arrays.asList("饮用水", "牛奶乳品"), rows(third, R.id.lv_secondType, R.id.tv_name));
		AdapterView<?> items = (AdapterView<?>) third.findViewById(R.id.lv_secondType);
		items.performItemClick(items.getChildAt(1), 1, 1);
		View products = shown(shop, "FloorProductsFragment");
		waitFor(() -> rows(products, R.id.gv_category, R.id.tv_title).size() > 0);
		assertEquals("牛奶乳品", text(products, R.id.tv_title));
		assertEquals(Arrays.asList("纯牛奶250ml×24", "原味酸牛奶"), rows(products, R.id.gv_category, R.id.tv_title));
		// Prices are read from tv_price in the same row order as the names.
		assertEquals(Arrays.asList("60", "7"), rows(products, R.id.gv_category, R.id.tv_price));

		// its 首页 icon closes the screen: the banner timers of its home and of the category stop with it
		waitFor(() -> ((ViewPager) main.findViewById(R.id.vp_banner)).getAdapter() != null);
		int timers = timers();
		click(main, R.id.iv_home);
		assertTrue(shop.isFinishing());
		shopScreen.pause().stop().destroy();
		// Two threads go: the home banner's and the category's.
		waitFor(() -> timers() == timers - 2);
	}

	@Test
	public void productShopsNearestFirstThenDetailAndAddToCart() {
		Common.latitude = 39.945; // at 京华食品厂
		Common.longitude = 116.37;
		View root = shown(home, "FragmentUserHome");
		type(root, R.id.et_search, "夹心");
		click(root, R.id.rl_search);
		View products = shown(home, "FloorProductsFragment");
		AdapterView<?> grid = (AdapterView<?>) products.findViewById(R.id.gv_category);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		View shops = shown(home, "FloorShopsFromProsFragment");
		// The list fills from the server, so the wait is for all 3 shops before their order is
		// checked.
		waitFor(() -> rows(shops, R.id.lv_shops, R.id.tv_title).size() == 3);
		assertEquals("夹心饼干", text(shops, R.id.tv_title));
		assertEquals(Arrays.asList("京华食品厂", "家乐超市", "惠民便利店"), rows(shops, R.id.lv_shops, R.id.tv_title));
		// The first shop listed is the one at the device's place, so its distance reads 0 km.
		assertEquals("0 km", rows(shops, R.id.lv_shops, R.id.tv_meter).get(0));
		assertTrue(shops.findViewById(R.id.iv_allshops).getBackground() != null && shops.findViewById(R.id.iv_fromto).getBackground() != null);

		AdapterView<?> list = (AdapterView<?>) shops.findViewById(R.id.lv_shops);
		list.performItemClick(null, 2, 2); // row 0 is the pull-to-refresh header
		// The row opens a new ActivityProductDetail started from home, and the rest of the test
		// runs inside it.
		ActivityProductDetail detailPage = AppHarness.next(home);
		View detail = shown(detailPage, "FloorProductDetailFragment");
		waitFor(() -> text(detail, R.id.tv_shopName).length() > 0);
		assertEquals("夹心饼干", text(detail, R.id.tv_title));
		assertEquals("家乐超市", text(detail, R.id.tv_shopName));
		assertEquals("13", text(detail, R.id.tv_price));
		assertEquals("夹心饼干，品质保证，送货上门。", text(detail, R.id.tv_describ));
		assertEquals("13811110002", text(detail, R.id.tv_telphone));
		assertEquals(2, ((AdapterView<?>) detail.findViewById(R.id.lv_Images)).getAdapter().getCount());

		click(detail, R.id.tv_addShopCar);
		assertEquals("请首先登录", ShadowToast.getTextOfLatestToast());
		// While logged out, adding stores nothing: the DAO finds no row for product 501 at that
		// shop.
		assertNull(new ProductDao(detailPage).find(501, "家乐超市"));
		View login = shown(detailPage, "LoginFragment");
		type(login, R.id.et_name, "zhangsan");
		type(login, R.id.et_password, "123456");
		click(login, R.id.tv_login);
		waitFor(() -> "zhangsan".equals(UserInfo.getUserInfo().getName()));

		View again = shown(detailPage, "FloorProductDetailFragment");
		waitFor(() -> text(again, R.id.tv_shopName).length() > 0);
		click(again, R.id.tv_addShopCar);
		assertEquals("夹心饼干已添加到购物车", ShadowToast.getTextOfLatestToast());
		shown(detailPage, "FloorShopCarFragment");
		// The stored row keeps shop id 12 and the shop's price as the string "13".
		ProductInfo saved = new ProductDao(detailPage).find(501, "家乐超市");
		assertEquals(12, saved.getShopId());
		assertEquals("13", saved.getPrice());

		detailPage.onBackPressed();
		click(shown(detailPage, "FloorProductDetailFragment"), R.id.tv_addShopCar);
		// A second add from the same detail finds the row already stored and keeps one record, not
		// two.
		assertEquals("夹心饼干已放到购物车.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, new ProductDao(detailPage).getAll().size());
	}

	/** Waits until the fragment with this tag shows in the activity, and gives its view. */
	private static View shown(final FragmentActivity activity, final String tag) {
		// Waits until the fragment exists, has a view and is visible, so the returned view is the
		// one on screen; the tag lookup is repeated after the wait.
		waitFor(() -> {
			Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null && f.isVisible();
		});
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** The colour at the middle of a category cell's picture. */
	private static int centre(View cell) {
		Bitmap b = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.iv_type)).getDrawable()).getBitmap();
		// Reads the pixel at the bitmap's centre; a 100 by 80 bitmap is read at (50, 40).
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** Threads of executors with the default thread factory, as the banner timers are. */
	private static int timers() {
		int n = 0;
		// Executors.defaultThreadFactory names threads pool-N-thread-M, so other executors using
		// it are counted too; the tests compare counts before and after, not absolute values.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().matches("pool-\\d+-thread-\\d+"))
				n++;
		return n;
	}

	/** The "more" footer of a product grid (the cell after the products). */
	private static View footer(View root, int gridId) {
		AdapterView<?> grid = (AdapterView<?>) root.findViewById(gridId);
		// Asking the adapter for its last position with no convertView builds the footer view,
		// whose visibility can be read without layout.
		return ((ListAdapter) grid.getAdapter()).getView(grid.getAdapter().getCount() - 1, null, grid);
	}

	/** The texts of the given view id in each row the list's adapter draws (headers and footers have none). */
	private static List<String> rows(View root, int listId, int textId) {
		AdapterView<?> list = (AdapterView<?>) root.findViewById(listId);
		List<String> r = new ArrayList<String>();
		ListAdapter a = (ListAdapter) list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// Rows come from the adapter with no recycled view, so rows off screen are read too,
			// and rows without textId are skipped.
			View row = a.getView(i, null, list);
			if (row != null && row.findViewById(textId) != null)
				r.add(text(row, textId));
		}
		return r;
	}

	/** Taps the view where it shows on screen, below the status bar, as a finger would: through the window. */
	private static void tap(Activity activity, View view) {
		View window = activity.getWindow().getDecorView();
		Rect free = new Rect();
		window.getWindowVisibleDisplayFrame(free);
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// The view's top on screen must not lie above the visible display frame, the area the
		// status bar leaves free.
		assertTrue(at[1] >= free.top);
		view.getLocationInWindow(at);
		// The touch point is the view's centre in window coordinates, the ones the decor view
		// dispatches in.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point read as a click.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(ScrollLayout view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// Ten moves 10 ms apart spread the drag evenly; from 470 to 10, move 5 lands at x 240.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
		}
		// The up comes 110 ms after the down, at the end point, and idling the main looper lets
		// the scroll settle.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}

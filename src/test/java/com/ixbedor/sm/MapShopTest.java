/*
 * Exercises the map tab, the shop list beside it, shop detail and an agent's shop page under
 * Robolectric. openMap sets the device location with AppHarness.locate, builds the home activity,
 * switches the tab host to the map tab and waits for markers. AppHarness.markers reports each
 * marker as latitude and longitude in millionths of a degree plus a drawable id. Taps and drags
 * are synthesized MotionEvents at points from screen(), which projects at 0.2 px per millionth of
 * a degree around the map's centre. List checks read shops through the HeaderViewListAdapter
 * wrapping the pull-to-refresh list, so head row and footer are kept out of the names.
 */
package com.ixbedor.sm;

import static com.ixbedor.sm.AppHarness.click;
import static com.ixbedor.sm.AppHarness.text;
import static com.ixbedor.sm.AppHarness.waitFor;
import static com.ixbedor.sm.AppHarness.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ixbedor.sm.activity.ActivityProductDetail;
import com.ixbedor.sm.activity.ActivityShopCart;
import com.ixbedor.sm.activity.ActivityShopDetail;
import com.ixbedor.sm.activity.UserMainActivity;
import com.ixbedor.sm.entity.CategoryInfo;
import com.ixbedor.sm.entity.ShopInfo;
import com.ixbedor.sm.ui.CustomListView;
import com.ixbedor.sm.ui.HorizontalListView;
import com.ixbedor.sm.util.BitmapHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Map tab (MainMapFragment), shop detail (ActivityShopDetail) and the agent's shop page (FloorBannerShopDetailFragment). */
@RunWith(RobolectricTestRunner.class)
public class MapShopTest {

	/**
	 * Set by openMap or by the banner test; until then it is null.
	 */
	private UserMainActivity home;
	/**
	 * The map view of the map tab, read for its centre, size, markers and the popup shown as its
	 * child.
	 */
	private MapView map;
	private View tab; // the map tab's own views (the home tab has ids of the same names)

	@Before
	public void setUp() {
		// No activity is built here; each test builds its own, some after fixing the device
		// location first.
		AppHarness.reset();
	}

	@After
	public void settle() {
		AppHarness.settle();
	}

	@Test
	public void mapShowsShopsWithCategoryMarkersAndPopupOpensShopDetail() {
		openMap(39.981, 116.47);
		assertEquals(22 + 1, markerCount()); // every seeded shop (a consumer buys from shops), and "me"
		assertEquals(0, markerAt(39.95, 116.39)); // no agent (京北农资代理)
		assertEquals(0, markerAt(39.945, 116.37)); // no factory (京华食品厂)
		assertEquals(R.drawable.marker_100, markerAt(39.915, 116.404));
		assertEquals(R.drawable.marker_200, markerAt(39.94, 116.42));
		assertEquals(R.drawable.marker_240, markerAt(39.982, 116.47));

		// A tap on a marker shows its popup as the map's only child; popupText() checks that.
		tapAt(39.94, 116.42);
		assertTrue(popupText().startsWith("花语鲜花蛋糕坊"));
		tapAt(39.90, 116.30); // no marker there: the popup closes
		// No children left means the popup was removed.
		assertEquals(0, map.getChildCount());
		// Remembers the centre at the device's fix, compared again after btn_toCenter.
		GeoPoint fix = map.getMapCenter();
		assertFalse(onScreen(39.982, 116.47)); // 启航教育第1分校, north of the device
		// Distances are measured from the centre the shops were last asked for around, so they
		// change when the map moves.
		assertEquals("0.111 km", distance("启航教育第1分校"));
		pull(map); // a drag moves the map 250 px down, its centre north: the shops are asked for around it
		waitFor(() -> distance("启航教育第1分校").equals("0.028 km"));
		assertTrue(onScreen(39.982, 116.47));
		tapAt(39.982, 116.47);
		assertTrue(popupText().startsWith("启航教育第1分校"));
		click(tab, R.id.btn_toCenter); // back to the device's place, and its shops
		// Only the latitude is compared, enough to show the centre went back to the fix.
		assertEquals(fix.getLatitudeE6(), map.getMapCenter().getLatitudeE6());
		waitFor(() -> distance("启航教育第1分校").equals("0.111 km"));
		tapAt(39.915, 116.404);
		assertTrue(popupText().startsWith("惠民便利店"));
		// The popup button is child 0; clicking it opens that shop's detail.
		map.getChildAt(0).performClick();
		Activity detail = AppHarness.next(home);
		assertEquals(ActivityShopDetail.class, detail.getClass());
		waitFor(() -> text(root(detail), R.id.tv_shopAddress).equals("北京市东城区东长安街1号"));
		assertEquals("惠民便利店", text(root(detail), R.id.tv_shopName));
	}

	@Test
	public void nearbyListIsNearestFirstAndSearchable() {
		openMap(39.945, 116.37); // at 京华食品厂
		// Centre is held in millionths: 39.945 becomes 39945000.
		assertEquals(39945000, map.getMapCenter().getLatitudeE6()); // centred on the fix
		assertEquals(116370000, map.getMapCenter().getLongitudeE6());
		click(tab, R.id.rl_fromTo);
		final ListView list = (ListView) tab.findViewById(R.id.lv_shops);
		assertTrue(list.isShown());
		assertFalse(map.isShown());
		waitFor(() -> names(list).size() == 2); // the first category's shops, 食品饮料
		assertEquals("[家乐超市, 惠民便利店]", names(list).toString());
		// Wrapper position 1, less the head row, is shop index 0, 家乐超市.
		assertEquals("2.382 km", text(list.getAdapter().getView(1, null, list), R.id.tv_meter)); // 家乐超市 from the fix

		click(tab, R.id.rl_search);
		// An empty search box yields a toast and no search.
		waitForToast("请输入搜索内容");
		AppHarness.type(tab, R.id.et_search, "超市");
		click(tab, R.id.rl_search);
		waitFor(() -> names(list).size() == 1);
		assertEquals("家乐超市", names(list).get(0));

		list.performItemClick(list.getChildAt(1), 1, 1); // row 0 is the pull-to-refresh head
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ActivityShopDetail.class.getName(), intent.getComponent().getClassName());
		// The row's click sends the shop's id and phone as extras.
		assertEquals(12, intent.getIntExtra("shopId", 0));
		assertEquals("13811110002", intent.getStringExtra("phone"));
	}

	@Test
	public void categoryButtonsAndTypeDialogFilterBothModesAndListPages() {
		openMap(39.915, 116.404);
		click(tab, R.id.ll_type01); // 食品饮料: two shops, each with its marker
		// Markers reload asynchronously, so the count is awaited; the extra one is the device's
		// own marker.
		waitFor(() -> markerCount() == 2 + 1);
		assertEquals(R.drawable.marker_100, markerAt(39.925, 116.38));
		pickMoreType("鲜花蛋糕");
		waitFor(() -> markerCount() == 1 + 1);
		assertEquals(R.drawable.marker_200, markerAt(39.94, 116.42));

		click(tab, R.id.rl_fromTo);
		final CustomListView list = (CustomListView) tab.findViewById(R.id.lv_shops);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the list's own answer (it holds the map's shops until then)
		assertEquals("[花语鲜花蛋糕坊]", names(list).toString());
		// The "更多" footer stays hidden when everything fits on one page.
		assertFalse(shows(more(list))); // one page only

		pickMoreType("教育培训"); // 16 shops: 15 a page
		// Waits for both the first 15 rows and the footer, since they may not arrive together.
		waitFor(() -> names(list).size() == 15 && shows(more(list)));
		more(list).performClick();
		waitFor(() -> names(list).size() == 16);
		assertFalse(shows(more(list)));
		assertEquals("启航教育第16分校", names(list).get(15));

		// A 250 px drag past the head refreshes, resetting the list to its first page.
		pull(list); // refresh: page 1 again
		waitFor(() -> names(list).size() == 15 && shows(more(list)));
		more(list).performClick();
		waitFor(() -> names(list).size() == 16);
		click(tab, R.id.ll_type01); // another category starts at its first page
		waitFor(() -> names(list).size() == 2);
		assertEquals("[惠民便利店, 家乐超市]", names(list).toString());
	}

	@Test
	public void shopDetailButtonsLoadTheirDataAndRespond() {
		final Activity detail = openShopDetail();
		final GridView grid = (GridView) detail.findViewById(R.id.gv_product);
		// 21 products on the shelf when the detail opens.
		waitFor(() -> grid.getAdapter().getCount() == 21); // the shop's products on the shelf

		click(detail, R.id.btn_discount);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("惠民便利店超值套餐", cellText(grid, 0, R.id.tv_title));
		assertEquals("99.0", cellText(grid, 0, R.id.tv_price));
		click(detail, R.id.btn_service);
		waitFor(() -> grid.getAdapter().getCount() == 4);
		assertEquals("夹心饼干", cellText(grid, 0, R.id.tv_title));
		click(detail, R.id.btn_about);
		assertFalse(grid.isShown());
		final HorizontalListView photos = (HorizontalListView) detail.findViewById(R.id.hlv_shopImage);
		final WebView about = (WebView) detail.findViewById(R.id.wv_shop);
		// The about view fills the photo strip and the web page separately, so both are awaited.
		waitFor(() -> photos.getAdapter().getCount() == 3 && shadowOf(about).getLastLoadDataWithBaseURL().data.contains("东长安街1号"));

		click(detail, R.id.btn_product);
		waitFor(() -> grid.getAdapter().getCount() == 21);
		click(detail, R.id.btn_about); // a second visit still shows the page
		assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("东长安街1号"));
		// Position 0 with no view is enough to reach the grid's item listener.
		grid.performItemClick(null, 0, 0);
		ActivityProductDetail product = AppHarness.next(detail);
		waitFor(() -> text(root(product), R.id.tv_price).contains("12"));
		assertEquals("夹心饼干", text(root(product), R.id.tv_title));

		click(detail, R.id.ll_call);
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call uses a tel: uri built from the shop's phone.
		assertEquals("tel:13811110001", call.getDataString());
		click(detail, R.id.rl_back);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void addingToCartAsksToLogInFirst() {
		final Activity detail = openShopDetail();
		final GridView grid = (GridView) detail.findViewById(R.id.gv_product);
		waitFor(() -> grid.getAdapter().getCount() == 21);
		// While logged out the cart icon opens the login popup instead of adding.
		cell(grid, 0).findViewById(R.id.iv_shopcar).performClick();
		PopupWindow login = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(login.isShowing());
		click(detail, R.id.ll_shopCar);
		assertEquals(null, shadowOf(detail).getNextStartedActivity()); // not logged in: no cart

		AppHarness.type(login.getContentView(), R.id.et_phone, "zhangsan");
		AppHarness.type(login.getContentView(), R.id.et_pswd, "123456");
		click(login.getContentView(), R.id.btn_login);
		// The popup closes once login succeeds.
		waitFor(() -> !login.isShowing());
		cell(grid, 0).findViewById(R.id.iv_shopcar).performClick();
		// The first add and a repeat of the same product give different toasts.
		waitForToast("夹心饼干已添加到购物车");
		cell(grid, 0).findViewById(R.id.iv_shopcar).performClick();
		waitForToast("夹心饼干已放到购物车.");
		click(detail, R.id.ll_shopCar);
		assertEquals(ActivityShopCart.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shopDetailOpensAsTheFirstScreenOfTheProcess() throws Exception {
		// Android recreates the top activity first when it restores a killed process: no image loader exists yet
		Field loader = BitmapHelper.class.getDeclaredField("bitmapUtils");
		loader.setAccessible(true);
		loader.set(null, null);
		// Built directly with the extras the list sends, without passing through the home screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityShopDetail.class)
				.putExtra("shopId", 13).putExtra("shopName", "花语鲜花蛋糕坊").putExtra("phone", "13811110003");
		final Activity detail = Robolectric.buildActivity(ActivityShopDetail.class, intent).setup().get();
		final GridView grid = (GridView) detail.findViewById(R.id.gv_product);
		waitFor(() -> grid.getAdapter().getCount() == 3);
	}

	@Test
	public void agentBannerOpensTheAgentShopPage() {
		home = Robolectric.buildActivity(UserMainActivity.class).setup().get();
		final ViewPager banner = (ViewPager) home.findViewById(R.id.vp_banner);
		// Banner pages arrive asynchronously; the adapter must exist and hold three pages before
		// one is chosen.
		waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3);
		banner.setCurrentItem(2); // the agent 京北农资代理's banner (shopType 2)
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(545).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The agent page is found by its fragment tag on the home activity.
		Fragment page = home.getSupportFragmentManager().findFragmentByTag("FloorBannerShopDetailFragment");
		final View shop = page.getView();
		final WebView about = (WebView) shop.findViewById(R.id.wv_shop);
		// Phone text and web page load separately, so both are awaited before reading.
		waitFor(() -> text(shop, R.id.tv_telphone).length() > 0 && shadowOf(about).getLastLoadDataWithBaseURL() != null);
		assertEquals("京北农资代理", text(shop, R.id.tv_title));
		assertEquals("京北农资代理", text(shop, R.id.tv_shopName));
		assertEquals("13822220001", text(shop, R.id.tv_telphone));
		assertEquals(2, ((AdapterView<?>) shop.findViewById(R.id.lv_honor)).getAdapter().getCount());
		assertEquals(6, ((AdapterView<?>) shop.findViewById(R.id.lv_Products)).getAdapter().getCount());
		assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("学院南路12号"));
		click(shop, R.id.tv_site); // the page's own web view shows the shop's site
		assertEquals("http://www.shop.example:80/site/A0001.html", shadowOf(about).getLastLoadedUrl());

		click(shop, R.id.tv_telphone);
		assertEquals("tel:13822220001", shadowOf(home).getNextStartedActivity().getDataString());
		click(shop, R.id.rl_back);
		// Back removes the agent page, showing the home banner again.
		assertTrue(home.findViewById(R.id.vp_banner).isShown());
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the map tab from the launcher with the device's fix at the given place, and waits for the markers. */
	private void openMap(double lat, double lon) {
		// The fix is set before the activity is built, so the map starts centred on it.
		AppHarness.locate(lat, lon, null);
		home = Robolectric.buildActivity(UserMainActivity.class).setup().get();
		((TabHost) home.findViewById(R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Views are looked up in the fragment's view, not the activity, because the home tab
		// reuses the same ids.
		tab = home.getSupportFragmentManager().findFragmentByTag("MainMapFragment").getView();
		map = (MapView) tab.findViewById(R.id.mapview_shop);
		// More than one marker means at least one shop besides the device's own.
		waitFor(() -> markerCount() > 1);
	}

	private Activity openShopDetail() {
		// 惠民便利店 sits at this spot, so the tap opens its popup.
		openMap(39.915, 116.404);
		tapAt(39.915, 116.404);
		map.getChildAt(0).performClick();
		return AppHarness.next(home);
	}

	private static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** Where the stand-in projects the point (zoom 18, around the map's centre). */
	private PointF screen(double lat, double lon) {
		// A point 0.001 degree (1000 millionths) east of the centre lands 200 px right of middle;
		// latitude is subtracted because screen y grows downward, and the int cast truncates.
		return new PointF(map.getWidth() / 2f + ((int) (lon * 1E6) - map.getMapCenter().getLongitudeE6()) * 0.2f,
				map.getHeight() / 2f - ((int) (lat * 1E6) - map.getMapCenter().getLatitudeE6()) * 0.2f);
	}

	private boolean onScreen(double lat, double lon) {
		PointF p = screen(lat, lon);
		return new RectF(0, 0, map.getWidth(), map.getHeight()).contains(p.x, p.y);
	}

	/** Taps the map at the point. */
	private void tapAt(double lat, double lon) {
		PointF p = screen(lat, lon);
		// Down and up 50 ms apart at one point make a tap; idling runs what it posted.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shop's distance in the map tab's list (from the centre the shops were asked for around). */
	private String distance(String shop) {
		ListView list = (ListView) tab.findViewById(R.id.lv_shops);
		// The +1 skips the head row; a missing shop gives indexOf -1 and reads row 0, the head.
		return text(list.getAdapter().getView(names(list).indexOf(shop) + 1, null, list), R.id.tv_meter);
	}

	private String popupText() {
		// The popup must be the map's only child for the cast to be sound.
		assertEquals(1, map.getChildCount());
		return ((Button) map.getChildAt(0)).getText().toString();
	}

	private int markerCount() {
		return AppHarness.markers(map).size();
	}

	private int markerAt(double lat, double lon) {
		for (int[] m : AppHarness.markers(map))
			if (Math.abs(m[0] - lat * 1E6) < 2 && Math.abs(m[1] - lon * 1E6) < 2)
				return m[2];
		return 0;
	}

	private void pickMoreType(String name) {
		click(tab, R.id.ll_typeMore);
		PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView types = (ListView) dialog.getContentView().findViewById(R.id.lv_shopType);
		// Every row with the given title is clicked, then the popup must have closed after the
		// choice.
		for (int i = 0; i < types.getAdapter().getCount(); i++)
			if (((CategoryInfo) types.getAdapter().getItem(i)).getTitle().equals(name))
				types.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		// The wrapped adapter holds only shops, without head row or footer.
		for (int i = 0; i < a.getWrappedAdapter().getCount(); i++)
			names.add(((ShopInfo) a.getWrappedAdapter().getItem(i)).getName());
		return names;
	}

	/** The list's "更多" footer. */
	private static TextView more(ListView list) {
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		// The wrapper's last position is the footer; its first child is the text view.
		return (TextView) ((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0);
	}

	private static boolean shows(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** Drags a finger 250 px down the view and lets go (a list is pulled past its head). */
	private static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// From y 10 in ten moves of 25 px to 260: a 250 px drag over 110 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 25, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, 260, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View cell(GridView grid, int position) {
		// Builds a fresh cell from the adapter rather than the laid-out child, so it works even
		// before the grid is laid out.
		return grid.getAdapter().getView(position, null, grid);
	}

	private static String cellText(GridView grid, int position, int id) {
		return ((TextView) cell(grid, position).findViewById(id)).getText().toString();
	}
}

/*
 * Covers the shop and agent entries through PCheckActivity into MainTabActivity, then the store
 * screens reached from its centre tab. `enter` logs in from the launcher; `tab` switches the
 * TabHost and idles the looper; `fragment` waits for a tagged fragment's view. Product grids load
 * fifteen per page and always end with a "more" footer item, so every adapter count is one more
 * than its products. After each test, `restoreStore` posts to the server to undo what these tests
 * change for shop 11.
 */
package com.ixbedor.sm;

import static com.ixbedor.sm.AppHarness.click;
import static com.ixbedor.sm.AppHarness.enter;
import static com.ixbedor.sm.AppHarness.serverPost;
import static com.ixbedor.sm.AppHarness.text;
import static com.ixbedor.sm.AppHarness.type;
import static com.ixbedor.sm.AppHarness.waitFor;
import static com.ixbedor.sm.AppHarness.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TabHost;

import com.baidu.mapapi.map.MapView;
import com.ixbedor.sm.activity.UserMainActivity;
import com.ixbedor.sm.entity.ProductInfo;
import com.ixbedor.sm.ui.ScrollLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Merchant entry (PCheckActivity), the shop's MainTabActivity and its store management, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Before
	public void setUp() {
		AppHarness.reset();
	}

	@After
	public void settle() {
		AppHarness.settle();
	}

	/** Forgets the shop and puts S0001's store back as seeded, whatever a test left (the server is shared by all tests). */
	@After
	public void restoreStore() throws Exception {
		serverPost("shop/reduceProduct", "shopId=11&productIds=519,520");
		serverPost("shop/reduceProductBase", "shopId=11&productIds=527");
		// 12 is the price the price test expects to find before it changes it.
		serverPost("shop/changePrice", "shopId=11&productId=501&chgPrice=12");
	}

	@Test
	public void shopEntersWithItsCodeAndSeesHomeMapAndCentre() {
		// The arguments are the entry button, the hint the entry screen shows, then the code and
		// password.
		MainTabActivity main = enter(R.id.btn_shopEnter, "请输入本店识别号", "S0004", "123456");
		final View home = fragment(main, "MainOneFragment");
		final ViewPager banner = (ViewPager) home.findViewById(R.id.vp_banner);
		waitFor(() -> banner.getAdapter() != null);
		assertEquals(2, banner.getAdapter().getCount()); // the banners for shops (role 1)
		assertEquals(2, ((ScrollLayout) home.findViewById(R.id.ScrollLayout)).getChildCount());

		tab(main, 1);
		final MapView map = (MapView) fragment(main, "MainMapFragment").findViewById(R.id.mapview_shop);
		// Each marker entry carries its icon at index 2, which is checked below.
		waitFor(() -> AppHarness.markers(map).size() == 2 + 1); // a shop buys from the agents; and "me"
		assertEquals(R.drawable.marker_120, AppHarness.markers(map).get(0)[2]); // 京北农资代理
		assertEquals(R.drawable.marker_160, AppHarness.markers(map).get(1)[2]); // 华联日用品代理

		tab(main, 2);
		View centre = fragment(main, "MainThreeFragment");
		assertEquals("管理中心", text(centre, R.id.tv_title));
		assertEquals("店铺名:", text(centre, R.id.tv_nameTip));
		assertEquals("佳人美容护理店", text(centre, R.id.tv_name));
		assertEquals("010-68110004", text(centre, R.id.tv_content)); // no cellphone: the telephone
		assertEquals("北京市西城区复兴门内大街45号", text(centre, R.id.tv_address));

		// the code and password are kept for the next entry
		UserMainActivity launcher = Robolectric.buildActivity(UserMainActivity.class).setup().get();
		click(launcher, R.id.btn_shopEnter);
		PCheckActivity again = AppHarness.next(launcher);
		assertEquals("S0004", text(again.getWindow().getDecorView(), R.id.et_shopcode));
		assertEquals("123456", text(again.getWindow().getDecorView(), R.id.et_pass));
	}

	@Test
	public void agentEntersItsCentre() {
		MainTabActivity main = enter(R.id.btn_proxyEnter, "请输入代理商识别号", "A0001", "123456");
		tab(main, 2);
		View centre = fragment(main, "MainThreeFragment");
		assertEquals("代理商名:", text(centre, R.id.tv_nameTip));
		assertEquals("京北农资代理", text(centre, R.id.tv_name));
		assertEquals("13822220001", text(centre, R.id.tv_content));
	}

	@Test
	public void entryRefusesEmptyFieldsAndWrongCodesAndOffersToOpenAShop() {
		UserMainActivity home = Robolectric.buildActivity(UserMainActivity.class).setup().get();
		click(home, R.id.btn_proxyEnter);
		final PCheckActivity check = AppHarness.next(home);
		View root = check.getWindow().getDecorView();
		// The checks come in order: code, then password, then the pair against the server.
		click(check, R.id.iv_login);
		waitForToast("请输入识别号");
		type(root, R.id.et_shopcode, "A0001");
		click(check, R.id.iv_login);
		waitForToast("请输入密码");
		type(root, R.id.et_pass, "654321");
		click(check, R.id.iv_login);
		waitForToast("识别号或密码错误");
		type(root, R.id.et_shopcode, "S0001"); // a shop's code at the agents' entry
		type(root, R.id.et_pass, "123456");
		click(check, R.id.iv_login);
		waitForToast("识别号或密码错误");
		// No failed login starts any activity.
		assertNull(shadowOf(check).getNextStartedActivity());

		click(check, R.id.tv_entertip);
		assertEquals(SOpenShopActivity.class.getName(),
				shadowOf(check).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void storeShelvesAndUnshelvesSelectedProducts() {
		MainTabActivity main = enter(R.id.btn_shopEnter, "请输入本店识别号", "S0001", "123456");
		tab(main, 2);
		click(fragment(main, "MainThreeFragment"), R.id.rl_item04);
		View base = fragment(main, "FloorStoreFragment");
		assertEquals("仓库", text(base, R.id.tv_title));
		AdapterView<?> grid = (AdapterView<?>) base.findViewById(R.id.gv_store);
		// The first page holds 15 products and the second brings the total to 23. A further "more"
		// hides the footer.
		assertEquals(15, waitForCount(grid, 15).size());
		more(grid);
		assertEquals(23, waitForCount(grid, 23).size()); // the second and last page
		more(grid);
		assertEquals(View.GONE, footer(grid).getVisibility());

		click(base, R.id.iv_UpStore);
		waitForToast("请首先选择列表中的商品");
		// In choose mode without a selection, delete shows a different toast from shelving without
		// choose mode.
		click(base, R.id.iv_choosePro1);
		click(base, R.id.iv_delete);
		waitForToast("请首先选择商品.");
		select(grid, "纯牛奶250ml×24", "原味酸牛奶");
		click(base, R.id.iv_UpStore);
		waitForToast("操作成功");
		// After the operation, the grid reloads only its first page and does not add the shelved
		// products to the list.
		assertEquals(15, waitForCount(grid, 15).size()); // the first page again, not added to the list
		assertEquals(View.VISIBLE, footer(grid).getVisibility());
		more(grid);
		waitForCount(grid, 23);

		// Back pops the store fragment and returns to the centre.
		main.onBackPressed();
		click(fragment(main, "MainThreeFragment"), R.id.rl_item05);
		View shelf = fragment(main, "FloorStoreFragment");
		assertEquals("商品管理", text(shelf, R.id.tv_title));
		grid = (AdapterView<?>) shelf.findViewById(R.id.gv_store);
		waitForCount(grid, 15);
		more(grid);
		List<String> names = waitForCount(grid, 23);
		assertTrue(names.contains("纯牛奶250ml×24") && names.contains("原味酸牛奶"));

		click(shelf, R.id.iv_choosePro1);
		select(grid, "纯牛奶250ml×24", "原味酸牛奶");
		click(shelf, R.id.iv_DownStore);
		waitForToast("操作成功");
		waitForCount(grid, 15);
		more(grid);
		// 23 less the 2 unshelved products gives 21.
		names = waitForCount(grid, 21);
		assertTrue(!names.contains("纯牛奶250ml×24") && !names.contains("原味酸牛奶"));
	}

	@Test
	public void priceChangeShowsInBothLists() {
		MainTabActivity main = enter(R.id.btn_shopEnter, "请输入本店识别号", "S0001", "123456");
		tab(main, 2);
		click(fragment(main, "MainThreeFragment"), R.id.rl_item04);
		View base = fragment(main, "FloorStoreFragment");
		AdapterView<?> grid = (AdapterView<?>) base.findViewById(R.id.gv_store);
		waitForCount(grid, 15);
		// Scrolling to the top and idling makes child 0 the first product's view.
		grid.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		View item = grid.getChildAt(0);
		assertEquals("夹心饼干", text(item, R.id.tv_title));
		assertEquals("12", text(item, R.id.et_price));

		// An invalid price is refused and the old value stays.
		changePrice(item, "abc");
		waitForToast("价格格式不正确");
		assertEquals("12", text(item, R.id.et_price));
		changePrice(item, "13.50");
		// The toast shows the parsed price 13.5, while the field keeps "13.50" as typed. The other
		// list receives "13.5".
		waitForToast("改价成功，新价格13.5元");
		assertEquals("13.50", text(item, R.id.et_price));
		click(base, R.id.iv_choosePro1); // the grid redraws from its products
		assertEquals("13.50", text(grid.getChildAt(0), R.id.et_price));

		main.onBackPressed();
		click(fragment(main, "MainThreeFragment"), R.id.rl_item05);
		grid = (AdapterView<?>) fragment(main, "FloorStoreFragment").findViewById(R.id.gv_store);
		waitForCount(grid, 15);
		assertEquals("13.5", ((ProductInfo) grid.getAdapter().getItem(0)).getPrice());
	}

	@Test
	public void catalogueProductsAddedToTheBaseShowThere() {
		MainTabActivity main = enter(R.id.btn_shopEnter, "请输入本店识别号", "S0001", "123456");
		tab(main, 2);
		click(fragment(main, "MainThreeFragment"), R.id.rl_item04); // 我的 holds its own 仓库
		View mine = fragment(main, "FloorStoreFragment");
		AdapterView<?> kept = (AdapterView<?>) mine.findViewById(R.id.gv_store);
		waitForCount(kept, 15);
		tab(main, 0);
		View home = fragment(main, "MainOneFragment");
		type(home, R.id.et_search, "面霜");
		click(home, R.id.rl_search);
		View products = fragment(main, "FloorProductsFragment");
		AdapterView<?> grid = (AdapterView<?>) products.findViewById(R.id.gv_category);
		assertEquals("保湿面霜", waitForCount(grid, 1).get(0));
		click(products, R.id.iv_choosePro);
		click(products, R.id.iv_AddPro);
		waitForToast("请首先选择商品.");
		click(products, R.id.iv_choosePro);
		select(grid, "保湿面霜");
		click(products, R.id.iv_AddPro);
		waitForToast("操作成功.");
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the list keeps what it showed, none selected
		// The count less the footer shows the list still holds its one search result.
		assertEquals(1, grid.getAdapter().getCount() - 1);
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.iv_select).getVisibility());

		click(products, R.id.iv_lookstore);
		View base = fragment(main, "FloorStoreFragment");
		assertTrue(base.isShown()); // on 首页
		AdapterView<?> store = (AdapterView<?>) base.findViewById(R.id.gv_store);
		waitForCount(store, 15);
		more(store);
		// The added product arrives last, at index 23 of 24.
		assertEquals("保湿面霜", waitForCount(store, 24).get(23));
		// The centre tab's own store grid loads the same 24 products.
		more(kept);
		waitForCount(kept, 24);

		click(base, R.id.iv_choosePro1);
		select(store, "保湿面霜");
		click(base, R.id.iv_delete);
		waitForToast("操作成功");
		waitForCount(store, 15);
		more(store);
		// Deleting it brings the store back to 23 products.
		assertTrue(!waitForCount(store, 23).contains("保湿面霜"));

		click(base, R.id.rl_back);
		assertTrue(products.isShown());
		tab(main, 2);
		assertTrue(mine.isShown());
		kept.setSelection(0);
		click(mine, R.id.iv_choosePro1); // 我的's list still holds what 首页's took out
		select(kept, "夹心饼干", "保湿面霜");
		click(mine, R.id.iv_delete);
		// The list still holds a product the shop no longer stores, so delete is refused with a
		// toast naming it. The first item stays, with its selection cleared.
		waitForToast("商品不在本店仓库中：保湿面霜");
		assertEquals("夹心饼干", text(kept.getChildAt(0), R.id.tv_title));
		assertEquals(View.INVISIBLE, kept.getChildAt(0).findViewById(R.id.iv_select).getVisibility());
	}

	private static void tab(FragmentActivity activity, int index) {
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View fragment(final FragmentActivity activity, final String tag) {
		// The fragment must exist and must already have created its view.
		waitFor(() -> {
			Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null;
		});
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** Waits until the grid lists this many products (its "more" footer aside) and gives their names. */
	private static List<String> waitForCount(final AdapterView<?> grid, final int count) {
		// The footer is the `+ 1`. Names are read only for product positions.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count + 1);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			names.add(((ProductInfo) grid.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static View footer(AdapterView<?> grid) {
		ListAdapter adapter = (ListAdapter) grid.getAdapter();
		// The footer view is built again from the adapter's last position. Its visibility and
		// click behaviour are whatever the adapter sets there.
		return adapter.getView(adapter.getCount() - 1, null, grid);
	}

	private static void more(AdapterView<?> grid) {
		footer(grid).performClick();
	}

	private static void select(AdapterView<?> grid, String... names) {
		for (String name : names) {
			// The footer is skipped. Every product with a matching name is clicked, so duplicates
			// get a click each.
			for (int i = 0; i < grid.getAdapter().getCount() - 1; i++) {
				if (((ProductInfo) grid.getAdapter().getItem(i)).getName().equals(name)) {
					grid.performItemClick(null, i, i);
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void changePrice(View item, String price) {
		// The first tap makes the price editable, and the second commits the typed value.
		click(item, R.id.tv_change);
		type(item, R.id.et_price, price);
		click(item, R.id.tv_change);
	}
}

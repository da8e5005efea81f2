/*
 * Exercises the factory user's tab screen, entered through the launcher with a factory id and
 * password. Tab 0 is the factory's own shop, tab 1 the list of shops and tab 2 the list of agents.
 * Opening a shop or a product stacks a new fragment view over that tab, and the tab helper hands
 * back the last visible one. Waits poll list adapters and the last HTML loaded into the shop's
 * WebView, since each screen fills in only when the server answers. The device's place is set
 * through Common.latitude and Common.longitude, which the distance sort follows.
 */
package com.ixbedor.sm;

import static com.ixbedor.sm.AppHarness.click;
import static com.ixbedor.sm.AppHarness.text;
import static com.ixbedor.sm.AppHarness.type;
import static com.ixbedor.sm.AppHarness.waitFor;
import static com.ixbedor.sm.AppHarness.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.ixbedor.sm.entity.ShopInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The factory's screens (PSupplyTabActivity): its own shop and the two shop lists, entered from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class FactoryTest {

	private PSupplyTabActivity factory;

	@Before
	public void enterAsFactory() {
		AppHarness.reset();
		// Takes the launcher's factory button, the prompt expected in its dialog, then the factory
		// id and password; the result is the screen the login lands on.
		factory = AppHarness.enter(R.id.btn_factoryEnter, "请输入厂商识别号", "F0001", "123456");
		Common.latitude = 39.925; // the device stands at 家乐超市
		Common.longitude = 116.38;
	}

	@After
	public void settle() {
		AppHarness.settle();
	}

	@Test
	public void myShopShowsItsFourTabsAndOpensAProduct() {
		View shop = tab(0);
		assertEquals("京华食品厂", text(shop, R.id.tv_shopName));
		final AdapterView<?> products = (AdapterView<?>) shop.findViewById(R.id.gv_product);
		// The factory's own product grid holds 16 products.
		waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() == 16);

		String discount = "<p>京华食品厂本周优惠：满100元减10元，会员再享九五折。</p>";
		String about = "<h3>京华食品厂</h3><p>地址：北京市西城区新街口外大街9号。</p><p>本店为掌上供销社加盟厂商，服务周边社区。</p>";
		click(shop, R.id.btn_discount);
		waitForPage(shop, discount);
		shop.findViewById(R.id.btn_service).performClick(); // till its answer is in, the loading dialog keeps the other tabs from a tap
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		final AdapterView<?> recommended = (AdapterView<?>) shop.findViewById(R.id.gv_pros);
		// The next tab is tapped only when the 4 recommended products are in and the loading
		// dialog has closed.
		waitFor(() -> recommended.getAdapter() != null && recommended.getAdapter().getCount() == 4 && !ShadowDialog.getLatestDialog().isShowing());
		click(shop, R.id.btn_about);
		waitForPage(shop, about);
		click(shop, R.id.btn_discount); // second visits show their page again
		waitForPage(shop, discount);
		click(shop, R.id.btn_about);
		waitForPage(shop, about);

		// Back on the product tab, item 0 opens a product detail over the shop, so tab(0) now
		// returns the detail view.
		click(shop, R.id.btn_product);
		products.performItemClick(null, 0, 0);
		final View detail = tab(0);
		// The detail fills in after it shows, hence the wait on its price of 9.
		waitFor(() -> "9".equals(text(detail, R.id.tv_price)));
		assertEquals("夹心饼干", text(detail, R.id.tv_title));
		assertEquals("京华食品厂", text(detail, R.id.tv_shopName));
	}

	@Test
	public void shopListFiltersSortsAndSearches() {
		View list = tab(1);
		ListView shops = (ListView) list.findViewById(R.id.lv_shops);
		waitForShops(shops, "惠民便利店", "家乐超市"); // 全部商家: the shops (not the factory 京华食品厂) in the server's order
		// rl_fromTo sorts by distance from the device's place; at the coordinates set in
		// enterAsFactory this reverses the server's order.
		click(list, R.id.rl_fromTo);
		waitForShops(shops, "家乐超市", "惠民便利店");
		Common.latitude = 39.95; // moved: 惠民便利店 is now the nearest
		Common.longitude = 116.44;
		// The sort reads the place again on each tap, so moving the device flips the order back.
		click(list, R.id.rl_fromTo);
		waitForShops(shops, "惠民便利店", "家乐超市");

		// An empty search only shows a toast.
		click(list, R.id.rl_search);
		waitForToast("请输入搜索内容");
		type(list, R.id.et_search, "超市");
		click(list, R.id.rl_search);
		waitForShops(shops, "家乐超市");
		// rl_allShops drops the search and lists every shop again.
		click(list, R.id.rl_allShops);
		waitForShops(shops, "惠民便利店", "家乐超市");

		click(list, R.id.ll_type02);
		// Type 02 has no shops, so the list must be empty, which shopNames reports only once an
		// adapter exists.
		waitForShops(shops);
		click(list, R.id.ll_typeMore);
		PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView types = (ListView) more.getContentView().findViewById(R.id.lv_shopType);
		assertEquals(13, types.getAdapter().getCount()); // the categories after the first three
		types.performItemClick(null, 0, 0); // 美容护理
		// The first category in the more popup matches one shop.
		waitForShops(shops, "佳人美容护理店");
		click(list, R.id.ll_type03);
		waitForShops(shops); // 家居日用 has only the agent 华联日用品代理
	}

	@Test
	public void agentListOpensAShopWithItsFourTabs() {
		final ListView merchants = (ListView) tab(1).findViewById(R.id.lv_shops);
		waitForShops(merchants, "惠民便利店", "家乐超市");
		merchants.performItemClick(null, 0, 0); // a shop's detail stays open on the 商家 tab
		final View merchant = tab(1);
		// The detail's name matches row 0 of the list it was opened from.
		assertEquals(shopNames(merchants).get(0), text(merchant, R.id.tv_shopName));
		waitFor(() -> text(merchant, R.id.tv_telephone).length() > 0);
		final AdapterView<?> shelf = (AdapterView<?>) merchant.findViewById(R.id.gv_product);
		// That shop shelves 21 products; item 18 opens one of them on tab 1.
		waitFor(() -> shelf.getAdapter() != null && shelf.getAdapter().getCount() == 21);
		shelf.performItemClick(null, 18, 18); // 薰衣草洗衣液, which the agent 华联日用品代理 sells too
		final View sold = tab(1);
		waitFor(() -> "48".equals(text(sold, R.id.tv_price)));
		View list = tab(2);
		ListView shops = (ListView) list.findViewById(R.id.lv_shops);
		// Agents are listed by type, and the default type has none.
		waitForShops(shops); // 食品饮料 has no agent
		click(list, R.id.ll_type03);
		waitForShops(shops, "华联日用品代理");
		shops.performItemClick(null, 0, 0);

		final View shop = tab(2);
		// list is the same view object before and after, so its visibility shows it was hidden and
		// not removed.
		assertEquals(View.GONE, list.getVisibility()); // the detail takes the list's place
		assertEquals("华联日用品代理", text(shop, R.id.tv_shopName));
		final AdapterView<?> products = (AdapterView<?>) shop.findViewById(R.id.gv_product);
		waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() == 9);
		assertEquals("13822220002", text(shop, R.id.tv_telephone));
		click(shop, R.id.iv_telephone);
		// The phone icon starts a dial intent with the number shown.
		assertEquals("tel:13822220002", shadowOf(factory).getNextStartedActivity().getDataString());
		String discount = "<p>华联日用品代理本周优惠：满100元减10元，会员再享九五折。</p>";
		click(shop, R.id.btn_discount);
		waitForPage(shop, discount);
		click(shop, R.id.btn_service);
		final AdapterView<?> recommended = (AdapterView<?>) shop.findViewById(R.id.gv_pros);
		waitFor(() -> recommended.getAdapter() != null && recommended.getAdapter().getCount() == 4);
		shop.findViewById(R.id.btn_about).performClick(); // till its answer is in, the loading dialog keeps the other tabs from a tap
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> page(shop).startsWith("<h3>华联日用品代理</h3>") && !ShadowDialog.getLatestDialog().isShowing());
		click(shop, R.id.btn_discount); // a second visit shows its page again
		waitForPage(shop, discount);

		click(shop, R.id.btn_product);
		products.performItemClick(null, 0, 0);
		final View detail = tab(2);
		// The agent sells this product at 47, while the shop's detail on tab 1 keeps its 48, so
		// each tab keeps its own detail.
		waitFor(() -> "47".equals(text(detail, R.id.tv_price)));
		assertEquals("薰衣草洗衣液", text(detail, R.id.tv_title));
		assertEquals("华联日用品代理", text(detail, R.id.tv_shopName));
		assertEquals(sold, tab(1)); // the shop's own stays on the 商家 tab
		assertEquals("48", text(sold, R.id.tv_price));

		// The two backs leave the product detail and then the agent detail, returning tab 2 to its
		// list.
		factory.onBackPressed();
		factory.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list, tab(2));
		click(list, R.id.ll_typeMore);
		PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) more.getContentView().findViewById(R.id.lv_shopType)).performItemClick(null, 6, 6); // 农业农资
		waitForShops(shops, "京北农资代理");
		shops.performItemClick(null, 0, 0);
		final View agent = tab(2);
		assertEquals("京北农资代理", text(agent, R.id.tv_shopName));
		final AdapterView<?> goods = (AdapterView<?>) agent.findViewById(R.id.gv_product);
		// This agent has 6 products.
		waitFor(() -> goods.getAdapter() != null && goods.getAdapter().getCount() == 6);

		// products opened from shop pages: 加入购物车 opens the cart, 进店 the shop, each on its own tab
		FragmentManager fm = factory.getSupportFragmentManager();
		click(tab(1), R.id.tv_addShopCar); // 薰衣草洗衣液 of 惠民便利店
		View cart = tab(1);
		// The cart opens on tab 1, over the detail it came from.
		assertEquals(fm.findFragmentByTag("FloorShopCarFragment").getView(), cart);
		tab(2);
		goods.performItemClick(null, 0, 0);
		final View item = tab(2);
		waitFor(() -> "京北农资代理".equals(text(item, R.id.tv_shopName)));
		click(item, R.id.iv_enterShop);
		// iv_enterShop on the agent's product opens the shop page on tab 2 itself; back returns to
		// the product.
		assertEquals(fm.findFragmentByTag("FloorShopDetailFragment").getView(), tab(2));
		factory.onBackPressed();
		click(tab(2), R.id.tv_addShopCar);
		assertEquals(fm.findFragmentByTag("FloorShopCarFragment").getView(), tab(2));
		// A second cart fragment now shows on tab 2 and tab 1 keeps the first; findFragmentByTag
		// gives the one added last.
		assertEquals(cart, tab(1));
	}

	/** Shows the tab and gives the fragment view the user sees in it (the last one shown). */
	private View tab(int index) {
		// Switching the tab and then idling the main looper lets the tab's fragment views attach
		// before they are looked for.
		TabHost host = (TabHost) factory.findViewById(R.id.tabhost);
		host.setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		final ViewGroup content = (ViewGroup) host.getCurrentView();
		waitFor(() -> visibleChild(content) != null);
		return visibleChild(content);
	}

	private static View visibleChild(ViewGroup content) {
		// Searching from the last child backwards finds the newest view, since views stacked later
		// come after the ones they hide.
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
				return content.getChildAt(i);
			}
		}
		return null;
	}

	private static void waitForShops(final ListView list, String... names) {
		final List<String> expected = Arrays.asList(names);
		waitFor(() -> expected.equals(shopNames(list)));
	}

	private static List<String> shopNames(ListView list) {
		// Null never equals a list, so waitForShops keeps waiting until the adapter exists, even
		// when an empty list is expected.
		if (list.getAdapter() == null)
			return null; // no answer yet
		List<String> names = new ArrayList<String>();
		// The loop also stops if the adapter goes away while names are read.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((ShopInfo) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static String page(View root) {
		WebView web = (WebView) root.findViewById(R.id.wv_shop);
		// The page is the data of the last loadDataWithBaseURL call on wv_shop, or an empty string
		// before any call.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static void waitForPage(final View root, final String html) {
		// The whole page is compared, so HTML still left from another tab does not match.
		waitFor(() -> html.equals(page(root)));
	}
}

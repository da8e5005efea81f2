/*
 * Drives the consumer's cart through the real activities under Robolectric, against PalmServer,
 * whose seeded shops, products and prices the expected strings depend on. Each test starts a fresh
 * UserMainActivity after AppHarness.reset. It fills the cart from a product detail or from shop
 * pages, then reads every cart screen back through the cart and sections helpers, which flatten
 * each shop section into one string. Ordering goes: submit, the address popup, submit again, the
 * order popup, then btn_yes; after that the test checks the order PalmServer stored and the SMS
 * intent.
 */
package com.ixbedor.sm;

import static com.ixbedor.sm.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixbedor.sm.activity.ActivityShopCart;
import com.ixbedor.sm.activity.ActivityShopDetail;
import com.ixbedor.sm.activity.UserMainActivity;
import com.ixbedor.sm.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import palm.PalmServer;

/** The cart (FloorShopCarFragment, ActivityShopCart) and ordering from it, as a consumer from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

	/**
	 * Kept beside the activity so a test can drive its lifecycle, as the pause and resume in
	 * removedProductIsGoneAfterTheCartIsReopened does.
	 */
	private ActivityController<UserMainActivity> controller;
	private UserMainActivity home;

	@Before
	public void launch() {
		// Reset runs before the activity is built, so the new screen starts from whatever state
		// reset leaves and not from the last test's.
		AppHarness.reset();
		controller = Robolectric.buildActivity(UserMainActivity.class).setup();
		home = controller.get();
	}

	@After
	public void settle() throws Exception {
		AppHarness.settle();
		// Runs after every test, not only the one that sets 8.1, so product 501 of shop 11 is back
		// at 12, the price the other tests expect for it.
		serverPost("shop/changePrice", "shopId=11&productId=501&chgPrice=12"); // as seeded
	}

	@Test
	public void productsFromDetailScreensAppearInTheCartGroupedByShop() throws Exception {
		// 8.1 is used because three of it in floating point is not exactly 24.3, which the order
		// total below checks.
		serverPost("shop/changePrice", "shopId=11&productId=501&chgPrice=8.1");
		View detail = bannerProduct();
		// logged out, 加入购物车 asks to log in first; after the login the 首页 tab shows the detail again
		click(detail, R.id.tv_addShopCar);
		assertEquals("请首先登录", ShadowToast.getTextOfLatestToast());
		logIn(fragment(home, "LoginFragment").getView(), "zhangsan", "123456");
		waitFor(() -> "zhangsan".equals(UserInfo.getUserInfo().getName()));
		// After the login the app comes back to the same detail screen, so the detail view found
		// before can be tapped again.
		assertTrue(fragment(home, "FloorProductDetailFragment").isVisible());
		click(detail, R.id.tv_addShopCar);
		assertEquals("夹心饼干已添加到购物车", ShadowToast.getTextOfLatestToast());
		assertTrue(fragment(home, "FloorShopCarFragment").isVisible());
		// Section 0 is the only shop in the cart so far.
		View onHome = sections(fragment(home, "FloorShopCarFragment").getView()).get(0);
		assertEquals("[惠民便利店 13811110001: 夹心饼干 ￥8.1 x1]", cart(fragment(home, "FloorShopCarFragment").getView()).toString());
		View row = ((ListView) onHome.findViewById(R.id.lv_product)).getChildAt(0);
		// Each iv_add raises the row's quantity by one, here from 1 to 3.
		click(row, R.id.iv_add);
		click(row, R.id.iv_add);
		// With no address saved yet, the first submit opens the address form; once it is saved,
		// the second submit opens the order popup.
		click(onHome, R.id.iv_submitShopcar);
		type(popup(), R.id.et_address, "北京市东城区东长安街2号");
		type(popup(), R.id.et_user, "王五");
		click(popup(), R.id.btn_save);
		click(onHome, R.id.iv_submitShopcar);
		// 8.1 times 3 gives the 24.3 shown.
		assertEquals("24.3", text(popup(), R.id.tv_orderMoney)); // in cents, not a float's 24.300001

		ActivityShopDetail shop = openShop(12, "家乐超市", "13811110002");
		// Two adds of the same product at shop 12: the first puts it in with quantity 1, and the
		// second gives the other toast and makes it 2.
		addToCart(shop, 0);
		addToCart(shop, 0);
		assertEquals("夹心饼干已放到购物车.", ShadowToast.getTextOfLatestToast());
		addToCart(openShop(13, "花语鲜花蛋糕坊", "13811110003"), 1);
		click(shop, R.id.ll_shopCar);
		ActivityShopCart cart = next(shop);
		// Sections keep the order in which shops were first added, and shop 11's row still shows
		// the 3 set on the home tab, so quantities outlast the screen that changed them.
		String expected = "[惠民便利店 13811110001: 夹心饼干 ￥8.1 x3, 家乐超市 13811110002: 夹心饼干 ￥13 x2,"
				+ " 花语鲜花蛋糕坊 13811110003: 康乃馨花束 ￥30 x1]";
		assertEquals(expected, cart(cart.getWindow().getDecorView()).toString());
		// Tab index 3 on the home screen lists exactly what the cart activity lists.
		assertEquals(expected, cart(tab(home, 3, "FloorShopCarFragment").getView()).toString());
		// The address saved earlier still holds, so one submit goes straight to the order popup
		// with the same total.
		click(sections(cart.getWindow().getDecorView()).get(0), R.id.iv_submitShopcar);
		assertEquals("24.3", text(popup(), R.id.tv_orderMoney));
	}

	@Test
	public void orderAsksForAddressThenPostsTheOrderAndTextsTheShop() throws Exception {
		logIn(home, "zhangsan", "123456");
		ActivityShopDetail shop = openShop(13, "花语鲜花蛋糕坊", "13811110003");
		addToCart(shop, 0);
		addToCart(shop, 1);
		addToCart(shop, 1);
		click(shop, R.id.ll_shopCar);
		ActivityShopCart cart = next(shop);
		View section = sections(cart.getWindow().getDecorView()).get(0);
		ListView products = (ListView) section.findViewById(R.id.lv_product);
		// Robolectric lays out no list rows by itself; populateItems creates them so getChildAt
		// finds rows 0 and 1.
		shadowOf(products).populateItems();
		// Row 0 is grid position 0 added once and row 1 is position 1 added twice, so plus and
		// minus leave them at 2 and 1.
		click(products.getChildAt(0), R.id.iv_add);
		click(products.getChildAt(1), R.id.iv_minus);
		String changed = "[花语鲜花蛋糕坊 13811110003: 红玫瑰花束 ￥57 x2, 康乃馨花束 ￥30 x1]";
		assertEquals(changed, cart(cart.getWindow().getDecorView()).toString());
		// The change shows on the home tab and in a cart activity opened again from the shop, not
		// only where it was made.
		assertEquals(changed, cart(tab(home, 3, "FloorShopCarFragment").getView()).toString());
		click(shop, R.id.ll_shopCar);
		assertEquals(changed, cart(next(shop).getWindow().getDecorView()).toString());

		click(section, R.id.iv_submitShopcar);
		View address = popup();
		// Saving with both fields empty is refused with a toast, and the form stays open.
		click(address, R.id.btn_save);
		assertEquals("请输入地址和联系人", ShadowToast.getTextOfLatestToast());
		type(address, R.id.et_address, "北京市东城区东长安街2号");
		type(address, R.id.et_user, "王五");
		click(address, R.id.btn_save);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// A successful save closes the popup and writes the two fields to the preference file
		// under kAddress and kUser.
		assertNull(popup());
		SharedPreferences prefs = cart.getSharedPreferences("preference", 0);
		assertEquals("北京市东城区东长安街2号", prefs.getString("kAddress", ""));
		assertEquals("王五", prefs.getString("kUser", ""));

		click(section, R.id.iv_submitShopcar);
		View order = popup();
		// 57 times 2 plus 30 times 1 is 144, shown with one decimal place.
		assertEquals("144.0", text(order, R.id.tv_orderMoney));
		assertEquals("北京市东城区东长安街2号", text(order, R.id.tv_orderAddress));
		assertEquals("王五", text(order, R.id.tv_orderUserName));
		// Counting first places the new order at index before once it is stored.
		int before = PalmServer.orders().length();
		click(order, R.id.btn_yes);
		// Waiting for the SMS intent lets the order post finish before the stored orders are read.
		waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);

		JSONArray orders = PalmServer.orders();
		assertEquals(before + 1, orders.length());
		JSONObject stored = orders.getJSONObject(before);
		assertEquals(13, stored.getInt("shopId"));
		// Product id and quantity pairs joined by semicolons, in the cart's row order: product 548
		// twice, product 549 once.
		assertEquals("548,2;549,1", stored.getString("productIds"));
		assertEquals("王五", stored.getString("userName"));
		assertEquals("北京市东城区东长安街2号", stored.getString("address"));
		Intent sms = shadowOf(cart).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13811110003", sms.getDataString());
		assertEquals("[掌上供]姓名:王五_地址:北京市东城区东长安街2号_电话:zhangsan_订单(数量):红玫瑰花束(2);   康乃馨花束(1);   ",
				sms.getStringExtra("sms_body"));
		// Once the order is placed, no popup remains.
		assertNull(popup());
	}

	@Test
	public void removedProductIsGoneAfterTheCartIsReopened() {
		logIn(home, "zhangsan", "123456");
		ActivityShopDetail shop = openShop(13, "花语鲜花蛋糕坊", "13811110003");
		addToCart(shop, 0);
		addToCart(shop, 2);
		addToCart(shop, 2);
		View cartTab = tab(home, 3, "FloorShopCarFragment").getView();
		ListView products = (ListView) sections(cartTab).get(0).findViewById(R.id.lv_product);
		shadowOf(products).populateItems();
		// The rows are grid position 0 added once and position 2 added twice; minus takes row 1
		// down to 1, and delete on row 0 asks for confirmation first.
		click(products.getChildAt(1), R.id.iv_minus);
		click(products.getChildAt(0), R.id.iv_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's effect is posted to the main looper, so idling it lets the list
		// redraw before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[花语鲜花蛋糕坊 13811110003: 水果生日蛋糕 ￥5 x1]", cart(cartTab).toString());

		// back from another app (the phone call) the tab reads the cart again, once
		controller.pause().resume();
		assertEquals("[花语鲜花蛋糕坊 13811110003: 水果生日蛋糕 ￥5 x1]", cart(cartTab).toString());
		click(shop, R.id.ll_shopCar);
		ActivityShopCart reopened = next(shop);
		// A cart activity opened afterwards reads the same stored contents, with the deleted row
		// gone.
		assertEquals("[花语鲜花蛋糕坊 13811110003: 水果生日蛋糕 ￥5 x1]", cart(reopened.getWindow().getDecorView()).toString());

		// the 购物车 tab opened before, 加入购物车 on 首页 still opens the cart there
		tab(home, 0, "FragmentUserHome");
		// Now logged in, adding the banner product puts shop 11's product in at its seeded 12 and
		// shows the cart, with that shop appended after the one already there.
		click(bannerProduct(), R.id.tv_addShopCar);
		View onHome = fragment(home, "FloorShopCarFragment").getView();
		assertTrue(onHome.isShown());
		assertEquals("[花语鲜花蛋糕坊 13811110003: 水果生日蛋糕 ￥5 x1, 惠民便利店 13811110001: 夹心饼干 ￥12 x1]", cart(onHome).toString());
		// the 购物车 tab shown again shows the cart as it is now
		tab(home, 3, "FloorShopCarFragment");
		ViewGroup tab4 = (ViewGroup) home.findViewById(R.id.tab4);
		// The last child of tab4 is the cart view shown most recently in that tab, and it must
		// list the same rows as the view opened from the home tab.
		assertEquals(cart(onHome), cart(tab4.getChildAt(tab4.getChildCount() - 1)));
	}

	@Test
	public void orderingWhenLoggedOutAsksToLogInFirst() {
		// logIn returns a view holding btn_unRegist, which is used next to log out while the cart
		// holds a product.
		View centre = logIn(home, "zhangsan", "123456");
		addToCart(openShop(13, "花语鲜花蛋糕坊", "13811110003"), 0);
		click(centre, R.id.btn_unRegist);
		// the 购物车 tab asks to log in; after the login it shows the cart, and 我的 the user now logged in
		logIn(tab(home, 3, "FragmentLogin").getView(), "zhangsan", "123456");
		waitFor(() -> "zhangsan".equals(UserInfo.getUserInfo().getName()));
		assertTrue(fragment(home, "FloorShopCarFragment").isVisible());
		// The product added before logging out is still in the cart after logging back in.
		assertEquals("[花语鲜花蛋糕坊 13811110003: 红玫瑰花束 ￥57 x1]", cart(fragment(home, "FloorShopCarFragment").getView()).toString());
		View mine = tab(home, 2, "MainThreeFragment").getView();
		assertEquals("zhangsan", text(mine, R.id.tv_name));
		assertTrue(mine.isShown());
		// Logged out again, so the cart activity below finds no user.
		click(mine, R.id.btn_unRegist);
		// Built straight from its class with no extras, unlike the carts opened from a shop's
		// ll_shopCar.
		ActivityShopCart cart = Robolectric.buildActivity(ActivityShopCart.class).setup().get();
		View section = sections(cart.getWindow().getDecorView()).get(0);
		// Submitting while logged out opens a login popup in place of the address form.
		click(section, R.id.iv_submitShopcar);
		View login = popup();
		assertTrue(login.findViewById(R.id.btn_login) != null);
		type(login, R.id.et_phone, "13900139000");
		type(login, R.id.et_pswd, "654321");
		click(login, R.id.btn_login);
		waitForToast("登录成功.");
		// Once the toast confirms the login, the same submit reaches the address form.
		click(section, R.id.iv_submitShopcar);
		assertTrue(popup().findViewById(R.id.et_address) != null);
	}

	@Test
	public void shopPageOfAProductAsksToLogInThenAddsToItsShop() throws Exception {
		// The shop page is entered from the banner product's detail while still logged out.
		click(bannerProduct(), R.id.iv_enterShop);
		final GridView grid = (GridView) fragment(home, "FloorShopDetailFragment").getView().findViewById(R.id.gv_product);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		shadowOf(grid).populateItems();
		// Logged out, cell 1's cart icon brings up the login popup instead of adding.
		click(grid.getChildAt(1), R.id.iv_shopcar);
		View login = popup();
		assertTrue(login != null && login.findViewById(R.id.btn_login) != null);
		type(login, R.id.et_phone, "13900139000");
		type(login, R.id.et_pswd, "654321");
		click(login, R.id.btn_login);
		waitForToast("登录成功.");
		// After logging in, the same cell adds its product.
		click(grid.getChildAt(1), R.id.iv_shopcar);
		assertEquals("苏打饼干已添加到购物车", ShadowToast.getTextOfLatestToast());

		View cartTab = tab(home, 3, "FloorShopCarFragment").getView();
		assertEquals("[惠民便利店 13811110001: 苏打饼干 ￥8 x1]", cart(cartTab).toString());
		View section = sections(cartTab).get(0);
		click(section, R.id.iv_submitShopcar);
		type(popup(), R.id.et_address, "北京市东城区东长安街2号");
		type(popup(), R.id.et_user, "王五");
		click(popup(), R.id.btn_save);
		click(section, R.id.iv_submitShopcar);
		int before = PalmServer.orders().length();
		click(popup(), R.id.btn_yes);
		// Here the cart is a fragment inside home, so home is the activity that starts the SMS
		// intent.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(11, PalmServer.orders().getJSONObject(before).getInt("shopId"));
		assertEquals("smsto:13811110001", shadowOf(home).getNextStartedActivity().getDataString());
	}

	/** Each shop section of a cart screen as "shop phone: product price xQuantity, ...". */
	private static List<String> cart(View root) {
		List<String> shops = new ArrayList<String>();
		for (View section : sections(root)) {
			ListView list = (ListView) section.findViewById(R.id.lv_product);
			// The rows must exist before getChildAt can read them; tv_price already carries the ￥
			// sign, so a row reads as name, price, then x and the quantity.
			shadowOf(list).populateItems();
			StringBuilder s = new StringBuilder(text(section, R.id.tv_shopName) + " " + text(section, R.id.tv_telephone) + ":");
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				s.append(i == 0 ? " " : ", ").append(text(row, R.id.tv_proName)).append(" ").append(text(row, R.id.tv_price))
						.append(" x").append(text(row, R.id.et_numinput));
			}
			shops.add(s.toString());
		}
		return shops;
	}

	private static List<View> sections(View root) {
		// Each child of rl_whole is one shop's section, in the order the shops entered the cart.
		LinearLayout whole = (LinearLayout) root.findViewById(R.id.rl_whole);
		List<View> sections = new ArrayList<View>();
		for (int i = 0; i < whole.getChildCount(); i++) {
			sections.add(whole.getChildAt(i));
		}
		return sections;
	}

	/** Opens the first banner's product, 夹心饼干 of 惠民便利店, on the home tab. */
	private View bannerProduct() {
		final ViewPager banner = (ViewPager) fragment(home, "FragmentUserHome").getView().findViewById(R.id.vp_banner);
		// The banner is clicked only once its adapter holds all 3 pages, and the detail is
		// returned only once its shop name is filled, because the detail's data arrives after it
		// shows.
		waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3);
		banner.getChildAt(0).performClick();
		View detail = fragment(home, "FloorProductDetailFragment").getView();
		waitFor(() -> text(detail, R.id.tv_shopName).equals("惠民便利店"));
		return detail;
	}

	/** Opens a shop's detail as the map's shop popup does, and waits for its products. */
	private ActivityShopDetail openShop(int id, String name, String phone) {
		// The shop is passed by id, name and phone as extras; setup runs create, start and resume,
		// so the grid exists to wait on.
		Intent intent = new Intent(home, ActivityShopDetail.class).putExtra("shopId", id).putExtra("shopName", name)
				.putExtra("phone", phone);
		ActivityShopDetail shop = Robolectric.buildActivity(ActivityShopDetail.class, intent).setup().get();
		final GridView grid = (GridView) shop.findViewById(R.id.gv_product);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		return shop;
	}

	private static void addToCart(ActivityShopDetail shop, int position) {
		GridView grid = (GridView) shop.findViewById(R.id.gv_product);
		// Grid cells exist only after populateItems, so position must fall within the products
		// already loaded.
		shadowOf(grid).populateItems();
		click(grid.getChildAt(position), R.id.iv_shopcar);
	}
}

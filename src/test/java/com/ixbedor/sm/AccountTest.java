package com.ixbedor.sm;

import static com.ixbedor.sm.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixbedor.sm.activity.ActivityRegistFirst;
import com.ixbedor.sm.activity.ActivityRegistSecond;
import com.ixbedor.sm.activity.ActivityRegistThird;
import com.ixbedor.sm.activity.ActivityShopCart;
import com.ixbedor.sm.activity.ActivityShopDetail;
import com.ixbedor.sm.activity.UserMainActivity;
import com.ixbedor.sm.entity.UserInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import palm.PalmServer;

/** Log in and out, register, find and change the password, and the personal centre, from the launcher's "mine" tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private ActivityController<UserMainActivity> launcher;
	private UserMainActivity home;

	@Before
	public void launch() {
		AppHarness.reset();
		AppHarness.locate(39.93, 116.417, "北京市东城区东四北大街107号"); // the device's place
		launcher = Robolectric.buildActivity(UserMainActivity.class).setup();
		home = launcher.get();
	}

	@After
	public void settle() {
		AppHarness.settle();
	}

	@Test
	public void logInOnMineTabShowsPersonalCentreAndLogOutReturnsToLogin() {
		Fragment login = tab(home, 2, "FragmentLogin");
		type(login.getView(), R.id.et_name, "zhangsan");
		type(login.getView(), R.id.et_password, "wrong");
		click(login.getView(), R.id.tv_login);
		waitForToast("用户名或密码错误");
		// A rejected login must not open the personal centre.
		assertNull(fragment(home, "MainThreeFragment"));

		type(login.getView(), R.id.et_password, "123456");
		// The pause and resume run between typing and tapping, so the login can only succeed if
		// the field keeps its text.
		launcher.pause().resume(); // the app goes to the background and back: what was typed stays
		click(login.getView(), R.id.tv_login);
		waitFor(() -> fragment(home, "MainThreeFragment") != null);
		View centre = fragment(home, "MainThreeFragment").getView();
		assertEquals("zhangsan", text(centre, R.id.tv_name));
		assertEquals("13800138000", text(centre, R.id.tv_content));
		// The centre shows the address that locate gave the geocoder in the setup.
		assertEquals("北京市东城区东四北大街107号", text(centre, R.id.tv_address));
		assertFalse(DeviceGeocoder.onMainThread); // the launcher looked it up off the main thread

		// Logging out empties the shared user's name, as checked below.
		click(centre, R.id.btn_unRegist);
		Fragment again = fragment(home, "LoginFragment");
		assertTrue(again.isVisible());
		assertEquals("", UserInfo.getUserInfo().getName());
		type(again.getView(), R.id.et_name, "13900139000");
		type(again.getView(), R.id.et_password, "654321");
		launcher.pause().resume();
		click(again.getView(), R.id.tv_login);
		// The centre fragment still exists from the first login, so a null check would pass at
		// once; only isVisible shows that the new login took effect.
		waitFor(() -> fragment(home, "MainThreeFragment").isVisible());
		assertEquals("lisi", UserInfo.getUserInfo().getName());
		// the centre shown again shows the user now logged in, not the previous one
		assertEquals("lisi", text(fragment(home, "MainThreeFragment").getView(), R.id.tv_name));
		assertEquals("13900139000", text(fragment(home, "MainThreeFragment").getView(), R.id.tv_content));

		// 注销, 首页 and back: each tab still shows its one page, 我的 the login screen 注销 left; logging in shows the centre on top
		click(fragment(home, "MainThreeFragment").getView(), R.id.btn_unRegist);
		tab(home, 0, "FragmentUserHome");
		// Switching tabs must not stack extra pages: the home tab container has exactly one child.
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.tab1)).getChildCount());
		Fragment last = tab(home, 2, "LoginFragment");
		ViewGroup mine = (ViewGroup) home.findViewById(R.id.tab3);
		// The last child of the tab3 container is the one drawn on top.
		assertEquals(last.getView(), mine.getChildAt(mine.getChildCount() - 1));
		logIn(last.getView(), "zhangsan", "123456");
		// The helper does not wait, so this waits until the login screen is hidden.
		waitFor(() -> !last.isVisible());
		assertEquals(fragment(home, "MainThreeFragment").getView(), mine.getChildAt(mine.getChildCount() - 1));
		assertEquals("zhangsan", text(fragment(home, "MainThreeFragment").getView(), R.id.tv_name));

		// 注销, then 加入购物车 on 首页 asks to log in there too; logging in on 我的 shows lisi's centre there, and 首页 the product
		click(fragment(home, "MainThreeFragment").getView(), R.id.btn_unRegist);
		ViewPager banner = (ViewPager) tab(home, 0, "FragmentUserHome").getView().findViewById(R.id.vp_banner);
		// The banner adapter fills in after the server answers, so the test waits for all three
		// pages.
		waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3);
		// The banner item is found by its numeric view id; clicking it opens the product detail,
		// whose price also arrives later.
		banner.findViewById(548).performClick();
		View detail = fragment(home, "FloorProductDetailFragment").getView();
		waitFor(() -> "57".equals(text(detail, R.id.tv_price)));
		click(detail, R.id.tv_addShopCar);
		// Adding to the cart while logged out only shows the toast and a login screen on the home
		// tab.
		assertEquals("请首先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(fragment(home, "LoginFragment").getView().isShown());
		tab(home, 2, "LoginFragment");
		// The login view is taken now, because after the login it is no longer the last child.
		View onMine = mine.getChildAt(mine.getChildCount() - 1);
		assertTrue(onMine.isShown());
		logIn(onMine, "lisi", "654321");
		waitFor(() -> !onMine.isShown());
		assertEquals("lisi", text(mine.getChildAt(mine.getChildCount() - 1), R.id.tv_name));
		assertTrue(mine.getChildAt(mine.getChildCount() - 1).isShown());
		tab(home, 0, "FragmentUserHome");
		// Logging in on mine leaves the product detail in place on the home tab.
		assertTrue(detail.isShown());
	}

	@Test
	public void loginFragmentLogsInInMainTabActivity() {
		// Enters through the shop button with a shop code and password, and gets the tab activity
		// that opens next.
		FragmentActivity main = enter(R.id.btn_shopEnter, "请输入本店识别号", "S0003", "123456");
		// After this entry, the mine tab already holds the centre, so the test logs out first.
		View centre = tab(main, 2, "MainThreeFragment").getView();
		click(centre, R.id.btn_unRegist);
		View mine = fragment(main, "LoginFragment").getView(); // 我的 shows the login screen
		// 加入购物车 on 首页 asks to log in there; logging in on 我的 instead shows the user there, and 首页 the product
		ViewPager banner = (ViewPager) tab(main, 0, "MainOneFragment").getView().findViewById(R.id.vp_banner);
		// This activity's banner has two pages, not the launcher's three.
		waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 2);
		banner.findViewById(503).performClick();
		View detail = fragment(main, "FloorProductDetailFragment").getView();
		waitFor(() -> "26".equals(text(detail, R.id.tv_price)));
		click(detail, R.id.tv_addShopCar);
		assertEquals("请首先登录", ShadowToast.getTextOfLatestToast());
		tab(main, 2, "LoginFragment");
		// This is the same login view taken before switching tabs, so the login is checked on the
		// view the user saw.
		logIn(mine, "zhangsan", "123456");
		waitFor(() -> !mine.isShown());
		// After the login, the existing centre view is shown again rather than a new one.
		assertTrue(centre.isShown());
		assertEquals("zhangsan", text(centre, R.id.tv_name));
		tab(main, 0, "MainOneFragment");
		assertTrue(detail.isShown());
		// logged out again, 加入购物车 asks to log in on 首页; the login brings the product back, and 我的 shows the user
		click(tab(main, 2, "MainThreeFragment").getView(), R.id.btn_unRegist);
		tab(main, 0, "MainOneFragment");
		click(detail, R.id.tv_addShopCar);
		assertEquals("请首先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(fragment(main, "LoginFragment").getView().isShown());
		logIn(fragment(main, "LoginFragment").getView(), "zhangsan", "123456");
		// A login started from the home tab brings back the product detail.
		waitFor(() -> detail.isShown());
		click(detail, R.id.tv_addShopCar);
		View cart = fragment(main, "FloorShopCarFragment").getView();
		assertTrue(cart.isShown());
		ListView rows = (ListView) cart.findViewById(R.id.lv_product);
		// populateItems is needed so the list creates its rows before getChildAt is called.
		shadowOf(rows).populateItems();
		assertEquals("牛舌饼", text(rows.getChildAt(0), R.id.tv_proName));
		assertTrue(tab(main, 2, "MainThreeFragment").getView().isShown());
		assertEquals("zhangsan", text(centre, R.id.tv_name));

		click(centre, R.id.btn_unRegist);
		logIn(fragment(main, "LoginFragment").getView(), "lisi", "654321");
		// Here the same centre view shows the second user.
		waitFor(() -> centre.isShown());
		assertEquals("lisi", text(centre, R.id.tv_name));

		// the head icon's camera result reaches the centre here too
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		offer(MediaStore.ACTION_IMAGE_CAPTURE);
		pickHeadIcon(centre, 0);
		// A camera result of OK with no data makes the activity start a crop of the captured
		// picture.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals("com.android.camera.action.CROP", shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void registerInThreeStepsThenLogIn() {
		click(tab(home, 2, "FragmentLogin").getView(), R.id.tv_regist);
		ActivityRegistFirst first = next(home);
		click(first, R.id.btn_getCode);
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		type(first.getWindow().getDecorView(), R.id.et_phone, "13700130001");
		// The agreement starts out accepted, and each tap toggles it: this tap clears it, so the
		// code request is refused.
		click(first, R.id.rl_select);
		click(first, R.id.btn_getCode);
		assertEquals("请选择同意掌上供用户协议.", ShadowToast.getTextOfLatestToast());
		click(first, R.id.rl_select);
		click(first, R.id.btn_getCode);
		// The code request is asynchronous, so the test waits for the next screen to be started.
		waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
		// The test only peeks at the started intent, so next() can still take it; the code travels
		// as an extra to the second step.
		String code = shadowOf(first).peekNextStartedActivity().getStringExtra("code");
		ActivityRegistSecond second = next(first);
		assertEquals("验证码短信已经发送到13700130001", text(second.getWindow().getDecorView(), R.id.tv_phontTip));
		// Appending a digit makes the code differ from the one sent.
		type(second.getWindow().getDecorView(), R.id.et_phone, code + "9");
		click(second, R.id.btn_submitCode);
		assertEquals("验证码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		type(second.getWindow().getDecorView(), R.id.et_phone, code);
		click(second, R.id.btn_submitCode);
		ActivityRegistThird third = next(second);
		type(third.getWindow().getDecorView(), R.id.et_pswd, "pw0001");
		type(third.getWindow().getDecorView(), R.id.et_pswdCheck, "pw0002");
		click(third, R.id.btn_regist);
		// The password mismatch is checked on the device without a request, so the toast appears
		// at once.
		assertEquals("密码不一致，请重新输入.", ShadowToast.getTextOfLatestToast());
		type(third.getWindow().getDecorView(), R.id.et_pswdCheck, "pw0001");
		click(third, R.id.btn_regist);
		waitForToast("注册成功!");
		// Submitting again with the same phone fails on the server, which shows the first attempt
		// stored the user.
		click(third, R.id.btn_regist);
		waitForToast("用户名已存在");

		logIn(home, "13700130001", "pw0001");
		// The registered phone is also the user name shown in the centre.
		assertEquals("13700130001", text(fragment(home, "MainThreeFragment").getView(), R.id.tv_content));
	}

	@Test
	public void loginDialogFromShopDetailAndRegisterDialog() {
		// The shop screen is built directly with the extras it reads; no user is logged in.
		Intent intent = new Intent(home, ActivityShopDetail.class).putExtra("shopId", 11).putExtra("shopName", "惠民便利店");
		ActivityShopDetail shop = Robolectric.buildActivity(ActivityShopDetail.class, intent).setup().get();
		click(shop, R.id.ll_shopCar);
		// Opening the cart while logged out starts no activity and shows the login popup instead.
		assertNull(shadowOf(shop).peekNextStartedActivity());
		View dialog = popup();
		click(dialog, R.id.btn_login);
		// Empty fields are rejected before any request, so the toast is already there.
		assertEquals("请输入手机号和密码.", ShadowToast.getTextOfLatestToast());
		type(dialog, R.id.et_phone, "13900139000");
		type(dialog, R.id.et_pswd, "bad");
		click(dialog, R.id.btn_login);
		waitForToast("用户名或密码错误");

		click(dialog, R.id.btn_regist);
		// popup() returns the latest popup that is showing, which is now the register popup.
		View regist = popup();
		type(regist, R.id.et_phone, "13900139000");
		click(regist, R.id.tv_checkCode);
		waitForToast("成功获取验证码,请耐心等候短信通知.");
		type(regist, R.id.et_checkCode, "1234");
		type(regist, R.id.et_pswd, "pw0003");
		click(regist, R.id.btn_regist);
		assertEquals("验证码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
		// The code the server issued for this phone; it is right, but the phone is already
		// registered.
		type(regist, R.id.et_checkCode, PalmServer.idcode("13900139000"));
		click(regist, R.id.btn_regist);
		waitForToast("用户名已存在");
		type(regist, R.id.et_phone, "13700130003"); // the code sent to another phone does not register this one
		click(regist, R.id.btn_regist);
		waitForToast("验证码错误");
		click(regist, R.id.tv_checkCode);
		waitForToast("成功获取验证码,请耐心等候短信通知.");
		type(regist, R.id.et_checkCode, PalmServer.idcode("13700130003"));
		click(regist, R.id.btn_regist);
		waitForToast("注册成功!");
		// A successful registration closes the popup and logs in with the phone as the name.
		assertNull(popup());
		assertEquals("13700130003", UserInfo.getUserInfo().getName());
		click(shop, R.id.ll_shopCar);
		// The cart button now opens the cart activity.
		assertEquals(ActivityShopCart.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void findPasswordByCellphoneOrEmail() {
		View login = tab(home, 2, "FragmentLogin").getView();
		// register works in its own activities, so the login tab built just before stays open for
		// the find-password link.
		register("13700130004", "pw0004");
		click(login, R.id.rl_findpass);
		View find = fragment(home, "FloorFindPassFragment").getView();
		click(find, R.id.rl_getCode);
		assertEquals("请输入完整信息", ShadowToast.getTextOfLatestToast());
		type(find, R.id.et_phoneEmail, "13700139999");
		click(find, R.id.rl_getCode);
		// A phone number that is not registered is refused by the server.
		waitForToast("该手机号未注册");
		type(find, R.id.et_phoneEmail, "13700130004");
		click(find, R.id.rl_getCode);
		// The test checks only the start of the success toast.
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("密码已重置"));
		// This link switches the same input field to email lookup.
		click(find, R.id.tv_emailFind);
		type(find, R.id.et_phoneEmail, "nobody@example.com");
		click(find, R.id.rl_getCode);
		waitForToast("该邮箱未注册");
	}

	@Test
	public void changePasswordThenOnlyTheNewOneLogsIn() {
		register("13700130005", "old005");
		View centre = tab(home, 2, "MainThreeFragment").getView();
		click(centre, R.id.rl_item01);
		View change = fragment(home, "FloorChangePassFragment").getView();
		// The change screen fills in the logged-in user's name.
		assertEquals("13700130005", text(change, R.id.et_name));
		click(change, R.id.iv_apply);
		assertEquals("请输入完整信息", ShadowToast.getTextOfLatestToast());
		type(change, R.id.et_oldPass, "old005");
		type(change, R.id.et_newpass, "new005");
		type(change, R.id.et_passcheck, "new006");
		click(change, R.id.iv_apply);
		// Both checks above run on the device and show their toasts at once; a wrong old password
		// needs the server, hence waitForToast.
		assertEquals("新密码与确认密码不一致", ShadowToast.getTextOfLatestToast());
		type(change, R.id.et_oldPass, "bad");
		type(change, R.id.et_passcheck, "new005");
		click(change, R.id.iv_apply);
		waitForToast("用户名或原密码错误");
		type(change, R.id.et_oldPass, "old005");
		click(change, R.id.iv_apply);
		waitForToast("密码修改成功");
		// After the change succeeds, the centre is shown again.
		waitFor(() -> fragment(home, "MainThreeFragment").isVisible());

		click(centre, R.id.btn_unRegist);
		View login = fragment(home, "LoginFragment").getView();
		type(login, R.id.et_name, "13700130005");
		type(login, R.id.et_password, "old005");
		click(login, R.id.tv_login);
		// The old password no longer logs in.
		waitForToast("用户名或密码错误");
		type(login, R.id.et_password, "new005");
		click(login, R.id.tv_login);
		waitFor(() -> fragment(home, "MainThreeFragment").isVisible());
	}

	@Test
	public void personalCentreItems() {
		View centre = logIn(home, "zhangsan", "123456");
		click(centre, R.id.rl_item03);
		// The help page's view shows the app's agreement string.
		assertEquals(home.getString(R.string.agree), text(fragment(home, "FloorHelpTipFragment").getView(), R.id.wv_agree));
		home.onBackPressed();
		// The back press is followed by an idle so the centre is visible again before the next
		// click.
		shadowOf(Looper.getMainLooper()).idle();
		click(centre, R.id.rl_item07);
		WebView guide = (WebView) fragment(home, "FloorAboutUsFragment").getView().findViewById(R.id.wv_operateTip);
		// The about page loads this guide address into its WebView.
		assertEquals("http://www.mall-guide.example:80/palm/guide/detail?guideType=0", shadowOf(guide).getLastLoadedUrl());
		home.onBackPressed();
		assertTrue(fragment(home, "MainThreeFragment").isVisible());

		click(centre, R.id.rl_item08);
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// Sharing goes through a chooser that wraps an ACTION_SEND intent with the text as an
		// extra.
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("掌上供销社和您分享"));
		click(centre, R.id.rl_item06);
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		click(centre, R.id.rl_item02);
		assertEquals(ActivityShopCart.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void headIconFromCameraOrAlbumIsShownAndKept() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		offer(MediaStore.ACTION_IMAGE_CAPTURE);
		// Both the camera and the album have a handler registered; without them no activity
		// resolves for either choice.
		offer(Intent.ACTION_PICK);
		View centre = logIn(home, "zhangsan", "123456");

		// Item 0 of the head icon dialog is the camera, and item 1 is the album.
		pickHeadIcon(centre, 0);
		Intent camera = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = cropAndSave(4);
		// Media.path turns the content URI that the camera was given back into a file path; the
		// crop must read that same file.
		assertEquals(Media.path(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), crop.getData().getPath());
		// The 4 px picture written by cropAndSave now shows as the head icon.
		assertEquals(4, headIcon(centre).getWidth());

		pickHeadIcon(centre, 1);
		Intent pick = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Media.add registers the file and returns a content URI whose id is its 1-based position
		// in Media.paths.
		Uri chosen = Media.add(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg").getAbsolutePath());
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		assertEquals(chosen, cropAndSave(6).getData());
		assertEquals(6, headIcon(centre).getWidth());

		// kept: a personal centre opened later (the app started again) shows it
		View later = tab(Robolectric.buildActivity(UserMainActivity.class).setup().get(), 2, "MainThreeFragment").getView();
		assertFalse(later == centre);
		assertEquals(6, headIcon(later).getWidth());
	}

	private void offer(String action) {
		// Registers one activity for an intent with this action, so PackageManager queries for it
		// find a handler.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.gallery";
		info.activityInfo.name = "Picker";
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
	}

	private static void pickHeadIcon(View centre, int item) {
		click(centre, R.id.iv_headicon);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's list is found by its tag; clicking a position chooses that source.
		ListView list = (ListView) dialog.getWindow().getDecorView().findViewWithTag("list");
		list.performItemClick(null, item, item);
		shadowOf(Looper.getMainLooper()).idle();
		// Choosing an item must also close the dialog.
		assertFalse(dialog.isShowing());
	}

	/** Plays the crop app: writes a picture of the given size where the crop intent asks, and answers OK. */
	private Intent cropAndSave(int size) throws Exception {
		Intent crop = shadowOf(home).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop intent names its output as a URI whose path can be opened as a plain file.
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream file = new FileOutputStream(out.getPath());
		// A size-by-size PNG, so the icon's width later shows which crop result was used.
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file);
		file.close();
		// Answers OK with the output URI as data; the idle that follows lets the activity load the
		// picture.
		shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent("inline-data").setData(out));
		shadowOf(Looper.getMainLooper()).idle();
		return crop;
	}

	private static Bitmap headIcon(View centre) {
		// Assumes the icon's drawable is a BitmapDrawable, as it is after the crop result is
		// loaded.
		return ((BitmapDrawable) ((ImageView) centre.findViewById(R.id.iv_headicon)).getDrawable()).getBitmap();
	}

	/** Registers a new user through the three registration steps, with the code sent to the phone. */
	private void register(String phone, String password) {
		ActivityRegistFirst first = Robolectric.buildActivity(ActivityRegistFirst.class).setup().get();
		type(first.getWindow().getDecorView(), R.id.et_phone, phone);
		click(first, R.id.btn_getCode);
		// The code request is asynchronous.
		waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
		ActivityRegistSecond second = next(first);
		// Types the code the server issued for this phone, read with PalmServer.idcode instead of
		// from the intent.
		type(second.getWindow().getDecorView(), R.id.et_phone, PalmServer.idcode(phone));
		click(second, R.id.btn_submitCode);
		ActivityRegistThird third = next(second);
		type(third.getWindow().getDecorView(), R.id.et_pswd, password);
		type(third.getWindow().getDecorView(), R.id.et_pswdCheck, password);
		click(third, R.id.btn_regist);
		waitForToast("注册成功!");
	}
}

/*
 * Drives the open-a-shop flow from the launcher's merchant entry through PCheckActivity to
 * SOpenShopActivity, then checks what PalmServer records. Each test starts from a fresh
 * UserMainActivity after the harness is reset and the device is placed at a fixed address.
 * Android's activity stack is mimicked by hand. `open` builds whatever activity the current one
 * last started, and `back` destroys that child and resumes the parent, so the two must be called
 * in pairs and in that order. `addLicense` sends album, camera and crop results back through
 * `receiveResult`. Submissions are checked by counting applications before and after and then
 * finding the newest entry by shop name.
 */
package com.ixbedor.sm;

import static com.ixbedor.sm.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.ixbedor.sm.activity.UserMainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import palm.PalmServer;

/** Open a shop: SOpenShopActivity from the merchant entry, its map address picker and agreement, shop/create. */
@RunWith(RobolectricTestRunner.class)
public class OpenShopTest {

	private UserMainActivity home;

	@Before
	public void launch() {
		// Reset comes first so that nothing from an earlier test carries over. The located address
		// is what the form later shows as its default shop address.
		AppHarness.reset();
		AppHarness.locate(39.93, 116.417, "北京市东城区东四北大街107号"); // the device's place
		// `setup()` takes the launcher through create, start and resume, so every test begins from
		// a visible home screen.
		home = Robolectric.buildActivity(UserMainActivity.class).setup().get();
	}

	@After
	public void settle() {
		AppHarness.settle();
	}

	@Test
	public void filledInApplicationReachesServer() throws Exception {
		// The first license is taken with the camera, and that path recreates the form, so `shop`
		// is read from the controller only afterwards.
		ActivityController<SOpenShopActivity> form = openShopFromEntry(home);
		addLicense(form, R.id.iv_submitImg2, R.id.tv_submitTip2, true);
		SOpenShopActivity shop = form.get();
		View root = shop.getWindow().getDecorView();
		// The default address is the one the device was placed at in `launch`, not one that was
		// typed.
		assertEquals("北京市东城区东四北大街107号", text(root, R.id.tv_shopAddress));
		// These choices, together with the service-type pick below, produce the `shopType`,
		// `serviceRadius`, `serviceWay` and `categoryId` values checked after submission.
		click(shop, R.id.rl_shoptype01);
		click(shop, R.id.rl_metertype02);
		click(shop, R.id.rl_door02);
		type(root, R.id.et_shopName, "开店测试便利店");
		type(root, R.id.et_shopMobile, "13800000018");
		type(root, R.id.et_shopTel, "010-88886666");
		type(root, R.id.et_shopPeopleNum, "110101199001011234");
		click(shop, R.id.rl_serverType);
		// The service types appear in a PopupWindow rather than a new activity, so the list is
		// reached through the application shadow's latest popup.
		ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_serverType);
		// Position 3 is the fourth entry. Its label is asserted next, and it is posted as
		// categoryId "170".
		types.performItemClick(null, 3, 3);
		assertEquals("美容护理", text(root, R.id.tv_serverType));

		click(shop, R.id.rl_openMap);
		// Opening the map pauses and stops the form, as Android does when another activity comes
		// to the front.
		ActivityController<SMyMapActivity> map = open(form);
		type(map.get().getWindow().getDecorView(), R.id.geocodekey, "北京市西城区金融大街35号");
		click(map.get(), R.id.geocode);
		// Geocoding finishes asynchronously, so the test waits until the latitude shows the found
		// point before leaving the map.
		waitFor(() -> text(map.get().getWindow().getDecorView(), R.id.tv_latitude).equals("39.915"));
		click(map.get(), R.id.btn_back);
		// The form is resumed only after the map is destroyed, and only then does it show the
		// map's address.
		back(form, map);
		assertEquals("北京市西城区金融大街35号", text(root, R.id.tv_shopAddress));

		// The second license comes from the album, using a content Uri built from the button id.
		addLicense(form, R.id.iv_submitImg, R.id.tv_submitTip, false);

		click(shop, R.id.tv_agree);
		ActivityController<SOpenAgreeActivity> agree = open(form);
		assertEquals(shop.getString(R.string.agree), text(agree.get().getWindow().getDecorView(), R.id.wv_agree));
		click(agree.get(), R.id.rl_back);
		assertTrue(agree.get().isFinishing());
		back(form, agree);
		// Returning from the agreement page marks the agreement as accepted.
		assertEquals(View.VISIBLE, shop.findViewById(R.id.iv_selected).getVisibility());

		// The count is taken first because applications from other tests stay on the server.
		int before = PalmServer.shopApplications().length();
		// There are two quick taps. The in-progress toast, and the count growing by exactly one,
		// show that the second tap posts nothing more.
		shop.findViewById(R.id.iv_submit).performClick();
		shop.findViewById(R.id.iv_submit).performClick();
		assertEquals("正在提交开店数据，请稍后。", ShadowToast.getTextOfLatestToast());
		waitFor(() -> dialogMessage("开店申请成功，系统管理员正在审核。"));
		JSONArray apps = PalmServer.shopApplications();
		assertEquals(before + 1, apps.length());
		JSONObject app = find(apps, "开店测试便利店");
		assertEquals("1", app.optString("shopType"));
		assertEquals("北京市西城区金融大街35号", app.optString("address"));
		assertEquals("13800000018", app.optString("cellphone"));
		assertEquals("010-88886666", app.optString("telephone"));
		assertEquals("110101199001011234", app.optString("idNo"));
		assertEquals("170", app.optString("categoryId"));
		assertEquals("2", app.optString("serviceRadius"));
		assertEquals("0", app.optString("serviceWay"));
		// Latitude and longitude are the geocoded point, not the device's position. They arrive as
		// strings, so they are parsed and compared with a tolerance.
		assertEquals(39.915, Double.parseDouble(app.optString("latitude")), 1e-6);
		assertEquals(116.3595, Double.parseDouble(app.optString("longitude")), 1e-6);
		assertTrue(app.optString("businessLicense").endsWith(".png"));
		assertTrue(app.optString("companyDisplay").endsWith(".png"));
	}

	@Test
	public void submitNeedsAgreementAndAnAgentSendsNoServiceRadius() {
		SOpenShopActivity shop = openShopFromEntry(home).get();
		View root = shop.getWindow().getDecorView();
		// With nothing accepted, submit is refused with a toast before any field is checked.
		click(shop, R.id.iv_submit);
		assertEquals("请阅读并同意掌上供销社开店协议", ShadowToast.getTextOfLatestToast());

		// The agent type relabels the name and ID fields and hides both the service-radius row and
		// the door row.
		click(shop, R.id.rl_shoptype02);
		assertEquals("代理商名称", text(root, R.id.tv_shopsName));
		assertEquals("组织机构代码证号", text(root, R.id.tv_idNum));
		assertEquals(View.GONE, shop.findViewById(R.id.rl_serviceDiameter).getVisibility());
		assertEquals(View.GONE, shop.findViewById(R.id.rl_isOpenDoor).getVisibility());
		type(root, R.id.et_shopMobile, "13800000019");
		// The check icon starts the agreement page, which is not opened here. The later submits
		// still get past the agreement check, so tapping the icon alone counts as agreeing.
		click(shop, R.id.iv_iconBOX);
		assertEquals(SOpenAgreeActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
		int before = PalmServer.shopApplications().length();
		// refused without a name; the corrected application is posted again
		click(shop, R.id.iv_submit);
		waitForToast("请填写店铺名称和联系电话");
		// The refusal for a missing name posts nothing.
		assertEquals(before, PalmServer.shopApplications().length());
		type(root, R.id.et_shopName, "开店测试代理商");
		click(shop, R.id.iv_submit);
		waitFor(() -> dialogMessage("开店申请成功，系统管理员正在审核。"));
		assertEquals(before + 1, PalmServer.shopApplications().length());
		JSONObject app = find(PalmServer.shopApplications(), "开店测试代理商");
		assertEquals("3", app.optString("shopType"));
		// An agent's application has no `serviceRadius` or `serviceWay` key at all.
		// `businessLicense` is empty because no license was added.
		assertFalse(app.has("serviceRadius"));
		assertFalse(app.has("serviceWay"));
		assertEquals("", app.optString("businessLicense"));
	}

	@Test
	public void aLoggedInShopIsOfferedOnlyTheShopType() {
		click(home, R.id.btn_shopEnter);
		PCheckActivity check = AppHarness.next(home);
		type(check.getWindow().getDecorView(), R.id.et_shopcode, "S0001");
		type(check.getWindow().getDecorView(), R.id.et_pass, "123456");
		click(check, R.id.iv_login);
		// Waiting on the static shop type shows the login succeeded, rather than waiting on any
		// view.
		waitFor(() -> "1".equals(Common.mShopType));
		// The MainTabActivity intent is taken off the queue so that `next(check)` below gets the
		// open-shop form instead.
		shadowOf(check).getNextStartedActivity(); // MainTabActivity; the user comes back with "back"
		click(check, R.id.tv_entertip);
		SOpenShopActivity shop = AppHarness.next(check);
		assertEquals(View.GONE, shop.findViewById(R.id.rl_shoptype02).getVisibility());
		assertEquals(View.GONE, shop.findViewById(R.id.rl_shoptype03).getVisibility());
		assertEquals(View.VISIBLE, shop.findViewById(R.id.rl_serviceDiameter).getVisibility());
		assertEquals("店铺名称", text(shop.getWindow().getDecorView(), R.id.tv_shopsName));
	}

	@Test
	public void mapShowsErrorForAnUnknownAddressAndKeepsTheFormAddress() {
		ActivityController<SOpenShopActivity> form = openShopFromEntry(home);
		click(form.get(), R.id.rl_openMap);
		ActivityController<SMyMapActivity> map = open(form);
		View mapRoot = map.get().getWindow().getDecorView();
		// On start, the map geocodes the device's address and reports it in a toast with six
		// decimals.
		waitForToast("纬度：39.930000 经度：116.417000"); // it starts from the device's address, found on the map
		assertEquals("北京市东城区东四北大街107号", text(mapRoot, R.id.geocodekey));
		type(mapRoot, R.id.geocodekey, "");
		click(map.get(), R.id.geocode);
		// An empty address is refused at once, so this toast needs no waiting.
		assertEquals("请输入地址后再进行定位", ShadowToast.getTextOfLatestToast());

		type(mapRoot, R.id.geocodekey, "火星市不存在路1号");
		click(map.get(), R.id.geocode);
		waitForToast("错误号：100");
		// After the error, the latitude still shows the device's point, 39.93.
		assertEquals("39.93", text(mapRoot, R.id.tv_latitude));
		click(map.get(), R.id.btn_back);
		assertTrue(map.get().isFinishing());
		back(form, map);
		// Leaving the map without a new point keeps the form's original address.
		assertEquals("北京市东城区东四北大街107号", text(form.get().getWindow().getDecorView(), R.id.tv_shopAddress));
	}

	/**
	 * This follows the merchant entry to PCheckActivity and its open-shop link. The PCheckActivity
	 * controller is paused but never brought back.
	 */
	private ActivityController<SOpenShopActivity> openShopFromEntry(Activity from) {
		click(from, R.id.btn_shopEnter);
		ActivityController<PCheckActivity> check = open(from);
		click(check.get(), R.id.tv_entertip);
		return open(check.get());
	}

	/** Opens, as Android would, the activity that the given one has just started, and pauses the starter. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> open(ActivityController<?> from) {
		// The child is built from the starter's intent before the starter is paused and stopped.
		ActivityController<T> c = open(from.get());
		from.pause().stop();
		return c;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> open(Activity from) {
		// `getNextStartedActivity` removes the intent it returns, and gives null when nothing was
		// started, hence the assertion.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		try {
			// The unchecked cast relies on the caller expecting the class that was actually
			// started.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The finished activity goes away and the one below comes back to the front. */
	private static void back(ActivityController<?> to, ActivityController<?> finished) {
		// The child goes all the way to destroy before the parent restarts. The main looper is
		// then idled so work posted while resuming runs before the next assertion.
		finished.pause().stop().destroy();
		to.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Adds a license picture from the album (the picked content Uri) or the camera (the picture it writes where it is
	 * told, while Android makes the form anew), then the cropped bitmap, handed back as Android does.
	 */
	private static void addLicense(ActivityController<?> form, int button, int tip, boolean camera) throws Exception {
		Activity shop = form.get();
		click(shop, button);
		// `choose` picks an option from the source dialog by its label.
		choose(shop.getString(camera ? R.string.take_photo : R.string.take_album));
		Intent pick = shadowOf(shop).getNextStartedActivity();
		// Each button gets its own Uri, for example the button id appended to the media path, so
		// the crop intent can be matched to this picture.
		Uri photo = Uri.parse("content://media/external/images/media/" + button);
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
			// The camera intent names its output file. It must sit in the app's files directory
			// under "wine".
			File output = new File(Media.path(pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
			assertEquals(new File(shop.getFilesDir(), "wine"), output.getParentFile());
			photo = Uri.fromFile(output);
			FileOutputStream file = new FileOutputStream(output);
			// A real JPEG is written because the form reads that file once the result arrives.
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
			file.close();
			// The form is recreated while the camera runs, as Android may do. The result then
			// reaches the new instance with no data, since the picture is in the file.
			form.recreate();
			shop = form.get();
			shadowOf(shop).receiveResult(pick, Activity.RESULT_OK, null);
		} else {
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(shop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		}
		// Both paths then start a crop of the same photo Uri.
		Intent crop = shadowOf(shop).getNextStartedActivity();
		assertEquals(photo, crop.getData());
		// The cropped picture is handed back as a bitmap in the "data" extra.
		shadowOf(shop).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		// The tip becomes visible only once the cropped picture has been taken.
		assertEquals(View.VISIBLE, shop.findViewById(tip).getVisibility());
	}

	private static JSONObject find(JSONArray apps, String shopName) {
		// The search runs from the end, so it returns the newest application with that name. It
		// throws AssertionError when none matches.
		for (int i = apps.length() - 1; i >= 0; i--) {
			if (shopName.equals(apps.optJSONObject(i).optString("shopName"))) {
				return apps.optJSONObject(i);
			}
		}
		throw new AssertionError("no application for " + shopName);
	}
}

/*
 * Drives the life-info screens under Robolectric, building a fresh UserMainActivity after
 * AppHarness.reset() for each test and calling AppHarness.settle() afterwards. Tests open the list
 * from the home screen, switch category tabs, follow rows into ActivityLiftDetail, and fill
 * PublishLifeInfoActivity. They answer the gallery, camera and crop intents themselves through the
 * shadow activity's receiveResult. Rows, pictures and dialogs arrive asynchronously, so checks
 * wait with AppHarness.waitFor, which polls a condition. Shared helpers open the list, read row
 * titles, pick a type from the popup and answer a crop request.
 */
package com.ixbedor.sm;

import static com.ixbedor.sm.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbedor.sm.activity.ActivityLiftDetail;
import com.ixbedor.sm.activity.PublishLifeInfoActivity;
import com.ixbedor.sm.activity.UserMainActivity;
import com.ixbedor.sm.entity.LifeInfo;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Life info: the list from the home "life info" button, the detail, and publishing with type and picture. */
@RunWith(RobolectricTestRunner.class)
public class LifeTest {

	/**
	 * Built in launch(); tests and helpers click through it, and next(home) returns the activity
	 * it started.
	 */
	private UserMainActivity home;

	@Before
	public void launch() {
		// The reset runs before the activity is built, so nothing the activity reads at creation
		// predates it.
		AppHarness.reset();
		home = Robolectric.buildActivity(UserMainActivity.class).setup().get();
	}

	@After
	public void settle() {
		AppHarness.settle();
	}

	@Test
	public void listShowsInfosOfEachTypeWithImages() {
		ListView list = openList();
		assertEquals("春季养生小常识", itemText(list, 0));
		assertEquals("老年人如何科学补钙", itemText(list, 1));
		// Row 1's icon must become a downloaded bitmap rather than the adapter's placeholder; see
		// loaded().
		waitFor(() -> loaded((ImageView) list.getChildAt(1).findViewById(R.id.iv_icon)));

		click(home, R.id.tv_happy);
		// Only the row count is awaited here; the title checks that follow show the rows now
		// belong to the new tab.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("周末社区电影放映", itemText(list, 0));
		assertEquals("象棋比赛报名开始", itemText(list, 1));
	}

	@Test
	public void tappingAnInfoShowsItsDetail() {
		// The list is opened by hand, not by openList(), so the test does not wait for the first
		// rows and the food tab is clicked while that first request is still out.
		home.findViewById(R.id.btn_lifeinfo).performClick();
		home.getSupportFragmentManager().executePendingTransactions();
		ListView list = (ListView) home.findViewById(R.id.lv_life);
		click(home, R.id.tv_food); // before the list's answer is back
		waitFor(() -> list.getChildCount() == 2);
		// Clicking the row's view starts the detail, and next(home) hands back the started
		// activity.
		list.getChildAt(0).performClick();
		ActivityLiftDetail detail = next(home);
		waitFor(() -> text(detail.getWindow().getDecorView(), R.id.tv_title).equals("老北京炸酱面的做法"));
		assertEquals("五花肉丁炒香，加入黄酱甜面酱小火慢熬，配黄瓜丝豆芽拌面。", text(detail.getWindow().getDecorView(), R.id.tv_describ));
		waitFor(() -> ((ImageView) detail.findViewById(R.id.iv_image)).getDrawable() != null);

		click(detail, R.id.rl_back);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void publishedInfoWithAlbumPictureShowsInListAndDetail() {
		openList();
		click(home, R.id.tv_publishLife);
		PublishLifeInfoActivity publish = next(home);
		// Position and id are both 2, the third row of the type popup.
		chooseType(publish, 2); // 美容知识
		assertEquals("美容知识", text(publish.getWindow().getDecorView(), R.id.tv_lifetype));
		type(publish.getWindow().getDecorView(), R.id.et_infoTitle, "冬季护手小窍门");
		type(publish.getWindow().getDecorView(), R.id.et_content, "洗手后涂护手霜，戴手套出门。");

		click(publish, R.id.iv_addIcon);
		choose(publish.getString(R.string.take_album));
		// Taking the pick intent off the queue leaves the crop request as the next started
		// activity for crop().
		Intent pick = shadowOf(publish).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// Answers the pick as the gallery would, with the chosen picture's uri as the result data.
		shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		crop(publish, photo);
		assertTrue(((ImageView) publish.findViewById(R.id.iv_addIcon)).getDrawable() instanceof BitmapDrawable);

		click(publish, R.id.rl_publish);
		waitFor(() -> dialogMessage("生活资讯发布成功，等他系统管理员审核。"));
		// The dialog is dismissed before cancel is clicked on the form behind it.
		ShadowDialog.getLatestDialog().dismiss();
		click(publish, R.id.rl_cancel);
		assertTrue(publish.isFinishing());

		home.onBackPressed();
		// openList() reopens the list on the default tab and waits for its two rows before the tab
		// switch.
		ListView list = openList();
		click(home, R.id.tv_face);
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("冬季护手小窍门", itemText(list, 2));
		// An image url under /upload/life_ shows the cropped picture was uploaded with the info.
		assertTrue(((LifeInfo) list.getAdapter().getItem(2)).getImgUrl().contains("/upload/life_"));
		list.getChildAt(2).performClick();
		ActivityLiftDetail detail = next(home);
		waitFor(() -> text(detail.getWindow().getDecorView(), R.id.tv_describ).equals("洗手后涂护手霜，戴手套出门。"));
		assertEquals("冬季护手小窍门", text(detail.getWindow().getDecorView(), R.id.tv_title));
	}

	@Test
	public void publishNeedsTitleAndContentTakesCameraPictureAndCancelCloses() throws Exception {
		openList();
		click(home, R.id.tv_publishLife);
		// A controller is built from the started intent instead of using next(home), so the form
		// can be recreated further down.
		ActivityController<PublishLifeInfoActivity> form = Robolectric.buildActivity(PublishLifeInfoActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		PublishLifeInfoActivity publish = form.get();
		type(publish.getWindow().getDecorView(), R.id.et_infoTitle, "只有标题");
		click(publish, R.id.rl_publish);
		// Title alone is rejected: publishing needs both fields.
		assertEquals("请输入资讯标题和资讯内容", ShadowToast.getTextOfLatestToast());

		click(publish, R.id.tv_addIcon);
		choose(publish.getString(R.string.take_photo));
		Intent capture = shadowOf(publish).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Media.path turns the EXTRA_OUTPUT uri into a file path, the file the form asked the
		// camera to fill.
		File file = new File(Media.path(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		assertEquals("wine", file.getParentFile().getName()); // the app's picture folder (Constant.mDir)
		assertTrue(file.getParentFile().isDirectory());
		FileOutputStream out = new FileOutputStream(file); // the camera writes its picture where it was asked to
		// A 40x40 PNG stands for the camera's shot.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		form.recreate(); // Android may make the form anew while the camera runs
		publish = form.get();
		// The result carries no data, so the recreated form must find the picture through the file
		// it asked for; crop() then checks that file's uri.
		shadowOf(publish).receiveResult(capture, Activity.RESULT_OK, null);
		crop(publish, Uri.fromFile(file));

		click(publish, R.id.rl_cancel);
		assertTrue(publish.isFinishing());
		// Cancel finishes the form without starting anything.
		assertNull(shadowOf(publish).getNextStartedActivity());
	}

	private ListView openList() {
		// Waits for the default tab's two rows before returning the list.
		click(home, R.id.btn_lifeinfo);
		final ListView list = (ListView) home.findViewById(R.id.lv_life);
		assertNotNull(list);
		waitFor(() -> list.getChildCount() == 2);
		return list;
	}

	private static String itemText(ListView list, int i) {
		// Reads the laid-out child i, so only rows on screen can be read.
		return ((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString();
	}

	/** A picture downloaded from the server, not the adapter's loading placeholder. */
	private static boolean loaded(ImageView iv) {
		Drawable d = iv.getDrawable();
		// getCreatedFromResId tells a placeholder made from icon_default apart from a bitmap built
		// from downloaded bytes.
		return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() != R.drawable.icon_default;
	}

	private static void chooseType(Activity activity, int index) {
		click(activity, R.id.tv_lifetype);
		// The type list lives in the latest popup window, not in the activity's own views.
		ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_serverType);
		types.performItemClick(null, index, index);
		// Idling the main looper runs the work the item click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the crop request started for this picture with a cropped bitmap, as the crop activity does. */
	private static void crop(Activity activity, Uri picture) {
		// The crop intent must be the next started activity and must target the same picture; the
		// reply puts a 150x150 bitmap in the "data" extra.
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picture, crop.getData());
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}
}

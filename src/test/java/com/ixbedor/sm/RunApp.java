/*
 * Runs the app from its launcher with native graphics on a 360×640 dp screen. It waits until the
 * home banner has pages, then draws the window's decor view into a bitmap and writes it as a PNG
 * under `target`, printing the path.
 */
package com.ixbedor.sm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixbedor.sm.activity.UserMainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The start: runs the app from its launcher against the palm server and saves a picture of the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RunApp {

	@Test
	public void run() throws Exception {
		// The app's Log output goes to standard output so it can be read alongside the run.
		ShadowLog.stream = System.out;
		AppHarness.reset();
		AppHarness.locate(39.93, 116.417, "北京市东城区东四北大街107号"); // the device's fix, among the seeded shops
		final UserMainActivity activity = Robolectric.buildActivity(UserMainActivity.class).setup().get();
		// The banner's pages arrive only after `setup` returns, so the picture waits for an
		// adapter with at least one page.
		AppHarness.waitFor(() -> {
			ViewPager banner = (ViewPager) activity.findViewById(R.id.vp_banner);
			return banner != null && banner.getAdapter() != null && banner.getAdapter().getCount() > 0;
		});
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which follows from the screen
		// qualifiers.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory and is made absolute only so the printed
		// location is complete.
		File file = new File("target/home.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Home screen: " + file);
	}
}

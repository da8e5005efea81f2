package com.ixbedor.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ixbedor.sm.activity.UserMainActivity;
import com.ixbedor.sm.entity.UserInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import palm.PalmServer;

/** Drives the app's own screens under Robolectric against the palm server. */
public final class AppHarness {

	private AppHarness() {
	}

	/** Starts the palm server (once per JVM) and clears the app's process-wide state left by an earlier test. */
	public static void reset() {
		PalmServer.start();
		// Clearing paths restarts Media ids at 1 for each test. The provider is registered again
		// under the MediaStore authority.
		Media.paths.clear();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// The app's static fields persist across tests in one JVM, so each test returns them to
		// logged-out defaults.
		Common.mShopType = "0";
		Common.mShopId = Common.mShopName = Common.mShopPhone = Common.mShopAddress = "";
		Common.mapAddress = "";
		Common.mapLatitude = 0;
		Common.mapLongitude = 0;
		Common.latitude = 0;
		Common.longitude = 0;
		Common.address = null;
		DeviceGeocoder.place = null;
		Constant.mDir = null;
		UserInfo user = UserInfo.getUserInfo();
		user.setName("");
		user.setPsd("");
		user.setEmail("");
		user.setPhone("");
	}

	/**
	 * Ends a test: lets the app's requests and image loads (the xUtils threads) come back, then takes its windows down,
	 * so that nothing of it reaches the next test (the banners' timers post on for good).
	 */
	public static void settle() {
		// This waits, for up to 10 s, until no thread with that name is alive.
		waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("xUtils"))
					return false;
			return true;
		});
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		// Removing immediately takes the windows down now, not on a later looper turn.
		for (String name : windows.getViewRootNames())
			windows.removeView(windows.getRootView(name), true);
	}

	/** Gives the device a GPS fix here, and its geocoder this address for it (or none), as a phone has before the app starts. */
	public static void locate(double latitude, double longitude, String address) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// A null address leaves the geocoder with no place, since reset cleared it.
		if (address != null) {
			DeviceGeocoder.place = new Address(Locale.CHINA);
			DeviceGeocoder.place.setLatitude(latitude);
			DeviceGeocoder.place.setLongitude(longitude);
			DeviceGeocoder.place.setAddressLine(0, address);
		}
	}

	/**
	 * Stands in for the phone's media store: it keeps each file it is given under a content URI (Android hands it the
	 * file:// URI an app of targetSdkVersion below 30 gives the camera, "scan_file") and answers that URI's path.
	 */
	public static class Media extends ContentProvider {
		static final List<String> paths = new ArrayList<String>();

		/** Keeps the file, as the media scanner does, and gives its content URI. */
		public static Uri add(String path) {
			paths.add(path);
			// Ids are 1-based list positions: the first add gives id 1, which path() reads at
			// index 0. Ids are valid only until reset.
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, paths.size());
		}

		public static String path(Uri uri) {
			return paths.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(path));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One value per row, so the projection must name exactly one column, or addRow throws.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path(uri) });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Runs the main looper until the condition holds; fails after 10 seconds. */
	public static void waitFor(Callable<Boolean> condition) {
		// Each round idles the main looper, then sleeps 20 ms so background threads can post
		// results.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("condition not reached in 10 s");
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// The AssertionError from fail is an Error, so it is not caught here. Only exceptions
			// from the condition or from sleep are wrapped.
			throw new AssertionError(e);
		}
	}

	/** Waits until a toast with exactly this text shows. */
	public static void waitForToast(final String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs what the click posted before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Opens, as Android would, the activity that the given one has just started. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// fail throws, so a missing intent never reaches getComponent.
		if (intent == null) {
			fail("no activity started");
		}
		try {
			// The class comes from the intent's component. The caller's T must match it, or the
			// cast fails at the call site.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** From the launcher: the entry button, then code and password, until the next screen opens. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T enter(int button, String prompt, String code, String password) {
		UserMainActivity home = Robolectric.buildActivity(UserMainActivity.class).setup().get();
		click(home, button);
		final PCheckActivity check = next(home);
		View root = check.getWindow().getDecorView();
		assertEquals(prompt, text(root, R.id.tv_tip));
		type(root, R.id.et_shopcode, code);
		type(root, R.id.et_pass, password);
		click(check, R.id.iv_login);
		// The next screen opens only after the server answers the check.
		waitFor(() -> shadowOf(check).peekNextStartedActivity() != null);
		return (T) next(check);
	}

	/** Switches the activity's TabHost to this tab and waits for the fragment with this tag. */
	public static Fragment tab(FragmentActivity activity, int index, String tag) {
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(index);
		// The tab's fragment is added by a posted transaction, so it may not exist yet.
		waitFor(() -> fragment(activity, tag) != null);
		return fragment(activity, tag);
	}

	public static Fragment fragment(FragmentActivity activity, String tag) {
		// Runs pending fragment transactions before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The content of the PopupWindow showing now (the app's order, address, login and register popups), or null. */
	public static View popup() {
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A popup that was shown but has since been dismissed counts as none.
		return window == null || !window.isShowing() ? null : window.getContentView();
	}

	/** Taps the item with this text in the latest dialog (e.g. DialogUtil.showArrayDialog's list). */
	public static void choose(String item) {
		View v = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
		assertNotNull(item, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View findText(View v, String text) {
		// Depth-first in child order, so the first match wins.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Logs in on the "mine" tab of the launcher and returns the personal centre. */
	public static View logIn(UserMainActivity home, String name, String password) {
		logIn(tab(home, 2, "FragmentLogin").getView(), name, password);
		waitFor(() -> fragment(home, "MainThreeFragment") != null);
		return fragment(home, "MainThreeFragment").getView();
	}

	/** Fills in a login screen (FragmentLogin, LoginFragment) and taps 登录. */
	public static void logIn(View login, String name, String password) {
		type(login, R.id.et_name, name);
		type(login, R.id.et_password, password);
		click(login, R.id.tv_login);
	}

	/** The map's marker items (read from the stand-in's overlay), as {latE6, lonE6, drawable res id}. */
	public static List<int[]> markers(MapView map) {
		List<int[]> found = new ArrayList<int[]>();
		for (Overlay o : map.getOverlays()) {
			for (Object item : (List<?>) field(o, "mItems")) {
				GeoPoint pt = (GeoPoint) field(item, "mPoint");
				int res = shadowOf((Drawable) field(item, "mMarker")).getCreatedFromResId();
				found.add(new int[] { pt.getLatitudeE6(), pt.getLongitudeE6(), res });
			}
		}
		return found;
	}

	private static Object field(Object o, String name) {
		try {
			Class<?> c = o.getClass();
			// The climb goes up to the first com.baidu class, whose fields are read. With no such
			// class, getSuperclass ends in null and the failure becomes an AssertionError.
			while (!c.getName().startsWith("com.baidu"))
				c = c.getSuperclass(); // ShopOverLay extends the stand-in's ItemizedOverlay
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the latest dialog is an AlertDialog showing this message. */
	public static boolean dialogMessage(String message) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof AlertDialog) || !d.isShowing()) {
			return false;
		}
		TextView tv = (TextView) d.findViewById(android.R.id.message);
		return tv != null && message.equals(tv.getText().toString());
	}

	/** Posts this form body to the palm server's path as another client of the server (a shop, a restore) does. */
	public static void serverPost(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.shop.example:80/palm/" + path).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// Reading the code sends the request and waits for the answer. The answer itself is
		// ignored.
		c.getResponseCode();
		c.disconnect();
	}
}

// Stand-in for xUtils 2 (com.lidroid.xutils): loads a remote image on its own thread, no cache.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {

	// last uri asked for each view (main thread only); older results for a recycled view are dropped
	private static final Map<View, String> lastUris = new WeakHashMap<View, String>();

	public BitmapUtils(Context context) {
	}

	public <T extends View> void display(T container, String uri, BitmapLoadCallBack<T> callBack) {
		display(container, uri, null, callBack);
	}

	public <T extends View> void display(final T container, final String uri,
			final BitmapDisplayConfig config, final BitmapLoadCallBack<T> callBack) {
		final Drawable failed = config == null ? null : config.getLoadFailedDrawable();
		if (config != null && config.getLoadingDrawable() != null && container instanceof ImageView) {
			((ImageView) container).setImageDrawable(config.getLoadingDrawable());
		}
		lastUris.put(container, uri);
		callBack.onLoadStarted(container, uri, config);
		if (uri == null || uri.length() == 0) {
			callBack.onLoadFailed(container, uri, failed);
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread("xUtils") {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!uri.equals(lastUris.get(container))) {
							return;
						}
						if (bitmap != null) {
							callBack.onLoadCompleted(container, uri, bitmap, config, BitmapLoadFrom.URI);
						} else {
							callBack.onLoadFailed(container, uri, failed);
						}
					}
				});
			}
		}.start();
	}

	private static Bitmap load(String uri) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
			try {
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				if (conn.getResponseCode() >= 300) {
					return null;
				}
				InputStream in = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return null;
		} catch (ClassCastException e) {
			return null; // not an http(s) url
		}
	}
}

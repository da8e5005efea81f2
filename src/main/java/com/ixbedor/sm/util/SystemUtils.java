/*
 * Starts downloading an update from a URL. From API 9 on, the system DownloadManager saves it into
 * the app's external files directory, and the file name and download id are recorded in the
 * "updateVersion" preferences. On older systems the URL is just handed to whatever handles
 * ACTION_VIEW.
 */
package com.ixbedor.sm.util;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.ixbedor.sm.R;

import java.io.File;

public class SystemUtils {
	public static void updateVersion(Context cxt, String url){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			downloadVersion(cxt, url);
		} else {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			cxt.startActivity(intent);
		}
	}


	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static void downloadVersion(final Context cxt, String url) {
		final DownloadManager manager = (DownloadManager) cxt.getSystemService(Context.DOWNLOAD_SERVICE);

		DownloadManager.Request down = new DownloadManager.Request(Uri.parse(url));
		down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		down.setShowRunningNotification(true);
		down.setVisibleInDownloadsUi(true);
		// The file name is the text after the last '/', so a URL ending in /dl/app.apk saves
		// app.apk; with no '/', lastIndexOf gives -1 and the whole URL is used.
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		String extstat = Environment.getExternalStorageState();
		Log.d("updateVersion", "ExternalStorageState = " + extstat);

		long downloadId;
		// Without mounted external storage only a toast is shown and nothing is enqueued.
		if (!extstat.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(cxt, cxt.getString(R.string.imi_setting_update_no_sdcard), Toast.LENGTH_LONG).show();
		} else {
			File file = new File(cxt.getExternalFilesDir(""),fileName);
			Log.d("updateVersion"," save path to :"+file.getPath());
			// Any earlier file with the same name is deleted before the download is pointed at
			// that path.
			if ((file != null) && (file.exists())) {
				file.delete();
				Log.d("updateVersion","==> file already existed...");
			}

			down.setTitle(fileName);
			down.setDestinationInExternalFilesDir(cxt, "",fileName);
			downloadId = manager.enqueue(down);
			// The name and id are stored under fixed keys, and commit writes them synchronously
			// before the method returns.
			SharedPreferences settings = cxt.getSharedPreferences("updateVersion", Context.MODE_PRIVATE); 
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("fileName", fileName);
			editor.putLong("downloadId", downloadId);
			editor.commit();


		}
	}
}

/*
 * Lets a user set an image by taking a photo or picking one from the gallery, through a list
 * dialog built once in the constructor. Each of the two public click listeners shows the dialog
 * and also picks which of the two four-int crop settings is active. The dialog's item listener
 * then either launches the camera, writing into a fresh timestamped JPEG in the album directory,
 * or opens the gallery picker. The crop step reuses mCurrentPhotoUri, so it needs a photo URI set
 * by an earlier step. The current photo path, its URI and the mTakePhoto flag are static, so every
 * instance shares them.
 */
package com.ixbedor.sm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixbedor.sm.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StartCamera {
	public static final String TAG = "startCamera";

	/**
	 * True while mParam holds the first settings; the two show-dialog listeners flip it.
	 */
	public boolean mFirst = true;
	/**
	 * Active crop settings read by startPhotoCrop: indexes 0 and 1 are the aspect ratio, 2 and 3
	 * the output width and height. After construction it is the same array as mFirstParam.
	 */
	private int[] mParam = new int[4];
	private int[] mFirstParam= new int[4];
	private int[] mSecondParam= new int[4];

	/**
	 * Set before a camera or crop activity starts, and cleared to null when creating its file
	 * throws.
	 */
	public static String mCurrentPhotoPath;
	public static Uri mCurrentPhotoUri;
	/**
	 * When true, cropping writes its output back over mCurrentPhotoUri; when false, startPhotoCrop
	 * creates a new file for the output.
	 */
	public static  boolean mTakePhoto = false;

	/**
	 * Request codes passed to startActivityForResult; dispatchTakePictureIntent acts only on the
	 * first three.
	 */
	private static final int ACTION_TAKE_PHOTO_HOST = 1001;
	private static final int ACTION_TAKE_PHOTO_HOST_CROP = 1002;
	private static final int ACTION_TAKE_PHOTO_HOST_PICK = 1003;
	private static final int ACTION_TAKE_PHOTO_RESULT = 1004;
	private static final int ACTION_RESTART_CAMERA = 1005;
	
	private static final int ACTION_AVATARURL_PROFILE = 1007;
	private static final int ACTIVITY_REQUEST_CODE_PHOTO_DETAIL = 1008;
	
	public Dialog dialog ;
	public Activity acti ;
	private View view;
	private ListView list;

	private static final String JPEG_FILE_PREFIX = "IMG_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	private StorageDirFactory mAlbumStorageDirFactory;
	private static final String IMAGE_UNSPECIFIED = "image/*";
	private String tag;

	public String getTag() {
		return tag;
	}

	/**
	 * Both arrays are read at indexes 0 to 3, so each needs at least four ints. The storage
	 * directory strategy is chosen by SDK level: from API 8 on it is the public Pictures
	 * directory, below that a /dcim/ folder under the external storage root.
	 */
	public StartCamera(Activity acti, int[] firstParam, int[] secondParam) {
		this.acti = acti;
		this.mParam = firstParam;
		this.mFirstParam =firstParam;
		this.mSecondParam = secondParam;
		
		setDialog();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			mAlbumStorageDirFactory = new StorageDirFroyoFactory();
		else
			mAlbumStorageDirFactory = new StorageDirBaseFactory();
	}



	/**
	 * The dialog is built only once. Its rows come from a string array resource, and the inflated
	 * view is set as the window content each time the dialog is shown.
	 */
	private void setDialog() {
		if(dialog==null){
			dialog = (new AlertDialog.Builder(acti)).create();
			dialog.setCanceledOnTouchOutside(true);
			view = acti.getLayoutInflater().inflate(R.layout.a_common_dailog_list, null);
			list = (ListView) view.findViewWithTag("list");
			String[] source = acti.getResources().getStringArray(R.array.a_my_modify_profile_photo_from_array);
			ArrayAdapter<String> simple = new ArrayAdapter<String>(acti, R.layout.a_simple_item, source);

			list.setAdapter(simple);
			list.setOnItemClickListener(dialogItemListener);
		}
	}

	/**
	 * Row 0 launches the camera and any other row opens the gallery picker. Each branch first
	 * checks that some activity handles the action and shows a toast if none does. Both branches
	 * hide the view and dismiss the dialog.
	 */
	AdapterView.OnItemClickListener dialogItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			switch(position){
			case 0:
				if (isIntentAvailable(acti, MediaStore.ACTION_IMAGE_CAPTURE)) {
					dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST);
				} else {
					showToast("没有拍照应用程序响应!");
				}
				view.setVisibility(View.GONE);
				dialog.dismiss();
				break;

			default:
				if (isIntentAvailable(acti, Intent.ACTION_PICK)) {
					dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST_PICK);
				} else {
					showToast("没有相册应用程序响应!");
				}
				view.setVisibility(View.GONE);
				dialog.dismiss();
			}
		}

	};


	/**
	 * The clicked view must carry a tag, and its string is kept for getTag(). For the three listed
	 * tags, the registered OnShowDialogListener is called before the dialog is shown. Showing the
	 * dialog also switches back to the first crop settings if the second ones were active.
	 */
	public View.OnClickListener mShowDialogListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			tag = v.getTag().toString();
			if(tag.equals("sendHeadIcon") || tag.equals("sendZhaopian") || tag.equals("sendZhizhao")){
				if(listener != null)
					listener.onClick();
			}
			if (dialog != null) {
				dialog.show();
				view.setVisibility(View.VISIBLE);
				// Done after show(), so the list view replaces the content the dialog set up while
				// showing.
				dialog.getWindow().setContentView(view);
				if(!mFirst){
					mFirst=true;
					mParam = mFirstParam;
				}
			}

		}
	};
	
	/**
	 * Works like mShowDialogListener without the tag handling, and it selects the second crop
	 * settings instead.
	 */
	public View.OnClickListener imgBgListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(dialog != null){
				dialog.show();
				view.setVisibility(View.VISIBLE);
				dialog.getWindow().setContentView(view);
				if(mFirst){
					mFirst=false;
					mParam = mSecondParam;
				}
			}
		}
	};

	/**
	 * One Toast is reused by showToast, so a new message replaces the shown text instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	
	/**
	 * Codes other than the three photo actions are ignored; a handled code is passed on unchanged
	 * as the request code.
	 */
	public void dispatchTakePictureIntent(int actionCode) {
		Log.d(TAG, "actionCode>>" + actionCode);
		switch (actionCode) {
		case ACTION_TAKE_PHOTO_HOST:
			startPhotoTake(actionCode);
			break;
			
		case ACTION_TAKE_PHOTO_HOST_CROP:
			startPhotoCrop(actionCode);
			break;
			
		case ACTION_TAKE_PHOTO_HOST_PICK:
			startPhotoPick(actionCode);
			break;
		default:
			break;
		} 
	}

	
	/**
	 * The camera app is told to write the full-size image to a new file, and that file's URI and
	 * path are stored first. If createImageFile returns null, nothing is launched and the previous
	 * URI stays; on IOException both fields are cleared.
	 */
	private void startPhotoTake(int actionCode) {
		try {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File f = createImageFile();
			if (f != null) {
				mCurrentPhotoUri = Uri.fromFile(f);
				mCurrentPhotoPath = f.getAbsolutePath();
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(f));				
				acti.startActivityForResult(takePictureIntent, actionCode);
			} 
		} catch (IOException e) {
			Log.d(TAG, "startPhotoTake e"+e.toString());
			e.printStackTrace();
			mCurrentPhotoUri = null;
			mCurrentPhotoPath = null;
		}
	}
	
	/**
	 * 调用图库
	 */
	private void startPhotoPick(int actionCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		// Limits the pick to images in the external media store.
		intent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
		acti.startActivityForResult(intent, actionCode);
	}
	
	/**
	 * 裁剪图片
	 */
	private void startPhotoCrop(int actionCode) {
		// Does nothing without a current photo URI, so a photo must have been captured or the URI
		// set beforehand.
		if (mCurrentPhotoUri != null) {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(mCurrentPhotoUri, IMAGE_UNSPECIFIED);
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("scale", true);
			// With return-data false the cropped image is not returned inside the result intent;
			// EXTRA_OUTPUT names where it goes.
			intent.putExtra("return-data", false);
			intent.putExtra("aspectX", mParam[0]);
			intent.putExtra("aspectY", mParam[1]);
			// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", mParam[2]);
			intent.putExtra("outputY", mParam[3]);
			intent.putExtra("noFaceDetection", true);
			// When this is true the crop overwrites its source; otherwise the cropped copy gets
			// its own file and becomes the current photo.
			if(mTakePhoto){
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri);
				acti.startActivityForResult(intent, actionCode);
			}else{
				try {
					File f = createImageFile();
					if (f != null) {
						mCurrentPhotoUri = Uri.fromFile(f);
						mCurrentPhotoPath = f.getAbsolutePath();
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri);
						acti.startActivityForResult(intent, actionCode);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mCurrentPhotoUri = null;
					mCurrentPhotoPath = null;
				}
			}
		}
	}

	private String getAlbumName() {
		return acti.getString(R.string.a_my_zone_album_name);
	}

	/**
	 * Returns null when external storage is not mounted, or when the directory can neither be
	 * created nor already exists.
	 */
	private File getAlbumDir() {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());
			if (storageDir != null) {
				// mkdirs returns false both on failure and when the directory already exists, so
				// exists() tells the two cases apart.
				if (! storageDir.mkdirs()) {
					if (! storageDir.exists()){
						Log.d("startCamera", "failed to create directory");
						return null;
					}
				}
			}

		} else {
			Log.d("startCamera", "External storage is not mounted READ/WRITE.");
		}

		return storageDir;
	}

	/**
	 * The name prefix is IMG_, the local time as yyyyMMdd_HHmmss, and an underscore.
	 * createTempFile appends random characters and .jpg, so two calls in the same second still get
	 * distinct files. Returns null with a toast when storage or the album directory is
	 * unavailable.
	 */
	private File createImageFile() throws IOException {
		File imageF = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  //判断是否可以对SDcard进行读写操作
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

			String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
			File albumF = getAlbumDir();
			if (albumF != null)
				imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
			else
				showToast("SDCard 无法访问");
		}else{
			showToast("SDCard 无法访问");
		}
		return imageF;
	}

	/**
	 * Strategy for where the album directory lives; these are inner classes, so each instance
	 * needs an enclosing StartCamera.
	 */
	public abstract class StorageDirFactory {
		public abstract File getAlbumStorageDir(String albumName);
	}

	public class StorageDirBaseFactory extends StorageDirFactory {

		// Standard storage location for digital camera files
		private static final String CAMERA_DIR = "/dcim/";

		@Override
		public File getAlbumStorageDir(String albumName) {
			return new File (Environment.getExternalStorageDirectory()
					+ CAMERA_DIR + albumName);
		}
	}

	public class StorageDirFroyoFactory extends StorageDirFactory {

		@Override
		public File getAlbumStorageDir(String albumName) {
			return new File (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
		}
	}

	/**
	 * True when at least one activity matches a bare intent with this action and the default
	 * category.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Returns the file path column of the first row the media provider gives for contentUri; the
	 * activity manages the query's cursor.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = acti.managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	private void showToast(String text) {
		if (toast == null) {
			toast = Toast.makeText(acti, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
	
	/**
	 * Called when the dialog is opened from a view tagged sendHeadIcon, sendZhaopian or
	 * sendZhizhao.
	 */
	public interface OnShowDialogListener {
		void onClick();
	}

	private OnShowDialogListener listener = null;

	public void setOnShowDialogListener(OnShowDialogListener showDialogListener) {
		listener = showDialogListener;
	}
	
}

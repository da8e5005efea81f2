/*
 * Lets the user write a life-info post with a title, content, one of four types and an optional
 * picture, then sends it to the server. initData builds the type list that the type dialog picks
 * from, and each pick updates typeSelectId. The picture goes from camera or album (onPrortrait),
 * through onActivityResult into the system crop, and comes back as a bitmap that is shown and
 * stored as Base64 in mPortrait64. onPublish checks the text, builds the request and posts it;
 * onHandleHttpResult matches the request code and shows a confirmation dialog.
 */
package com.ixbedor.sm.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbedor.sm.BaseActivity;
import com.ixbedor.sm.Constant;
import com.ixbedor.sm.R;
import com.ixbedor.sm.entity.LifeTypeInfo;
import com.ixbedor.sm.ui.LifeInfoTypeDialog;
import com.ixbedor.sm.util.DialogUtil;
import com.ixbedor.sm.util.ExitApplication;
import com.ixbedor.sm.util.ProtocolUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

@ContentView(R.layout.activity_publish_lifeinfo)
public class PublishLifeInfoActivity extends BaseActivity
{
	private static final String Tag = "PublishLifeInfoActivity";
	/**
	 * Set in onCreate after initData. It is read only later, inside the picture dialog's click
	 * listener.
	 */
	private Activity mActivity;
	@ViewInject(R.id.tv_help)
	private TextView mTvHelp;

	@ViewInject(R.id.et_infoTitle)
	private EditText mEtTitle;
	@ViewInject(R.id.tv_lifetype)
	private TextView mTvLifeType;

	private LifeInfoTypeDialog mTypeDialog;
	private ArrayList<LifeTypeInfo> mListLifeType;

	@ViewInject(R.id.tv_addIcon)
	private TextView mTvAddIcon;
	@ViewInject(R.id.iv_addIcon)
	private ImageView mIvAddIcon;
	/**
	 * These three codes tell the camera, album and crop results apart in onActivityResult.
	 */
	private final static int REQUEST_CODE_PHOTO_CAPTURE = 1003;
	private final static int REQUEST_CODE_PHOTO_PICK = 1004;
	private final static int REQUEST_CODE_PHOTO_CROP = 1005;
	/**
	 * Name of the file under Constant.mDir that the camera writes to. It is saved in
	 * onSaveInstanceState so the capture result can still find the file if the activity was
	 * recreated while the camera ran.
	 */
	private String mImageName;

	@ViewInject(R.id.et_content)
	private EditText mEtContent;

	/**
	 * typeId and typeContent are parallel arrays: index i pairs an id with its display name.
	 * initData loops over typeId.length, so both arrays must be the same length.
	 */
	private int[] typeId = new int[]
	{ 1, 2, 3, 4 };
	private String[] typeContent = new String[]
	{ "健康资讯", "美食资讯", "美容知识", "娱乐快讯" };
	/**
	 * The default of 1 matches the first entry, which initData shows in mTvLifeType.
	 */
	private int typeSelectId = 1;// 默认选中的ID

	/**
	 * Stays empty when no picture was cropped; getImgeData64 also returns an empty string for a
	 * null bitmap.
	 */
	private String mPortrait64 = "";// 图片的Base64数据

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			mImageName = savedInstanceState.getString("imageName");
		ExitApplication.getInstance().addActivity(this);
		// Injection must come before initData, which writes to mTvLifeType.
		ViewUtils.inject(this);
		initData();
		initDir();
		mActivity = this;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("imageName", mImageName);
	}

	private void initData()
	{
		// -------------资讯类型----------
		if (mListLifeType == null)
		{
			mListLifeType = new ArrayList<LifeTypeInfo>();
		}
		// Clearing first keeps repeated calls from adding the four types twice.
		mListLifeType.clear();
		for (int i = 0; i < typeId.length; i++)
		{
			LifeTypeInfo lifeTypeInfo = new LifeTypeInfo();
			lifeTypeInfo.setTypeId(typeId[i]);
			lifeTypeInfo.setTypeName(typeContent[i]);
			mListLifeType.add(lifeTypeInfo);
		}

		mTvLifeType.setText(mListLifeType.get(0).getTypeName());
		mTypeDialog = new LifeInfoTypeDialog(this, mListLifeType);
		mTypeDialog
		.setOnPopItemClickListener(new LifeInfoTypeDialog.OnPopItemClickListener()
		{

			@Override
			public void onItemClick(int index)
			{
				// Maps the dialog row to its id; for example, index 2 gives type id 3.
				typeSelectId = mListLifeType.get(index).getTypeId();
				mTvLifeType.setText(mListLifeType.get(index).getTypeName());
			}
		});

	}

	@OnClick(
	{ R.id.rl_cancel, R.id.rl_publish, R.id.tv_addIcon, R.id.iv_addIcon,
			R.id.tv_lifetype })
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.rl_cancel:
			onCancel();
			break;
		case R.id.rl_publish:
			onPublish();
			break;
		case R.id.tv_addIcon:
		case R.id.iv_addIcon:
			onPrortrait();
			break;
		case R.id.tv_lifetype:
			onLifeType(v);
			break;
		default:
			break;
		}
	}

	private void onCancel()
	{
		finish();
	}

	private void onPublish()
	{
		String title = mEtTitle.getText().toString();
		String content = mEtContent.getText().toString();

		// Only exactly empty text is rejected, so whitespace-only input passes.
		if (title.equals("") || content.equals(""))
		{

			showToast("请输入资讯标题和资讯内容");
			return;
		}

		// Fills the mList field from the base class before post is called with POST_PUBLISHLIFE,
		// the code that onHandleHttpResult checks for.
		mList = ProtocolUtil.getPublishLifeInfo(typeSelectId + "",
				mPortrait64, title, content);

		post("http://api.example:80/palm/life/create", ProtocolUtil.POST_PUBLISHLIFE);

	}

	@Override
	protected void onHandleHttpResult(String content, int arg)
			throws JSONException
	{
		// Results with any other request code are ignored.
		if (arg == ProtocolUtil.POST_PUBLISHLIFE)
		{
			handleResult(content);
		}
	}

	private void handleResult(String content)
	{

		// The response content is not inspected; the dialog appears whenever this result arrives.
		DialogUtil.showDialog(PublishLifeInfoActivity.this,
				"生活资讯发布成功，等他系统管理员审核。");

	}

	private void onLifeType(View v)
	{
		mTypeDialog.show(v);
	}

	@Override
	public void showToast(String msg)
	{

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void onPrortrait()
	{
		DialogUtil.showArrayDialog(this, mTvHelp,
				R.array.modify_profile_portrait_array, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String choice = ((TextView) v).getText().toString();
						// Compares the tapped row's text with string resources, so the array items
						// must match those strings exactly.
						if (choice.equals(mActivity.getString(R.string.take_photo)))
						{ // 拍照
							// A fresh name is made from the current millisecond count; for
							// example, 1500 gives "1500.jpg".
							mImageName = GenImageName();
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// EXTRA_OUTPUT makes the camera write the full image to this file
							// instead of returning a thumbnail.
							intent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(Constant.mDir+mImageName)));
							startActivityForResult(intent,
									REQUEST_CODE_PHOTO_CAPTURE);
						} else
						if (choice.equals(mActivity
								.getString(R.string.take_album)))
						{ // 从相册选择
							Intent intent = new Intent(
									Intent.ACTION_PICK, null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									IMAGE_UNSPECIFIED);
							startActivityForResult(intent,
									REQUEST_CODE_PHOTO_PICK);
						}
					}

				});
	}

	private String GenImageName()
	{
		return Calendar.getInstance().getTimeInMillis() + ".jpg";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// Cancelled results are ignored, so any picture chosen earlier stays in place.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case REQUEST_CODE_PHOTO_CAPTURE:
				// The file path is rebuilt from mImageName, which may have come back through the
				// saved state.
				File temp = new File(Constant.mDir+mImageName);
				startPhotoCrop(Uri.fromFile(temp));
				break;
			case REQUEST_CODE_PHOTO_PICK:
				startPhotoCrop(data.getData());
				break;
			case REQUEST_CODE_PHOTO_CROP:
				Bundle extras = data.getExtras();
				// The crop returns the bitmap in the "data" extra because startPhotoCrop sets
				// return-data to true.
				Bitmap photo = extras.getParcelable("data");
				mIvAddIcon.setImageBitmap(photo);
				mPortrait64 = getImgeData64(photo);
				break;
			}
		}
	}

	// 调用系统的裁剪
	public void startPhotoCrop(Uri uri)
	{
		// Asks for a square (1:1) crop scaled to 150 by 150 pixels.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_PHOTO_CROP);
	}

	public final static String IMAGE_UNSPECIFIED = "image/*";

	public static String getImgeData64(Bitmap bit)
	{
		if (bit == null)
			return "";
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		// PNG is lossless, so compress ignores the quality value of 70.
		bit.compress(Bitmap.CompressFormat.PNG, 70, bao);
		byte[] ba = bao.toByteArray();
		// Base64.DEFAULT breaks the output into lines of 76 characters.
		return Base64.encodeToString(ba, 0, ba.length, Base64.DEFAULT);
	}
}

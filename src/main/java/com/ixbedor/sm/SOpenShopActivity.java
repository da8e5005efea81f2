/*
 * Collects an application to open a shop, agency or producer account, including two photos, and
 * posts it to the server. The shop type in Common.mShopType fixes which type row is shown and the
 * starting mType. Click handlers record the user's choices in fields. Each photo goes camera or
 * gallery, then the crop screen, then Base64, into slot A or B chosen by imgType. submit() gathers
 * every field into ProtocolUtil.getOpenShopPair, and isPost blocks a second post until success or
 * failure clears it.
 */
package com.ixbedor.sm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbedor.sm.ui.ServerTypeDialog;
import com.ixbedor.sm.util.DialogUtil;
import com.ixbedor.sm.util.ExitApplication;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;

import org.json.JSONException;

public class SOpenShopActivity extends BaseActivity implements OnClickListener {
	private static final String Tag = "SOpenShopActivity";
	private static final int REQUEST_CODE_PHOTO_CAPTURE = 1003;
	private static final int REQUEST_CODE_PHOTO_PICK = 1004;
	private static final int REQUEST_CODE_PHOTO_CROP = 1005;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	private ImageView ivPoint01, ivPoint02, ivPoint03;
	private RelativeLayout rlShopType01, rlShopType02, rlShopType03;
	private RelativeLayout rlMeter1000, rlMeter2000, rlMeter3000;
	private RelativeLayout rlServiceDiameter, rlIsOpenDoor, rlBack,
		rlOpenMap;
	private TextView tvShopName, tvIdNum, tvShopAddress;
	private ImageView ivMeter1, ivMeter2, ivMeter3;
	private ImageView ivSubmit;
	private EditText etShopName, etShopMobile, etShopPeopleNum, etShopTel;
	private Activity mActivity;
	/**
	 * 1 matches the first door row and 0 the second; it starts at 1 so an untouched choice submits
	 * as the first option.
	 */
	private int doorType = 1;
	/**
	 * 1 to 3 for the three radius rows, sent as text; it starts at 1 so the first row is the
	 * default.
	 */
	private int meterType = 1;
	
	/**
	 * Set by tapping any agreement view and never cleared, so submit() passes this gate from then
	 * on.
	 */
	private boolean isAgree = false;
	/**
	 * True while an open-shop request is in flight; cleared by both the success and the failure
	 * callbacks.
	 */
	private boolean isPost = false;
	/**
	 * Type code sent to the server: 1 for the first type row, 3 for the second and 2 for the
	 * third.
	 */
	private int mType;
	
	private RelativeLayout rootView;
	
	private RelativeLayout rl_Door1, rl_Door2;
	private ImageView iv_Door1, iv_Door2;
	private TextView tvSubmitTip, tvSubmitTip2;
	private ImageView ivSubmitImg, ivSubmitImg2;
	
	private RelativeLayout rl_ServerType;
	private TextView tvServer;
	/**
	 * Stays 0 until a category is picked in the dialog, so submit() then sends "0".
	 */
	private int serverTypeId;
	private ServerTypeDialog serverTypeDialog;
	
	private TextView tvAgree;
	private ImageView ivBox, ivSelected;
	
	private String mImageNameA;
	private String mImageNameB;
	
	/**
	 * Start empty, so a missing photo is sent as an empty string.
	 */
	private String mPortrait64A = "";
	private String mPortrait64B = "";
	
	/**
	 * 1 targets image slot A and 2 targets slot B; it is set before the picker opens and read
	 * again when results arrive.
	 */
	private int imgType;
	
	private TextView mTvHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera result may arrive in a recreated activity, so the slot and file names must
		// come back before onActivityResult looks for the captured file.
		if (savedInstanceState != null) {
			imgType = savedInstanceState.getInt("imgType");
			mImageNameA = savedInstanceState.getString("imageNameA");
			mImageNameB = savedInstanceState.getString("imageNameB");
		}
		rootView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.sm_layout_openshop, null);
		setContentView(rootView);
		mActivity = this;
		initDir();
		
		initView();
		initData();
		ExitApplication.getInstance().addActivity(this);
	}
	
	@Override
	public void onResume() {
		
		try {
			super.onResume();
			// The address text is replaced only when Common.mapAddress is non-empty, so the
			// default address stays until a map address is set.
			if(Common.mapAddress != null && !Common.mapAddress.equals("")) {
				tvShopAddress.setText(Common.mapAddress);
			}
			MobclickAgent.onResume(this);
		} catch (Exception e) {
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the slot and the file names are saved, because the capture step needs them to find
		// the photo on disk.
		outState.putInt("imgType", imgType);
		outState.putString("imageNameA", mImageNameA);
		outState.putString("imageNameB", mImageNameB);
	}
	
	private void initView() {
		//店铺类型选择
		rlShopType01 = (RelativeLayout)rootView.findViewById(R.id.rl_shoptype01);
		rlShopType02 = (RelativeLayout)rootView.findViewById(R.id.rl_shoptype02);
		rlShopType03 = (RelativeLayout)rootView.findViewById(R.id.rl_shoptype03);
		tvShopName = (TextView)rootView.findViewById(R.id.tv_shopsName);
		//服务半径
		rlMeter1000 = (RelativeLayout)rootView.findViewById(R.id.rl_metertype01);
		rlMeter2000 = (RelativeLayout)rootView.findViewById(R.id.rl_metertype02);
		rlMeter3000 = (RelativeLayout)rootView.findViewById(R.id.rl_metertype03);
		ivMeter1 = (ImageView)rootView.findViewById(R.id.iv_meter01);
		ivMeter2 = (ImageView)rootView.findViewById(R.id.iv_meter02);
		ivMeter3 = (ImageView)rootView.findViewById(R.id.iv_meter03);
		
		ivSubmit = (ImageView)rootView.findViewById(R.id.iv_submit);
		ivSubmit.setOnClickListener(this);
		
		rlServiceDiameter = (RelativeLayout)rootView.findViewById(R.id.rl_serviceDiameter);
		rlIsOpenDoor = (RelativeLayout)rootView.findViewById(R.id.rl_isOpenDoor);
		rlBack = (RelativeLayout)rootView.findViewById(R.id.rl_back);
		
		ivPoint01 = (ImageView)rootView.findViewById(R.id.iv_point01);
		ivPoint02 = (ImageView)rootView.findViewById(R.id.iv_point02);
		ivPoint03 = (ImageView)rootView.findViewById(R.id.iv_point03);
		
		rlOpenMap = (RelativeLayout)rootView.findViewById(R.id.rl_openMap);
		
		rlShopType01.setOnClickListener(this);
		rlShopType02.setOnClickListener(this);
		rlShopType03.setOnClickListener(this);
		rlMeter1000.setOnClickListener(this);
		rlMeter2000.setOnClickListener(this);
		rlMeter3000.setOnClickListener(this);
		rlServiceDiameter.setOnClickListener(this);
		rlIsOpenDoor.setOnClickListener(this);
		rlBack.setOnClickListener(this);
		rlOpenMap.setOnClickListener(this);
		
		
		etShopName = (EditText)rootView.findViewById(R.id.et_shopName);
		tvShopAddress = (TextView)rootView.findViewById(R.id.tv_shopAddress);
		tvShopAddress.setText(Common.address);
		etShopMobile = (EditText)rootView.findViewById(R.id.et_shopMobile);
		etShopTel = (EditText)rootView.findViewById(R.id.et_shopTel);
		etShopPeopleNum = (EditText)rootView.findViewById(R.id.et_shopPeopleNum);
		rl_Door1 = (RelativeLayout)rootView.findViewById(R.id.rl_door01);
		rl_Door1.setOnClickListener(this);
		rl_Door2 = (RelativeLayout)rootView.findViewById(R.id.rl_door02);
		rl_Door2.setOnClickListener(this);
		iv_Door1 = (ImageView)rootView.findViewById(R.id.iv_door01);
		iv_Door2 = (ImageView)rootView.findViewById(R.id.iv_door02);
		
		rl_ServerType = (RelativeLayout)rootView.findViewById(R.id.rl_serverType);
		rl_ServerType.setOnClickListener(this);
		tvServer = (TextView)rootView.findViewById(R.id.tv_serverType);
		Common.initCategory();
		// Built once with the current category list, while the item handler reloads the list
		// before indexing into it.
		serverTypeDialog = new ServerTypeDialog(mActivity,  Common.categorys);
		serverTypeDialog.setOnPopItemClickListener(new ServerTypeDialog.OnPopItemClickListener() {
			
			@Override
			public void onItemClick(int index) {
				Common.initCategory();
				if(Common.categorys.get(index) != null) {
					// The chosen category's id is what submit() sends as the service type, and its
					// title is shown as feedback.
					serverTypeId = Common.categorys.get(index).getId();
					tvServer.setText(Common.categorys.get(index).getTitle());
				}
			}
		});
		
		ivSubmitImg = (ImageView)rootView.findViewById(R.id.iv_submitImg);
		ivSubmitImg.setOnClickListener(this);
		tvSubmitTip = (TextView)rootView.findViewById(R.id.tv_submitTip);
		ivSubmitImg2 = (ImageView)rootView.findViewById(R.id.iv_submitImg2);
		ivSubmitImg2.setOnClickListener(this);
		tvSubmitTip2 = (TextView)rootView.findViewById(R.id.tv_submitTip2);
		
		tvIdNum = (TextView)rootView.findViewById(R.id.tv_idNum);
		ivBox = (ImageView)rootView.findViewById(R.id.iv_iconBOX);
		ivSelected = (ImageView)rootView.findViewById(R.id.iv_selected);
		tvAgree = (TextView)rootView.findViewById(R.id.tv_agree);
		ivBox.setOnClickListener(this);
		ivSelected.setOnClickListener(this);
		tvAgree.setOnClickListener(this);
		
		// performClick runs onClick, which writes tvShopName and tvIdNum and sets mType. So this
		// block must follow the setOnClickListener calls and the lookup of tvIdNum. Only the
		// matching type row stays visible; for "0" or any other value, all three rows stay visible
		// and none is selected.
		if(Common.mShopType.equals("1")) {
			rlShopType01.performClick();
			rlShopType02.setVisibility(View.GONE);
			rlShopType03.setVisibility(View.GONE);
		}else if(Common.mShopType.equals("2")) {
			rlShopType02.performClick();
			rlShopType01.setVisibility(View.GONE);
			rlShopType03.setVisibility(View.GONE);
		}else if(Common.mShopType.equals("3")) {
			rlShopType03.performClick();
			rlShopType01.setVisibility(View.GONE);
			rlShopType02.setVisibility(View.GONE);
		}
		
		mTvHelp = (TextView)rootView.findViewById(R.id.tv_help);
	}
	
	private void initData() {
		// Clearing the map fields means submit() falls back to Common.latitude and longitude, and
		// onResume keeps the default address, until a new map value is stored.
		Common.mapAddress = "";
		Common.mapLatitude = 0d;
		Common.mapLongitude = 0d;
		
		// Repeats the mapping from onClick (for example "2" gives 3), so mType is right even for
		// "0", where no row was clicked.
		if(Common.mShopType.equals("3")) {
			mType = 2;
		}else if(Common.mShopType.equals("2")) {
			mType = 3;
		}else if(Common.mShopType.equals("1")) {
			mType = 1;
		}else if(Common.mShopType.equals("0")) {
			mType = 1;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
			case R.id.rl_back :
				mActivity.finish();
				break;
			case R.id.rl_shoptype01 :
				// The radius and door sections apply only to the first type and are hidden for the
				// other two.
				rlServiceDiameter.setVisibility(View.VISIBLE);
				rlIsOpenDoor.setVisibility(View.VISIBLE);
				// In each choice group the selected row's marker gets img_openshop_03 and the rest
				// get img_openshop_04.
				ivPoint01.setBackgroundResource(R.drawable.img_openshop_03);
				ivPoint02.setBackgroundResource(R.drawable.img_openshop_04);
				ivPoint03.setBackgroundResource(R.drawable.img_openshop_04);
				tvShopName.setText("店铺名称");
				tvIdNum.setText("身份证号");
				mType = 1;
				break;
			case R.id.rl_shoptype02 :
				rlServiceDiameter.setVisibility(View.GONE);
				rlIsOpenDoor.setVisibility(View.GONE);
				ivPoint01.setBackgroundResource(R.drawable.img_openshop_04);
				ivPoint02.setBackgroundResource(R.drawable.img_openshop_03);
				ivPoint03.setBackgroundResource(R.drawable.img_openshop_04);
				tvShopName.setText("代理商名称");
				tvIdNum.setText("组织机构代码证号");
				mType = 3;
				break;
			case R.id.rl_shoptype03 :
				rlServiceDiameter.setVisibility(View.GONE);
				rlIsOpenDoor.setVisibility(View.GONE);
				ivPoint01.setBackgroundResource(R.drawable.img_openshop_04);
				ivPoint02.setBackgroundResource(R.drawable.img_openshop_04);
				ivPoint03.setBackgroundResource(R.drawable.img_openshop_03);
				tvShopName.setText("生产商名称");
				tvIdNum.setText("组织机构代码证号");
				mType = 2;
				break;
			case R.id.rl_openMap :
				Intent intentMap = new Intent(mActivity, SMyMapActivity.class);
				mActivity.startActivity(intentMap);
				break;
			case R.id.rl_metertype01 :
				ivMeter1.setBackgroundResource(R.drawable.img_openshop_03);
				ivMeter2.setBackgroundResource(R.drawable.img_openshop_04);
				ivMeter3.setBackgroundResource(R.drawable.img_openshop_04);
				meterType = 1;
				break;
			case R.id.rl_metertype02 :
				ivMeter1.setBackgroundResource(R.drawable.img_openshop_04);
				ivMeter2.setBackgroundResource(R.drawable.img_openshop_03);
				ivMeter3.setBackgroundResource(R.drawable.img_openshop_04);
				meterType = 2;
				break;
			case R.id.rl_metertype03 :
				ivMeter1.setBackgroundResource(R.drawable.img_openshop_04);
				ivMeter2.setBackgroundResource(R.drawable.img_openshop_04);
				ivMeter3.setBackgroundResource(R.drawable.img_openshop_03);
				meterType = 3;
				break;
			case R.id.rl_door01 :
				iv_Door1.setBackgroundResource(R.drawable.img_openshop_03);
				iv_Door2.setBackgroundResource(R.drawable.img_openshop_04);
				doorType = 1;
				break;
			case R.id.rl_door02 :
				iv_Door1.setBackgroundResource(R.drawable.img_openshop_04);
				iv_Door2.setBackgroundResource(R.drawable.img_openshop_03);
				doorType = 0;
				break;
			// imgType is set before the dialog opens, so later results land in the right slot.
			case R.id.iv_submitImg :
				imgType = 1;
				onImg();
				break;
			case R.id.iv_submitImg2 :
				imgType = 2;
				onImg();
				break;
				
			case R.id.rl_serverType :
				Log.d(Tag, "R.id.rl_serverType click");
				serverTypeDialog.show(v);
					
				break;
				
			// The three agreement views act the same way: open the agreement screen and mark it
			// accepted at once, without waiting for any result from that screen.
			case R.id.tv_agree :
				Intent intent = new Intent(mActivity, SOpenAgreeActivity.class);
				mActivity.startActivity(intent);
				ivSelected.setVisibility(View.VISIBLE);
				isAgree = true;
				break;
			case R.id.iv_iconBOX :
				Intent intent2 = new Intent(mActivity, SOpenAgreeActivity.class);
				mActivity.startActivity(intent2);
				ivSelected.setVisibility(View.VISIBLE);
				isAgree = true;
				break;
			case R.id.iv_selected :
				Intent intent3 = new Intent(mActivity, SOpenAgreeActivity.class);
				mActivity.startActivity(intent3);
				ivSelected.setVisibility(View.VISIBLE);
				isAgree = true;
				break;
			case R.id.iv_submit :
				submit();
				break;
		}
	}
	
	private void onImg() {
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chosen option is matched by its displayed text against the two string
				// resources; any other option does nothing.
				String choice = ((TextView) v).getText().toString();
				if (choice.equals(mActivity.getString(R.string.take_photo))) {
					if(imgType == 1) {
						// A fresh name per capture, stored in the field, lets onActivityResult
						// rebuild the same path under Constant.mDir.
						mImageNameA = GenImageName();
							Intent intent1 = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent1.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(Constant.mDir + mImageNameA)));
							startActivityForResult(intent1,
									REQUEST_CODE_PHOTO_CAPTURE);
					}else if(imgType == 2) {
						mImageNameB = GenImageName();
							Intent intent2 = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent2.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(Constant.mDir + mImageNameB)));
							startActivityForResult(intent2,
									REQUEST_CODE_PHOTO_CAPTURE);
					}
					
				} else if (choice.equals(mActivity.getString(R.string.take_album))) {
					// A gallery pick needs no file name, because its result carries the image URI
					// directly.
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							IMAGE_UNSPECIFIED);
					startActivityForResult(intent, REQUEST_CODE_PHOTO_PICK);
				}

			}
		};

		// The options come from R.array.modify_profile_portrait_array and are shown through
		// DialogUtil with mTvHelp passed in.
		DialogUtil.showArrayDialog(this, mTvHelp,
				R.array.modify_profile_portrait_array, listener);
	}
	
	private String GenImageName() {
		// The name is the current epoch milliseconds plus ".jpg", for example 1234567890123 gives
		// "1234567890123.jpg".
		return ""+Calendar.getInstance().getTimeInMillis()+".jpg";
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri;
		// Cancelled or failed results are ignored, leaving the slot's earlier image and tip as
		// they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_PHOTO_CAPTURE:
					File picture;
					if(imgType == 1) {
						// The photo is read back from the path given to the camera, built from the
						// name saved in onImg or restored in onCreate.
						picture = new File(Constant.mDir + mImageNameA);
						startPhotoCrop(Uri.fromFile(picture));
					}else if(imgType == 2) {
						picture = new File(Constant.mDir + mImageNameB);
						startPhotoCrop(Uri.fromFile(picture));
					}
					
					break;
				case REQUEST_CODE_PHOTO_PICK:
					uri = data.getData();
					startPhotoCrop(uri);
					break;
				case REQUEST_CODE_PHOTO_CROP:
					Bundle extras = data.getExtras();
					// Because the crop request sets return-data, the cropped bitmap arrives in the
					// "data" extra rather than in a file.
					Bitmap photo = extras.getParcelable("data");
					if (imgType == 1) {
						mPortrait64A = getImgeData64(photo);
						// The tip view is made visible to show that this slot now holds an image.
						tvSubmitTip.setVisibility(View.VISIBLE);
					} else if(imgType == 2) {
						mPortrait64B = getImgeData64(photo);
						tvSubmitTip2.setVisibility(View.VISIBLE);
					}
					
					break;
			}
		}

	}
	
	/**
	 * 裁剪
	 */
	public void startPhotoCrop(Uri uri) {
		// Requests a square (1:1) crop scaled to 150 by 150 pixels and returned inline, which
		// keeps the Base64 payload small.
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
	
	/**
	 * 由图片转换为Base64
	 */
	public static String getImgeData64(Bitmap bm) {
		// A null bitmap gives an empty string, the same value as a slot that was never filled.
		if(bm == null)
			return "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 70 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 70, baos);
        byte[] byteArray = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks into long output, so the encoded text contains
        // newlines.
        return Base64.encodeToString(byteArray, 0, byteArray.length, Base64.DEFAULT);
	}
	
	
	private void submit() {
		// The agreement check comes first, so the in-flight message appears only once the user has
		// agreed.
		if(!isAgree) {
			Common.showToast(mActivity, "请阅读并同意掌上供销社开店协议");
		}else if(isPost) {
			Common.showToast(mActivity, "正在提交开店数据，请稍后。");
		}else {
			Toast.makeText(mActivity, "已提交申请，请稍后。", Toast.LENGTH_LONG).show();
			String jshopName = etShopName.getText().toString();
			String jshopAddress = tvShopAddress.getText().toString();
			String jcellPhone = etShopMobile.getText().toString();
			String jtelePhone = etShopTel.getText().toString();
			// Choices are sent as their numeric codes turned into strings, for example meterType 2
			// gives "2".
			String jserviceRadius = "" + meterType;
			
			String jserviceWay = ""+doorType;
			String jbusinessLicense = mPortrait64A;
			Log.d(Tag, "jbusinessLicense>>" + jbusinessLicense);
			
			String jcompanyDisplay = mPortrait64B;
			String jidNo = etShopPeopleNum.getText().toString();
			String jserviceType = "" + serverTypeId;
			String jlongitude, jlatitude;
			// A map coordinate of exactly 0 means none was picked, so the default location is
			// used. For example, mapLongitude 0 with longitude 116.4 sends "116.4".
			if(Common.mapLongitude == 0d) {
				jlongitude = ""+Common.longitude;
			}else {
				jlongitude = ""+Common.mapLongitude;
			}
			
			if(Common.mapLatitude == 0d) {
				jlatitude = ""+Common.latitude;
			}else {
				jlatitude = ""+Common.mapLatitude;
			}
			
			boolean jisAdd = false;
			// jisAdd is true only for type 1, the same type that shows the radius and door
			// sections.
			if(mType == 1) {
				jisAdd = true;
			}
			// Set before the request goes out, so a second tap during the request only shows the
			// wait message.
			isPost = true;
			// mList is filled before post is called with the open-shop URL and request id
			// POST_OpenShop, the id that onHandleHttpResult checks.
			mList = ProtocolUtil.getOpenShopPair(""+mType, jshopName, jshopAddress, jcellPhone, jtelePhone,
					jserviceRadius, jserviceWay, jbusinessLicense, jcompanyDisplay, jidNo, jserviceType, jlongitude,
					jlatitude, jisAdd);
			
			post(ProtocolUtil.urlOpenShop, ProtocolUtil.POST_OpenShop);
			
		}
	}
	
	@Override
	protected void onHandleHttpResult(String content, int arg) throws JSONException {
		// Only responses tagged POST_OpenShop are handled here; others are ignored.
		if(arg == ProtocolUtil.POST_OpenShop) {
			handleResult(content);
		}		
	}
	
	@Override
	protected void onHandleFailResult(String content, int arg) throws JSONException {
		// Clearing the flag lets the user submit again after a failed request.
		isPost = false;
	}
	
	private void handleResult(String content) {
		// The response content is not examined; any delivered result counts as success and shows
		// the review-pending dialog.
		isPost = false;
		DialogUtil.showDialog(mActivity, "开店申请成功，系统管理员正在审核。");
	}
}

/*
 * Shows the account or management screen: header fields come from the UserInfo singleton or the
 * Common shop fields depending on Common.mShopType, and each row click either opens another
 * fragment through the host's replaceCurrentTab or starts the cart activity. initView rebinds
 * every view and listener each time the fragment is created or shown again. Changing the avatar
 * runs through StartCamera and onActivityResult, which chain a capture or gallery pick into a crop
 * request. setHeadIcon then saves the final image path in the "headicon" preferences, and initView
 * reads it back. Logging out clears the stored credentials and swaps in LoginFragment.
 */
package com.ixbedor.sm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.OnChangeFloorInterface;
import com.ixbedor.sm.R;
import com.ixbedor.sm.activity.ActivityShopCart;
import com.ixbedor.sm.entity.UserInfo;
import com.ixbedor.sm.util.StartCamera;
import com.umeng.analytics.MobclickAgent;

public class MainThreeFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Passed to replaceCurrentTab as the name of the fragment being replaced.
	 */
	public static final String Tag = "MainThreeFragment";

	private RelativeLayout rlBack;
	private RelativeLayout rl1;
	private RelativeLayout rl2;
	private RelativeLayout rl3;
	private RelativeLayout rl4;
	private RelativeLayout rl5;
	private RelativeLayout rl6;
	private RelativeLayout rl7;
	private RelativeLayout rl8;
	private Button btnUnRegist;
	private TextView tvName;
	private TextView tvEmailOrPhone;
	private TextView tvContent;
	private TextView mTvTitle;
	private TextView mTvNameTip;
	
	private ImageView ivHeadIcon;
	private StartCamera mStartCamera;
	private TextView tvAddress;
	private OnChangeFloorInterface mHost;

	/**
	 * Request codes that onActivityResult uses to chain the capture, crop and pick steps.
	 */
	private static final int ACTION_TAKE_PHOTO_HOST = 1001;
	private static final int ACTION_TAKE_PHOTO_HOST_CROP = 1002;
	private static final int ACTION_TAKE_PHOTO_HOST_PICK = 1003;
	private static final int ACTION_TAKE_PHOTO_RESULT = 1004;
	/**
	 * Compared against resultCode, not requestCode, in the ACTION_TAKE_PHOTO_RESULT branch.
	 */
	private static final int ACTION_RESTART_CAMERA = 1005;
	/**
	 * The same array is handed to StartCamera as both of its constructor arguments.
	 */
	private int[] firstParam = new int[] { 23, 21, 690, 630 };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mActivity = getActivity();
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.p_fragment_mainthree, null);
		// The host activity must implement OnChangeFloorInterface; otherwise this cast throws a
		// ClassCastException when the view is created.
		mHost = (OnChangeFloorInterface) mActivity;
		initView();
		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(mActivity);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(mActivity);
	}

	/** Shown again (after a login): show the user now logged in. */
	@Override
	public void onHiddenChanged(boolean hidden){
		super.onHiddenChanged(hidden);
		// Re-running initView on show re-reads user and shop data and also builds a fresh
		// StartCamera.
		if(!hidden)
			initView();
	}
	
	private void initView() {
		// The empty catch swallows any exception, so a failure partway through leaves the
		// remaining views unbound and unfilled.
		try {
			rlBack = (RelativeLayout) rootView.findViewById(R.id.rl_back);
			rl1 = (RelativeLayout) rootView.findViewById(R.id.rl_item01);
			rl2 = (RelativeLayout) rootView.findViewById(R.id.rl_item02);
			rl3 = (RelativeLayout) rootView.findViewById(R.id.rl_item03);
			rl4 = (RelativeLayout) rootView.findViewById(R.id.rl_item04);
			rl5 = (RelativeLayout) rootView.findViewById(R.id.rl_item05);
			rl6 = (RelativeLayout) rootView.findViewById(R.id.rl_item06);
			rl7 = (RelativeLayout) rootView.findViewById(R.id.rl_item07);
			rl8 = (RelativeLayout) rootView.findViewById(R.id.rl_item08);
			btnUnRegist = (Button) rootView.findViewById(R.id.btn_unRegist);
			
			rlBack.setOnClickListener(this);
			rl1.setOnClickListener(this);
			rl2.setOnClickListener(this);
			rl3.setOnClickListener(this);
			rl4.setOnClickListener(this);
			rl5.setOnClickListener(this);
			rl6.setOnClickListener(this);
			rl7.setOnClickListener(this);
			rl8.setOnClickListener(this);
			
			// Shop type "0" hides rows 4 and 5, which are the two rows that open
			// FloorStoreFragment with types 1 and 2.
			if(Common.mShopType.equals("0")){
				rl4.setVisibility(View.GONE);
				rl5.setVisibility(View.GONE);
			}
			btnUnRegist.setOnClickListener(this);

			tvName = (TextView) rootView.findViewById(R.id.tv_name);
			tvEmailOrPhone = (TextView) rootView
					.findViewById(R.id.tv_emailorphone);
			tvContent = (TextView) rootView.findViewById(R.id.tv_content);
			tvAddress = (TextView) rootView.findViewById(R.id.tv_address);
			ivHeadIcon = (ImageView) rootView.findViewById(R.id.iv_headicon);
			mStartCamera = new StartCamera(mActivity, firstParam, firstParam);
			// Tapping the avatar opens StartCamera's chooser dialog, whose results come back to
			// onActivityResult.
			ivHeadIcon.setOnClickListener(mStartCamera.mShowDialogListener);

			SharedPreferences sp = mActivity.getSharedPreferences(
					"headicon", Context.MODE_PRIVATE);
			String path = sp.getString("path", "");
			// An empty saved path or a file that no longer decodes falls back to the default
			// drawable, set as the background rather than the image.
			if (!path.equals("")) {
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				if (bitmap != null) {
					ivHeadIcon.setImageBitmap(bitmap);
				} else {
					ivHeadIcon.setBackgroundResource(R.drawable.img_person_03);
				}
			} else {
				ivHeadIcon.setBackgroundResource(R.drawable.img_person_03);
			}
			
			mTvTitle = (TextView)rootView.findViewById(R.id.tv_title);
			mTvNameTip = (TextView)rootView.findViewById(R.id.tv_nameTip);
			// Type "0" shows personal data, and a non-empty phone wins over the email. Every other
			// type shows the shop address and phone from Common.
			if(Common.mShopType.equals("0")){
				mTvTitle.setText("个人中心");
				mTvNameTip.setText("用户名:");
				if(UserInfo.getUserInfo()!= null){
				tvName.setText(UserInfo.getUserInfo().getName());
				}
				tvAddress.setText(Common.address);
								
				if (UserInfo.getUserInfo() != null
						&& UserInfo.getUserInfo().getPhone() != null
						&& !UserInfo.getUserInfo().getPhone().equals("")) {
					tvContent.setText(UserInfo.getUserInfo().getPhone());
				} else if(!UserInfo.getUserInfo().getEmail().equals("")){
					tvContent.setText(UserInfo.getUserInfo().getEmail());
				}
			}else{
				mTvTitle.setText("管理中心");
				tvAddress.setText(Common.mShopAddress);
				tvContent.setText(Common.mShopPhone);
			}
			
			// Types "1" to "3" overwrite the name label and show Common.mShopName. Any other
			// non-"0" type leaves both as the layout set them.
			if(Common.mShopType.equals("1")){
				mTvNameTip.setText("店铺名:");
				tvName.setText(Common.mShopName);
			}else if(Common.mShopType.equals("2")){
				mTvNameTip.setText("代理商名:");
				tvName.setText(Common.mShopName);
			}else if(Common.mShopType.equals("3")){
				mTvNameTip.setText("厂商名:");
				tvName.setText(Common.mShopName);
			}
		} catch (Exception e) {
		}
	}

	private void unRegist() {
		// The shop type is reset even when UserInfo is null. In that case nothing is saved and no
		// navigation happens.
		Common.mShopType = "0";
		if (UserInfo.getUserInfo() != null) {
			UserInfo.getUserInfo().setName("");
			UserInfo.getUserInfo().setPsd("");
			UserInfo.getUserInfo().setEmail("");
			UserInfo.getUserInfo().setPhone("");
			// The setters above have just emptied name and password, so empty strings are written
			// over the saved login.
			SharedPreferences sp = mActivity.getSharedPreferences(
					"preference", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("username", UserInfo.getUserInfo()
					.getName());
			editor.putString("password", UserInfo.getUserInfo()
					.getPsd());
			editor.commit();
			changeToFloorLoginFragment();
		}
	}

	public void changeToFloorLoginFragment() {
		// The new LoginFragment takes this fragment's tab through the host.
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		Fragment frag = new LoginFragment();
		host.replaceCurrentTab(frag, Tag, "LoginFragment");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(Tag, "requestCode>>" + requestCode +"resultCode>>"+resultCode);
		// Example flow: camera returns 1001 with OK, so mTakePhoto is set and crop is requested
		// with 1002. Crop OK then saves the icon. A cancelled crop after a camera shot relaunches
		// the camera with 1001.
		switch (requestCode) {

		case ACTION_TAKE_PHOTO_HOST:
			if (resultCode == Activity.RESULT_OK) {

				StartCamera.mTakePhoto = true;
				mStartCamera.dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST_CROP);

			}
			break;
		case ACTION_TAKE_PHOTO_HOST_CROP:
			if (resultCode == Activity.RESULT_OK) {
				setHeadIcon();
				break;
			}
			if(resultCode == Activity.RESULT_CANCELED){
				if(StartCamera.mTakePhoto)
					mStartCamera.dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST);
			}
			break;
		case ACTION_TAKE_PHOTO_HOST_PICK:
			if (resultCode == Activity.RESULT_OK) {

				StartCamera.mTakePhoto = false;
				StartCamera.mCurrentPhotoUri = data.getData();
				if (data.getData().toString().substring(0, 7)
						.equals("content")) {
					StartCamera.mCurrentPhotoPath = mStartCamera.getRealPathFromURI(StartCamera.mCurrentPhotoUri);

				} else {
					StartCamera.mCurrentPhotoPath = data.getData().toString();
				}

				// Crop is requested only when both the URI and the resolved path are non-null.
				if (StartCamera.mCurrentPhotoUri != null
						&& StartCamera.mCurrentPhotoPath != null)
					mStartCamera.dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST_CROP);
			}
			break;
		case ACTION_TAKE_PHOTO_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				setHeadIcon();
				break;
			}
			// A result code of 1005 relaunches capture instead of saving.
			if(resultCode == ACTION_RESTART_CAMERA){
				mStartCamera.dispatchTakePictureIntent(ACTION_TAKE_PHOTO_HOST);
			}
			break;
		default:
			break;
		}
		// Runs after the switch, so every request code also reaches the base implementation.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setHeadIcon(){
		// Reads the path that the capture or pick step left in StartCamera's static fields.
		Bitmap bitmap = BitmapFactory
				.decodeFile(StartCamera.mCurrentPhotoPath);
		// If decoding fails, the displayed image stays as it was, but the path is still saved. The
		// next initView would then show the default drawable.
		if (bitmap != null) {
			ivHeadIcon.setImageBitmap(bitmap);
		}
		SharedPreferences sp = mActivity.getSharedPreferences(
				"headicon", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("path",
				StartCamera.mCurrentPhotoPath);
		editor.commit();
	}
	
	private void changeToStore(int type){
		OnChangeFloorInterface host = (OnChangeFloorInterface) mActivity;
		Fragment frag = new FloorStoreFragment();
		Bundle args = new Bundle();
		// FloorStoreFragment reads this value from its arguments under the key "type". Rows 4 and
		// 5 pass 1 and 2.
		args.putInt("type", type);
		frag.setArguments(args);
		host.replaceCurrentTab(frag, Tag,
				"FloorStoreFragment");
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.rl_back:
			// Back is delegated to the activity, which decides which tab or screen is shown next.
			mActivity.onBackPressed();
			break;
		case R.id.rl_item01:
			Fragment frag = new FloorChangePassFragment();
			mHost.replaceCurrentTab(frag, Tag,
					"FloorChangePassFragment");
			break;
		case R.id.rl_item02:
			// The cart is a separate activity rather than a tab fragment, so it is started
			// directly instead of through mHost.
			Intent intent = new Intent(getActivity(), ActivityShopCart.class);
			getActivity().startActivity(intent);
			break;
		case R.id.rl_item03:
			frag = new FloorHelpTipFragment();
			mHost.replaceCurrentTab(frag, Tag,
					"FloorHelpTipFragment");
			break;
		case R.id.rl_item04:
			changeToStore(1);
			break;
		case R.id.rl_item05:
			changeToStore(2);
			break;
		case R.id.rl_item06:
			// Shows a fixed toast only; no update check runs.
			Common.showToast(mActivity, "已是最新版本");
			break;
		case R.id.rl_item07:
			frag = new FloorAboutUsFragment();
			mHost.replaceCurrentTab(frag, Tag,
					"FloorAboutUsFragment");
			break;
		case R.id.rl_item08:
			// Hands a fixed text to Common.shareText for sharing.
			Common.shareText(mActivity, "掌上供销社");
			break;
		case R.id.btn_unRegist:
			unRegist();
			break;
		default:
			break;
		}
	}
}

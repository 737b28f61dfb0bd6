/*
 * Displays the signed-in user's profile, held in the shared CarApplication.userProfileInfo, and
 * turns each row into an edit or navigation action. Photo and exam-status edits both run through
 * UpdateProfileTask and land in updateListener, which writes the result back into the shared
 * profile. Coach binding does the same through BindCoachTask. Every successful edit ends in
 * notifyProfileUpdate, which redraws the rows and broadcasts so other screens can reread the
 * profile. The unrated-order badge is fetched on creation and again on each rate broadcast, and
 * logout wipes the shared login state before closing the screen.
 */
package com.dalvator.car.userclient.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.adapter.SharePlatformAdapter;
import com.dalvator.car.userclient.datastruct.BindCoachRetData;
import com.dalvator.car.userclient.datastruct.UpdateProfileRetData;
import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.BindCoachTask;
import com.dalvator.car.userclient.task.UnratedCountTask;
import com.dalvator.car.userclient.task.UpdateProfileTask;
import com.dalvator.car.userclient.task.UserLogoutTask;
import com.dalvator.car.userclient.ui.AppInfo;
import com.dalvator.car.userclient.ui.BottomPopmunuUtils;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.LoginUtils;
import com.dalvator.car.userclient.utils.PushUtils;
import com.dalvator.car.userclient.utils.TitleUtils;
import com.dalvator.car.userclient.utils.ToastUtils;
import com.dalvator.car.userclient.utils.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 个人设置界面（已登录）
 */
public class ProfileSettingActivity extends BaseActivity {
	private static final String TAG = "ProfileSettingActivity";
	/**
	 * Request code for EditNickActivity; onActivityResult acts on it only when the result is
	 * RESULT_OK.
	 */
	private static final int EDIT_NICK_REQUEST = 1;
	/** 考试状态：当前科目1~4，-1 全部通过 */
	private static final String[] EXAM_TEXTS = {"科目一", "科目二", "科目三", "科目四", "已通过全部考试"};
	/**
	 * Parallel to EXAM_TEXTS: the text at index i names the status stored as the value at index i,
	 * so both arrays must keep the same length and order.
	 */
	private static final int[] EXAM_VALUES = {1, 2, 3, 4, -1};

	private ImageView imgPhoto;
	private TextView tvNick;
	private TextView tvPhone;
	private TextView tvSchool;
	private TextView tvCoach;
	private TextView tvExam;
	private TextView tvUnrated;
	private TextView tvLogout;
	private BottomPopmunuUtils popMenu;
	/**
	 * Registered in onCreate and nulled in onDestroy after unregistering, so the null check there
	 * stops a second unregister.
	 */
	private CustomReceiver receiver;
	/** 正在修改的项：头像或考试状态 */
	private int iUpdateOp;
	/**
	 * The exam value picked in the dialog is kept here because the reply is not read for it.
	 * updateListener copies it into the profile only on success.
	 */
	private int iNewExamStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_setting);

		TitleUtils titleUtils = new TitleUtils(this);
		titleUtils.hideAll();
		titleUtils.showLeftImage(true);
		titleUtils.showCenterText(true);
		titleUtils.setLeftImageSrc(R.drawable.back_icon);
		titleUtils.setCenterText("个人设置");
		titleUtils.setOnClickBack();

		imgPhoto = (ImageView) findViewById(R.id.profile_setting_photo_img);
		tvNick = (TextView) findViewById(R.id.profile_setting_nick_tv);
		tvPhone = (TextView) findViewById(R.id.profile_setting_phone_tv);
		tvSchool = (TextView) findViewById(R.id.profile_setting_school_tv);
		tvCoach = (TextView) findViewById(R.id.profile_setting_coach_tv);
		tvExam = (TextView) findViewById(R.id.profile_setting_exam_tv);
		tvUnrated = (TextView) findViewById(R.id.profile_setting_unrated_tv);
		tvLogout = (TextView) findViewById(R.id.profile_setting_logout_tv);
		// Every tappable row shares clickListener, which dispatches on the view id.
		int[] clickIds = {R.id.profile_setting_photo_layout, R.id.profile_setting_nick_layout,
				R.id.profile_setting_coach_layout, R.id.profile_setting_exam_layout,
				R.id.profile_setting_password_tv, R.id.profile_setting_collection_tv,
				R.id.profile_setting_history_layout, R.id.profile_setting_rate_coach_tv,
				R.id.profile_setting_rate_school_tv, R.id.profile_setting_opinion_tv,
				R.id.profile_setting_share_tv, R.id.profile_setting_logout_tv};
		for (int id : clickIds) {
			findViewById(id).setOnClickListener(clickListener);
		}
		// 第三方账号不能修改密码
		if (LoginUtils.isThirdLogin()) {
			findViewById(R.id.profile_setting_password_tv).setVisibility(View.GONE);
		}

		// Fills the rows from the shared profile first, so cached data shows before any task
		// finishes.
		setUserInfo();
		initReceiver();
		// unratedListener sets or hides the badge once this task reports.
		new UnratedCountTask(unratedListener).execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Reads everything from CarApplication.userProfileInfo, so callers change that object first
	 * and then call this to redraw.
	 */
	private void setUserInfo() {
		UserProfileInfo info = CarApplication.userProfileInfo;
		UiUtils.setImageSrc(info.strPhoto, R.drawable.frame_index_order_content_face_default, imgPhoto);
		tvNick.setText(info.strNick);
		tvPhone.setText(info.strPhone);
		tvSchool.setText(info.strSchoolTitle);
		tvCoach.setText(info.strCoachName);
		// Cleared first, so a status that matches no entry in EXAM_VALUES shows blank rather than
		// a stale label. For example, -1 matches index 4 and shows 已通过全部考试.
		tvExam.setText("");
		for (int i = 0; i < EXAM_VALUES.length; i++) {
			if (EXAM_VALUES[i] == info.iExamStatus) {
				tvExam.setText(EXAM_TEXTS[i]);
			}
		}
	}

	/**
	 * Single exit for every successful edit: it redraws this screen and sends BROAD_PROFILE_UPDATE
	 * so other registered screens can refresh from the same shared profile.
	 */
	private void notifyProfileUpdate() {
		setUserInfo();
		sendBroadcast(new Intent(Constants.BROAD_PROFILE_UPDATE));
	}

	/**
	 * Only String and Integer extras are attached. A null extra fails both instanceof tests, so
	 * passing null starts the target with no extra.
	 */
	private void openActivity(Class<?> target, String strExtraKey, Object extra) {
		Intent intent = new Intent(mContext, target);
		if (extra instanceof String) {
			intent.putExtra(strExtraKey, (String) extra);
		} else if (extra instanceof Integer) {
			intent.putExtra(strExtraKey, (Integer) extra);
		}
		startActivity(intent);
		CarApplication.animEnterLeftToRight(this);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The popup's buttons report to photoListener; popMenu is kept in a field so that
			// listener can dismiss it.
			case R.id.profile_setting_photo_layout:
				popMenu = new BottomPopmunuUtils(ProfileSettingActivity.this, photoListener,
						R.layout.self_profile_activity_popmenu);
				popMenu.showAtLocation(v.getRootView(), Gravity.BOTTOM, 0, 0);
				break;
			case R.id.profile_setting_nick_layout:
				// Started for a result so onActivityResult can redraw after the nickname changes.
				startActivityForResult(new Intent(mContext, EditNickActivity.class), EDIT_NICK_REQUEST);
				CarApplication.animEnterLeftToRight(ProfileSettingActivity.this);
				break;
			case R.id.profile_setting_coach_layout:
				showBindCoachDialog();
				break;
			case R.id.profile_setting_exam_layout:
				showExamDialog();
				break;
			case R.id.profile_setting_password_tv:
				openActivity(RegisterActivity.class, Constants.REGISTER_EXTRA_TYPE, Constants.REGISTER_TYPE_CHANGE);
				break;
			case R.id.profile_setting_collection_tv:
				openActivity(CollectionActivity.class, null, null);
				break;
			case R.id.profile_setting_history_layout:
				openActivity(HistoryOrderActivity.class, null, null);
				break;
			case R.id.profile_setting_rate_coach_tv:
				openActivity(CommitCommentActivity.class, Constants.COMMENT_EXTRA_TYPE, Constants.COMMENT_TYPE_COACH);
				break;
			case R.id.profile_setting_rate_school_tv:
				openActivity(CommitCommentActivity.class, Constants.COMMENT_EXTRA_TYPE, Constants.COMMENT_TYPE_SCHOOL);
				break;
			case R.id.profile_setting_opinion_tv:
				openActivity(CommitOpinionActivity.class, null, null);
				break;
			case R.id.profile_setting_share_tv:
				showShareDialog();
				break;
			case R.id.profile_setting_logout_tv:
				// Disabled so repeated taps can't start several logout tasks; logoutListener then
				// finishes the screen.
				tvLogout.setEnabled(false);
				new UserLogoutTask(logoutListener).execute();
				break;
			}
		}
	};

	/** 拍照或从相册选择 */
	private View.OnClickListener photoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any id other than the take-photo button is treated as a gallery pick.
			popMenu.dismiss();
			Intent intent;
			if (v.getId() == R.id.self_profile_activity_popmenu_tv_takephoto) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full image to the cache file instead of returning it, and
				// onActivityResult reads that same file back.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile()));
			} else {
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			}
			startActivityForResult(intent, Constants.REQUEST_EDIT_PICTURE);
		}
	};

	/**
	 * Both the camera intent and the fallback in onActivityResult call this, so they always agree
	 * on the path. The directory is created on first use.
	 */
	private File getCameraFile() {
		File fDir = new File(Environment.getExternalStorageDirectory(), Constants.CACHE_IMAGE_DIR);
		if (!fDir.exists())
			fDir.mkdirs();
		return new File(fDir, Constants.CACHE_IMAGE_TEMP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or camera has nothing to hand back, so every non-OK result is dropped
		// here.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == EDIT_NICK_REQUEST) {
			// EditNickActivity 已更新 userProfileInfo.strNick
			notifyProfileUpdate();
		} else if (requestCode == Constants.REQUEST_EDIT_PICTURE) {
			// 相册返回图片地址，拍照则写入临时文件
			Uri uri = (data != null && data.getData() != null) ? data.getData() : Uri.fromFile(getCameraFile());
			uploadPhoto(uri);
		}
	}

	/** 裁剪为 CROP_WIDTH x CROP_HEIGHT 的 JPEG，Base64 后上传，服务器保存并返回地址 */
	private void uploadPhoto(Uri uri) {
		// Decodes in two passes: first only the dimensions, then the pixels with a sample size, so
		// a large photo is not loaded at full resolution.
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The stream is opened twice because the bounds pass consumes it.
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// Integer division picks a factor that keeps both sides at least crop size, and taking
			// the min of the two ratios protects the shorter side. With a 200x200 crop, a
			// 1600x1200 photo gives min(8, 6) = 6. A picture smaller than the crop gives 0, which
			// max raises to 1.
			opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / Constants.CROP_WIDTH,
					opts.outHeight / Constants.CROP_HEIGHT));
			opts.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// An undecodable image yields null. It is turned into an IOException so the user sees
			// the read-failure toast.
			if (bmp == null)
				throw new IOException("decode failed: " + uri);
			// Scales and centre-crops to exactly CROP_WIDTH by CROP_HEIGHT, whatever the source
			// aspect ratio.
			bmp = ThumbnailUtils.extractThumbnail(bmp, Constants.CROP_WIDTH, Constants.CROP_HEIGHT);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// NO_WRAP keeps the Base64 on one line, and URLEncoder then percent-escapes the '+',
			// '/' and '=' characters that Base64 can contain.
			String strPhoto = URLEncoder.encode(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), "UTF-8");
			// Set before the task starts because updateListener reads it to know which field the
			// reply belongs to. Since there is one field, the most recently launched update
			// decides.
			iUpdateOp = Constants.UPDATE_PROFILE_PHOTO;
			new UpdateProfileTask(updateListener, strPhoto, null, null, -1, iUpdateOp).execute();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(mContext, "读取图片失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void showExamDialog() {
		// Stays -1 when the stored status matches no entry, which leaves no item checked.
		int iChecked = -1;
		for (int i = 0; i < EXAM_VALUES.length; i++) {
			if (EXAM_VALUES[i] == CarApplication.userProfileInfo.iExamStatus)
				iChecked = i;
		}
		new AlertDialog.Builder(mContext)
		.setTitle("考试状态")
		.setSingleChoiceItems(EXAM_TEXTS, iChecked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking an item commits at once; there is no confirm button.
				dialog.dismiss();
				iUpdateOp = Constants.UPDATE_PROFILE_EXAMTYPE;
				iNewExamStatus = EXAM_VALUES[which];
				new UpdateProfileTask(updateListener, null, null, null, iNewExamStatus, iUpdateOp).execute();
			}
		}).show();
	}

	private void showBindCoachDialog() {
		final EditText etCode = new EditText(mContext);
		etCode.setHint("教练备案码");
		new AlertDialog.Builder(mContext)
		.setTitle("绑定教练")
		.setView(etCode)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String strCode = etCode.getText().toString().trim();
				// An empty or whitespace-only code closes the dialog without sending any request.
				if (strCode.length() > 0)
					new BindCoachTask(bindCoachListener, strCode).execute();
			}
		})
		.setNegativeButton("取消", null).show();
	}

	private void showShareDialog() {
		PackageManager pm = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		final List<AppInfo> lApps = new ArrayList<AppInfo>();
		// Lists every activity that accepts plain-text ACTION_SEND to build the share grid.
		for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
			lApps.add(new AppInfo(info.loadLabel(pm).toString(), info.activityInfo.packageName,
					info.activityInfo.name, info.loadIcon(pm)));
		}
		if (lApps.isEmpty()) {
			Toast.makeText(mContext, "没有可分享的应用", Toast.LENGTH_SHORT).show();
			return;
		}
		GridView gvApps = new GridView(mContext);
		gvApps.setNumColumns(4);
		gvApps.setAdapter(new SharePlatformAdapter(mContext, lApps));
		// Created before the item listener is attached because that listener needs this dialog to
		// dismiss it.
		final AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("分享").setView(gvApps).show();
		gvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppInfo app = lApps.get(position);
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				// Setting an explicit package and class sends the share straight to the tapped
				// app, with no chooser.
				share.setClassName(app.strAppPackageName, app.strAppEnterName);
				share.putExtra(Intent.EXTRA_TEXT, Constants.SHARE_URL);
				startActivity(share);
				dialog.dismiss();
			}
		});
	}

	private INotifyCommon updateListener = new INotifyCommon() {
		@Override
		public void notifyChange(Object data, int retCode) {
			// Failure shows the server's message. Success with no payload shows a fixed notice and
			// leaves the profile untouched.
			if (Constants.TASK_SUCCESS != retCode) {
				ToastUtils.showRetInfo(mContext, data);
			} else if (data == null) {
				Toast.makeText(mContext, Constants.RETURN_OK_EMPTY_DATA, Toast.LENGTH_SHORT).show();
			} else {
				// Anything other than a photo update is taken as an exam-status update, which
				// stores the locally chosen value rather than reading one from the reply.
				if (iUpdateOp == Constants.UPDATE_PROFILE_PHOTO) {
					CarApplication.userProfileInfo.strPhoto = ((UpdateProfileRetData) data).strPhoto;
				} else {
					CarApplication.userProfileInfo.iExamStatus = iNewExamStatus;
				}
				Toast.makeText(mContext, "修改成功", Toast.LENGTH_SHORT).show();
				notifyProfileUpdate();
			}
		}

		@Override
		public void notifyChange(Map<String, Object> data, int retCode) {
		}
	};

	private INotifyCommon bindCoachListener = new INotifyCommon() {
		@Override
		public void notifyChange(Object data, int retCode) {
			if (Constants.TASK_SUCCESS != retCode) {
				ToastUtils.showRetInfo(mContext, data);
				return;
			}
			// Stores both the coach id and name so the stored id and the displayed name stay in
			// step.
			BindCoachRetData coach = (BindCoachRetData) data;
			CarApplication.userProfileInfo.lCoachId = coach.lId;
			CarApplication.userProfileInfo.strCoachName = coach.strName;
			Toast.makeText(mContext, "绑定成功", Toast.LENGTH_SHORT).show();
			notifyProfileUpdate();
		}

		@Override
		public void notifyChange(Map<String, Object> data, int retCode) {
		}
	};

	private INotifyCommon unratedListener = new INotifyCommon() {
		@Override
		public void notifyChange(Object data, int retCode) {
			// A failed request or a null payload counts as zero, which hides the badge.
			int iCount = (Constants.TASK_SUCCESS == retCode && data != null) ? (Integer) data : 0;
			tvUnrated.setText(String.valueOf(iCount));
			tvUnrated.setVisibility(iCount > 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void notifyChange(Map<String, Object> data, int retCode) {
		}
	};

	/** UserLogoutTask 以 notifyChange(null, code) 回调，进入 Map 重载；无论结果都退出本地登录 */
	private INotifyCommon logoutListener = new INotifyCommon() {
		@Override
		public void notifyChange(Object data, int retCode) {
		}

		@Override
		public void notifyChange(Map<String, Object> data, int retCode) {
			LoginUtils.clearLoginInfo();
			CarApplication.strUserSession = null;
			CarApplication.bLogin = false;
			// A fresh empty profile replaces the old one, so screens reading it after logout find
			// no user data instead of a null.
			CarApplication.userProfileInfo = new UserProfileInfo();
			PushUtils.stopPush(mContext);
			// BROAD_LOGOUT lets other open screens react before this one closes.
			sendBroadcast(new Intent(Constants.BROAD_LOGOUT));
			finishActivity();
		}
	};

	private void initReceiver() {
		receiver = new CustomReceiver();
		// Only BROAD_RATE_ORDER is listened for.
		mContext.registerReceiver(receiver, new IntentFilter(Constants.BROAD_RATE_ORDER));
	}

	/** 评价订单后刷新未评价数 */
	private class CustomReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			new UnratedCountTask(unratedListener).execute();
		}
	}
}

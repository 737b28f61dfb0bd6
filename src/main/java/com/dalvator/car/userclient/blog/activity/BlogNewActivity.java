/*
 * Screen for composing a new post of text, up to nine pictures, a driving duration, a driving
 * distance and an optional address, then sending it through BlogNewTask. Taps on the picture grid
 * and the camera icon open picker or browser screens for a result, and onActivityResult rewrites
 * lSelectPic, the list shared with the grid adapter, before refreshing it. Duration and distance
 * come from two bottom dialogs that are built once and then reused. AMap location callbacks fill
 * strAddress and the app-wide coordinates while bStartLoc is on. The send button builds the task
 * from these fields; the task's callback either returns the result to the caller and closes, or
 * shows the error and restores the send button.
 */
package com.dalvator.car.userclient.blog.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.activity.BaseActivity;
import com.dalvator.car.userclient.blog.adapter.BlogNewSelectImageResultAdapter;
import com.dalvator.car.userclient.blog.interfaces.INotifyBlogAdd;
import com.dalvator.car.userclient.blog.task.BlogNewTask;
import com.dalvator.car.userclient.cache.BasicCache;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.ToastUtils;
import com.dalvator.car.userclient.utils.UiUtils;
import com.rockerhieu.emojicon.EmojiconEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BlogNewActivity extends BaseActivity implements AMapLocationListener {
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell which screen
	 * answered.
	 */
	private static final int SELECT_PICTURE = 0;
	private static final int CROP_PICTURE = 1;
	private static final int EDIT_PICTURE = 2;

	private Context mContext;

	private GridView gvGallery;
	private EmojiconEditText editDesc;
	/**
	 * Picture limit handed to the grid adapter and used to work out how many more pictures the
	 * picker may return.
	 */
	private int MAX_PIC = 9;
	private TextView tvRight;
	private int iSelectType = 0;

	private LinearLayout progressLayout;
	private ImageView imgProgress;
	private Animation loadAnim;
	private String strContent;
	private String strImageUrl;
	private TextView tvAddTimes, tvAddMiles;

	/**
	 * Paths of the chosen pictures; the same list object is given to the adapter, so it must be
	 * changed in place and followed by notifyDataSetChanged rather than replaced.
	 */
	private ArrayList<String> lSelectPic;

	private BlogNewSelectImageResultAdapter adapter;
	private AlertDialog selectTimesDialog, selectMilesDialog;
	private EditText editMiles;
	/**
	 * Distance in whole metres; 0 means none was entered.
	 */
	private int iAddMiles;
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Whether the post should carry a location; on by default, toggled by the location row, and
	 * read at send time.
	 */
	private Boolean bStartLoc = true;
	private Boolean bGetLocSuccess = false;
	private TextView tvAddress;
	private String strAddress = "";

	/**
	 * Duration in minutes picked in the time dialog; 0 means none.
	 */
	private int iSelectTime;
	private String strSelectTime = "0分钟";
	/**
	 * Labels for the 24 picker positions, filled the first time the time dialog is built.
	 */
	private String[] strTimeArr = new String[24];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_new_activity);

		mContext = this;
		lSelectPic = new ArrayList<String>();

		// Optional text and picture passed in by the caller to pre-fill the post.
		strContent = getIntent().getStringExtra("content");
		strImageUrl = getIntent().getStringExtra("image");
		// Starts from the last known site so an address can be sent even before this screen gets
		// its own location fix.
		if (CarApplication.locateSite != null) {
			strAddress = CarApplication.locateSite.getAddress();
		}

		initView();
		initAnim();
	}

	private void initView() {
		initTitle();
		initContent();
		initFooter();
	}

	private void initTitle() {
		ImageView imgLeft = (ImageView) findViewById(R.id.car_title_left_img);
		imgLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvCenter = (TextView) findViewById(R.id.car_title_center_text);
		tvCenter.setText("发表动态");

		imgProgress = (ImageView) findViewById(R.id.car_title_right_img);
		imgProgress.setImageResource(R.drawable.loading);
		imgProgress.setVisibility(View.GONE);

		tvRight = (TextView) findViewById(R.id.car_title_right_text);
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setText("发送");
		tvRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shadows the field of the same name; this is the text currently typed.
				String strContent = editDesc.getText().toString();
				// Post when there is text, pictures, a duration or a distance
				if ((strContent != null && strContent.length() != 0) || (lSelectPic != null && lSelectPic.size() != 0) || iSelectTime != 0 || iAddMiles != 0)
					addNewBlog(strContent, iSelectTime, iAddMiles, bStartLoc ? strAddress : "", bStartLoc ? CarApplication.dCurrentLatitude : 0, bStartLoc ? CarApplication.dCurrentLongitude : 0);
				else
					Toast.makeText(mContext, "数据内容为空！", Toast.LENGTH_SHORT).show();
			}
		});

		progressLayout = (LinearLayout) findViewById(R.id.blog_new_progress_layout);
		// The progress layout is shown only when the user profile's iEditable flag is 1.
		if (CarApplication.userProfileInfo.iEditable == 1)
			progressLayout.setVisibility(View.VISIBLE);
		else
			progressLayout.setVisibility(View.GONE);
	}

	private void initContent() {
		editDesc = (EmojiconEditText) findViewById(R.id.blog_new_content);
		editDesc.setText(strContent);
		// A picture passed in by the caller becomes the first entry of the grid.
		if (strImageUrl != null && strImageUrl.length() > 0)
			lSelectPic.add(strImageUrl);
		gvGallery = (GridView) findViewById(R.id.blog_new_gallary);
		gvGallery.setSelector(new ColorDrawable(0));
		// The adapter gets MAX_PIC so it can decide the cell count; cells past the picture count
		// act as an add button.
		adapter = new BlogNewSelectImageResultAdapter(this, lSelectPic, MAX_PIC);
		gvGallery.setAdapter(adapter);

		gvGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// A tap on an existing picture opens the browser in replace mode with the whole
				// list, and its answer comes back as EDIT_PICTURE. Any other cell opens the picker
				// asking only for the remaining slots, e.g. with 3 pictures chosen it asks for 6.
				if (index < lSelectPic.size()) {
					Intent intent = new Intent(mContext, BlogNewBrowserImageActivity.class);
					intent.putExtra("type", Constants.CHOOSE_IMAGE_REPLACE);
					intent.putExtra("index", index);
					intent.putStringArrayListExtra("select", lSelectPic);
					startActivityForResult(intent, EDIT_PICTURE);
				} else {
					Intent intent = new Intent(mContext, BlogNewSelectImageActivity.class);
					intent.putExtra("size", MAX_PIC - lSelectPic.size());
					intent.putExtra("type", Constants.CHOOSE_IMAGE_ADD);
					startActivityForResult(intent, SELECT_PICTURE);
				}
			}
		});

		tvAddTimes = (TextView) findViewById(R.id.blog_new_add_times);
		tvAddTimes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSelectTime();
			}
		});

		tvAddMiles = (TextView) findViewById(R.id.blog_new_add_miles);
		tvAddMiles.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditMiles();
			}
		});

	}

	private void showSelectTime() {
		// The keyboard is hidden first so it does not cover the bottom dialog.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editDesc.getWindowToken(), 0);

		// The dialog is built only once; showCustomDialog already shows it, so the else branch
		// only re-shows the existing one and the picker keeps its last position.
		if (selectTimesDialog == null) {
			View dialogView = LayoutInflater.from(mContext).inflate(R.layout.select_price_dialog, null);
			selectTimesDialog = showCustomDialog(dialogView);

			TextView tvSelectTimeTitle = (TextView) dialogView.findViewById(R.id.select_price_window_title_tv);
			tvSelectTimeTitle.setText(R.string.blog_new_add_times_window_title);

			// 0-50 minutes in steps of 10, then 1.5-10 hours in steps of half an hour
			for (int i = 0; i < 24; i++) {
				// Example: index 5 gives 50 minutes, index 6 gives (1 * 0.5 + 1) = 1.5 hours, and
				// index 23 gives 18 * 0.5 + 1 = 10 hours.
				if (i < 6)
					strTimeArr[i] = (i * 10) + "分钟";
				else
					strTimeArr[i] = ((i - 5) * 0.5 + 1) + "小时";
			}

			NumberPicker mSelectTimes = (NumberPicker) dialogView.findViewById(R.id.select_duration_window_num_picker);
			UiUtils.setDividerColor(mContext, mSelectTimes, this.getResources().getDrawable(R.drawable.car_gray_divider_line));
			mSelectTimes.setMinValue(0);
			mSelectTimes.setMaxValue(23);
			mSelectTimes.setDisplayedValues(strTimeArr);
			// The listener updates strSelectTime and iSelectTime as the wheel moves; confirm only
			// copies the label into tvAddTimes.
			mSelectTimes.setOnValueChangedListener(timeChangeListener);

			TextView tvConfirm = (TextView) dialogView.findViewById(R.id.select_price_confirm);
			tvConfirm.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					tvAddTimes.setText(strSelectTime);
					selectTimesDialog.dismiss();
				}
			});

			TextView tvCancel = (TextView) dialogView.findViewById(R.id.select_price_cancel);
			tvCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectTimesDialog.dismiss();
				}
			});
		} else {
			selectTimesDialog.show();
		}
	}

	private void showEditMiles() {
		if (selectMilesDialog == null) {
			View dialogView = LayoutInflater.from(mContext).inflate(R.layout.blog_new_add_miles_dialog, null);

			selectMilesDialog = showCustomDialog(dialogView);

			TextView tvTitleCancel = (TextView) dialogView.findViewById(R.id.blog_new_add_miles_cancel);
			tvTitleCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectMilesDialog.dismiss();
				}
			});

			TextView tvTitleOk = (TextView) dialogView.findViewById(R.id.blog_new_add_miles_ok);
			tvTitleOk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The typed text is parsed as a float and truncated to whole metres, e.g.
					// "1500.7" becomes 1500 and is shown as 1.5 kilometres, while 800 stays in
					// metres.
					selectMilesDialog.dismiss();
					String strData = editMiles.getText().toString();
					if (strData != null && strData.length() != 0)
						iAddMiles = (int) Float.parseFloat(strData);
					else
						iAddMiles = 0;
					if (iAddMiles < 1000)
						tvAddMiles.setText(iAddMiles + "米");
					else
						tvAddMiles.setText(iAddMiles / 1000.0f + "千米");
				}
			});

			final TextView tvEditDesc = (TextView) dialogView.findViewById(R.id.blog_new_add_miles_desc);
			editMiles = (EditText) dialogView.findViewById(R.id.blog_new_add_miles_edit);
			editMiles.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String strData = s.toString();
					// The hint text returns for empty input or a zero value; otherwise the live
					// description switches from metres to kilometres at 1000.
					if (strData.length() == 0 || Float.parseFloat(strData) == 0)
						tvEditDesc.setText(R.string.blog_new_add_miles_hint);
					else {
						int iCurrentDistance = (int) Float.parseFloat(strData);
						if (iCurrentDistance < 1000)
							tvEditDesc.setText("您今天开了" + strData + "米");
						else
							tvEditDesc.setText("您今天开了" + (iCurrentDistance / 1000.0f) + "千米");
					}
				}
			});

		} else {
			selectMilesDialog.show();

		}

		// Set on every call, so each call replaces the earlier dismiss listener; closing the
		// dialog hides the keyboard from whichever view has focus.
		selectMilesDialog.setOnDismissListener((new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(final DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}));
		// Asks for the keyboard on the distance field after 100 ms, once the dialog has had time
		// to appear.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editMiles, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 100);
	}

	/**
	 * setView must come before show, while the window gravity, full width and transparent
	 * background are applied to the window after show has created it.
	 */
	private AlertDialog showCustomDialog(View dialogView) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.DialogSlideAnim));
		dialogBuilder.setInverseBackgroundForced(true);
		AlertDialog selectDialog = dialogBuilder.create();
		selectDialog.setView(dialogView, 0, 0, 0, 0);
		selectDialog.show();
		selectDialog.getWindow().setGravity(Gravity.BOTTOM);
		selectDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		selectDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		return selectDialog;
	}

	private OnValueChangeListener timeChangeListener = new OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Converts the picker position to minutes with the same rule as the labels, e.g.
			// position 3 gives 30 and position 6 gives 60 * (1 + 0.5) = 90.
			strSelectTime = strTimeArr[newVal];
			// Selected duration in minutes
			if (newVal < 6)
				iSelectTime = newVal * 10;
			else
				iSelectTime = (int) (60 * (1 + (newVal - 5) * 0.5));
		}
	};

	private void initAnim() {
		loadAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading);
		// A linear interpolator gives the spinning loading image a constant speed.
		loadAnim.setInterpolator(new LinearInterpolator());
	}

	private void initFooter() {
		ImageView imgCamera = (ImageView) findViewById(R.id.blog_new_camera);
		imgCamera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same picker launch as the add cell of the grid, limited to the free picture
				// slots.
				Intent intent = new Intent(mContext, BlogNewSelectImageActivity.class);
				intent.putExtra("size", MAX_PIC - lSelectPic.size());
				intent.putExtra("type", Constants.CHOOSE_IMAGE_ADD);
				startActivityForResult(intent, SELECT_PICTURE);
			}
		});

		ImageView imgLoc = (ImageView) findViewById(R.id.blog_new_loc);
		LinearLayout locLayout = (LinearLayout) findViewById(R.id.blog_new_loc_layout);
		locLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turning location on restarts updates and shows a loading label until
				// onLocationChanged fills the address; turning it off stops updates, and sending
				// then uses an empty address and 0 coordinates.
				bStartLoc = !bStartLoc;

				if (bStartLoc) {
					startGPS();
					imgLoc.setImageResource(R.drawable.order_fragment_new_order_center);
					tvAddress.setTextColor(getResources().getColor(R.color.car_blue));
					tvAddress.setText(R.string.blog_new_loc_loading);
				} else {
					stopGPS();
					imgLoc.setImageResource(R.drawable.my_new_post_address_gray);
					tvAddress.setTextColor(getResources().getColor(R.color.car_text_gray));
					tvAddress.setText("不显示位置");
				}
			}
		});
		tvAddress = (TextView) findViewById(R.id.blog_new_address);
		// Location starts as soon as the screen is built, because bStartLoc begins as true.
		startGPS();
		if (CarApplication.locateSite != null)
			tvAddress.setText(CarApplication.locateSite.getAddress());
		else
			tvAddress.setText(R.string.blog_new_loc_loading);
	}

	/**
	 * Reuses the proxy if one exists, asks for network-based location with this activity as the
	 * listener, turns GPS off and clears the success flag until a fresh fix arrives.
	 */
	private void startGPS() {
		if (mLocationManagerProxy == null) {
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		}
		mLocationManagerProxy.requestLocationData("lbs", -1, 15, this);
		mLocationManagerProxy.setGpsEnable(false);
		bGetLocSuccess = false;
	}

	private void stopGPS() {
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			// The proxy is destroyed and the field cleared, so the next startGPS has to fetch a
			// new instance.
			mLocationManagerProxy.destory();
		}
		mLocationManagerProxy = null;
	}

	/**
	 * Runs when BlogNewTask finishes; it always restores the send button and stops the spinner
	 * before acting on the result code.
	 */
	private INotifyBlogAdd newListener = new INotifyBlogAdd() {

		@Override
		public void notifyChange(String strResult, int resultCode) {
			imgProgress.setVisibility(View.GONE);
			imgProgress.clearAnimation();
			tvRight.setVisibility(View.VISIBLE);

			if (resultCode == Constants.TASK_SUCCESS) {
				Toast.makeText(mContext, "创建成功！", Toast.LENGTH_SHORT).show();
				// Only on success is the result string handed back to the calling screen.
				finishAdd(strResult);
			} else {
				ToastUtils.showRetInfo(mContext, strResult);
			}
		}
	};

	private void addNewBlog(String strContent, int iTimes, int iMiles, String strAddress, double dLat, double dLon) {
		// The task gets the live lSelectPic list, not a copy made here.
		BlogNewTask blogTask = new BlogNewTask(newListener, strContent, lSelectPic, iTimes, iMiles, strAddress, dLat, dLon);
		blogTask.execute();

		// The send button is hidden while the task runs so the post cannot be sent twice before
		// notifyChange shows it again.
		imgProgress.setVisibility(View.VISIBLE);
		imgProgress.startAnimation(loadAnim);
		tvRight.setVisibility(View.GONE);
	}

	private void finishAdd(String strResult) {
		Intent intent = new Intent();
		intent.putExtra("result", strResult);
		// The caller reads the server reply from the "result" extra.
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A set bSuccessCamera flag lets a camera result through even when the result code is not
		// RESULT_OK.
		if (resultCode == RESULT_OK || CarApplication.bSuccessCamera) {
			switch (requestCode) {
			case SELECT_PICTURE:
				if (data != null) {
					int iType = data.getIntExtra("type", 0);
					if (iType == Constants.CHOOSE_IMAGE_REPLACE)
						lSelectPic.clear();

					// The picker returns its paths joined by ";", e.g. "a.jpg;b.jpg" adds two
					// entries; in replace mode the list is cleared first.
					String strPath = data.getStringExtra("select");
					if (strPath != null && strPath.length() > 0) {
						String[] sPathArr = strPath.split(";");
						for (int i = 0; i < sPathArr.length; i++) {
							lSelectPic.add(sPathArr[i]);
						}
					}
					adapter.notifyDataSetChanged();
				} else if (CarApplication.bSuccessCamera) {
					// With no data but the camera flag set, the photo is taken from the fixed
					// temporary camera file.
					lSelectPic.add(getCameraUrl().getPath());
					adapter.notifyDataSetChanged();
				}
				// Reset here so a later, unrelated result does not count as a camera shot.
				CarApplication.bSuccessCamera = false;
				break;
			case CROP_PICTURE:
				// The crop is done, so the saved app state is no longer needed
				clearAppState();
				lSelectPic.clear();
				// A crop result always leaves exactly one picture, the fixed crop file.
				lSelectPic.add(getCropUrl().getPath());
				adapter.notifyDataSetChanged();
				break;
			case EDIT_PICTURE:
				List<String> lResult = data.getStringArrayListExtra("select");
				// The browser returns the full edited list, which replaces the current one,
				// including removals.
				lSelectPic.clear();
				if (lResult != null)
					lSelectPic.addAll(lResult);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	private void startCropActivity(String strPath) {
		Intent intent = new Intent();
		intent.putExtra("path", strPath);
		startActivityForResult(intent, CROP_PICTURE);
	}

	/**
	 * Both helpers point at fixed file names inside one cache folder on external storage; mkdir
	 * creates only that last folder level.
	 */
	private Uri getCameraUrl() {
		File fDir = new File(Environment.getExternalStorageDirectory(), Constants.CACHE_IMAGE_DIR);
		if (!fDir.exists())
			fDir.mkdir();
		File f = new File(fDir, Constants.CACHE_IMAGE_TEMP);
		return Uri.fromFile(f);
	}

	private Uri getCropUrl() {
		File fDir = new File(Environment.getExternalStorageDirectory(), Constants.CACHE_IMAGE_DIR);
		if (!fDir.exists())
			fDir.mkdir();
		File f = new File(fDir, Constants.CACHE_IMAGE_CROP);
		return Uri.fromFile(f);
	}

	/**
	 * Requests a square crop written as JPEG to the crop file instead of returned in the intent;
	 * below SDK 17 the output size is also fixed at 100 by 100. The answer arrives under the given
	 * request code.
	 */
	private void cropImage(Uri uri, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		if (Build.VERSION.SDK_INT < 17) {
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
		}
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropUrl());
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen; the method returns true for every key, so it reports all keys
		// as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dialogs still showing are closed when the activity is destroyed so their windows are not
		// left attached to it.
		if (selectTimesDialog != null && selectTimesDialog.isShowing())
			selectTimesDialog.dismiss();
		if (selectMilesDialog != null && selectMilesDialog.isShowing())
			selectMilesDialog.dismiss();
		// Location updates end with the screen, so it is no longer their listener.
		stopGPS();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the typed text is kept across recreation; onRestoreInstanceState runs after
		// onCreate and so overrides the caller's "content" text.
		String strData = editDesc.getText().toString();
		outState.putString("desc", strData);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("desc")) {
			String strData = savedInstanceState.getString("desc");
			editDesc.setText(strData);
		}
	}

	/**
	 * Stores a flag of "1" plus a JSON object of text and picture path; clearAppState undoes this
	 * with "-1" and an empty string. Any exception while building or writing is ignored.
	 */
	private void cacheAppState(String strBlogText, String strBlogImage) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("desc", strBlogText);
			jsonObject.put("image", strBlogImage);
			String strData = jsonObject.toString();
			BasicCache cacheUtils = BasicCache.getInstance(mContext);
			cacheUtils.WriteSharedPreferences(Constants.CACHE_CURRENT_STATE_APP, "1");
			cacheUtils.WriteSharedPreferences(Constants.CACHE_CURRENT_STATE_DATA, strData);
		} catch (Exception e) {

		}
	}

	private void clearAppState() {
		BasicCache cacheUtils = BasicCache.getInstance(mContext);
		cacheUtils.WriteSharedPreferences(Constants.CACHE_CURRENT_STATE_APP, "-1");
		cacheUtils.WriteSharedPreferences(Constants.CACHE_CURRENT_STATE_DATA, "");
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// An error code of 0 counts as a good fix; the app-wide coordinates are updated even when
		// location is turned off, but the address and label change only while bStartLoc is on.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			CarApplication.dCurrentLatitude = amapLocation.getLatitude();
			CarApplication.dCurrentLongitude = amapLocation.getLongitude();
			if (bStartLoc) {
				strAddress = amapLocation.getAddress();
				tvAddress.setText(strAddress);
				bGetLocSuccess = true;
			}
		} else {
			// A null location or a non-zero error code shows the error label and marks the fix as
			// failed.
			tvAddress.setText(R.string.blog_new_loc_get_error);
			bGetLocSuccess = false;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onPause() {
		super.onPause();
		// The keyboard is hidden from the content field whenever the screen pauses.
		EditText editContent = (EditText) findViewById(R.id.blog_new_content);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editContent.getWindowToken(), 0);
	}
}

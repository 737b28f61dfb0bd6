/*
 * Settings screen for signed-out users, offering a login entry and the feedback form. onCreate
 * registers a receiver for BROAD_LOGIN, and the screen closes itself when that broadcast arrives,
 * so after signing in the user does not come back to this signed-out view. onDestroy unregisters
 * the receiver.
 */
package com.dalvator.car.userclient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.LoginUtils;
import com.dalvator.car.userclient.utils.TitleUtils;

/**
 * 设置界面（未登录）：登录入口和意见反馈
 */
public class ProfileSettingLoginActivity extends BaseActivity {
	private static final String TAG = "ProfileSettingLoginActivity";
	/**
	 * Nulled after unregistering, so onDestroy never unregisters it twice.
	 */
	private CustomReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_setting_login);

		TitleUtils titleUtils = new TitleUtils(this);
		titleUtils.hideAll();
		titleUtils.showLeftImage(true);
		titleUtils.showCenterText(true);
		titleUtils.setLeftImageSrc(R.drawable.back_icon);
		titleUtils.setCenterText("设置");
		titleUtils.setOnClickBack();

		LoginUtils.clickLogin((TextView) findViewById(R.id.profile_setting_login_tv), this);
		findViewById(R.id.profile_setting_opinion_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Feedback needs no login, so it opens directly from here.
				startActivity(new Intent(mContext, CommitOpinionActivity.class));
				CarApplication.animEnterLeftToRight(ProfileSettingLoginActivity.this);
			}
		});

		receiver = new CustomReceiver();
		// Not exported (API 33 and later): broadcasts from other apps don't reach it
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(receiver, new IntentFilter(Constants.BROAD_LOGIN), Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Older releases take no export flag, so the plain registration is used.
			mContext.registerReceiver(receiver, new IntentFilter(Constants.BROAD_LOGIN));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/** 登录成功后关闭本界面 */
	private class CustomReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}
}

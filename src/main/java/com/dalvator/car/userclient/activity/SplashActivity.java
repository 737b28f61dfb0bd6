/*
 * Shows a splash screen with an animated logo and, in parallel, requests the app settings, tries
 * an automatic login and schedules the switch to MainActivity. A settings result is stored in
 * CarApplication.appSettingInfo and, on success with data, triggers an update check. Login results
 * from LoginUtils and from ThirdPartyLoginTask both end in loginListener, which stores the
 * profile, sets CarApplication.bLogin and starts push on success, or clears the stored login on
 * failure. The single Handler holds the delayed launch, and onDestroy drops it.
 */
package com.dalvator.car.userclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.MainActivity;
import com.dalvator.car.userclient.R;
import com.dalvator.car.userclient.datastruct.AppSettingInfo;
import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.GetSettingTask;
import com.dalvator.car.userclient.task.ThirdPartyLoginTask;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.LoginUtils;
import com.dalvator.car.userclient.utils.PushUtils;
import com.dalvator.car.userclient.utils.ToastUtils;
import com.dalvator.car.userclient.utils.UpdateManager;

import java.util.Map;

public class SplashActivity extends BaseActivity {
    private static final String TAG = "SplashActivity";

    private LoginUtils loginUtils;
    /**
     * Delay in milliseconds that startMainActivity passes to postDelayed.
     */
    private int WAIT_TIMEOUT = 3000;
    /**
     * Created while the activity is being constructed on the main thread, so the posted launch
     * runnable runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        startAnim();
        getAppSetting();
        CarApplication.bAppStart = true;
        initAutoLogin();
        // MainActivity opens 3000 ms (WAIT_TIMEOUT) after this call, whether or not the settings
        // request or auto-login has finished, unless the splash screen is left before.
        startMainActivity();
    }

    private void initAutoLogin() {
        loginUtils = new LoginUtils(this, loginListener);
        // Auto-login runs only when no login is recorded and LoginUtils.getFirstLoad() returns
        // false; loginUtils is created either way.
        if(!CarApplication.bLogin && !LoginUtils.getFirstLoad()) {
            loginUtils.autoLogin();
        }
    }

    private void getAppSetting() {
        GetSettingTask getSettingTask = new GetSettingTask(getSettingListener);
        getSettingTask.execute();
    }

    private INotifyCommon getSettingListener = new INotifyCommon() {

        @Override
        public void notifyChange(Object data, int resultCode) {
            // A success with null data does nothing: no toast and no update check.
            if (Constants.TASK_SUCCESS == resultCode) {
                if (null != data) {
                    // The settings must be stored before updateClient runs, because it reads its
                    // version, URL and description from this global.
                    CarApplication.appSettingInfo = (AppSettingInfo)data;
                    updateClient();
                }
            } else {
                ToastUtils.showRetInfo(mContext, data);
            }
        }

        @Override
        public void notifyChange(Map<String, Object> mData, int resultCode) {

        }
    };

    private void updateClient() {
        UpdateManager updateManager = new UpdateManager(mContext, CarApplication.appSettingInfo.strNewVersion, CarApplication.appSettingInfo.strNewUrl, CarApplication.appSettingInfo.strNewDesc, 0, 0);
        updateManager.setUpdateListener(null);

        // Any exception from the update check is swallowed, so a failed check does not stop the
        // splash screen or the delayed launch.
        try {
            updateManager.checkUpdate();
        } catch (Exception e) {
        }
    }

    private void startMainActivity() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(mContext, MainActivity.class);
                startActivity(intent);
                // Finishing removes the splash screen from the back stack, so Back in MainActivity
                // does not return here.
                finish();
            }
        }, WAIT_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void startAnim() {
        ImageView imgLogo = (ImageView)findViewById(R.id.splash_logo);
        Animation loadAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading);

        // Forces a constant speed, whatever interpolator the loaded animation resource declares.
        loadAnim.setInterpolator(new LinearInterpolator());

        imgLogo.startAnimation(loadAnim);
    }

    private LoginUtils.OnLoginListener loginListener = new LoginUtils.OnLoginListener() {

        @Override
        public void onLoadSuccess(UserProfileInfo data) {
            Log.i(TAG, "auto login ok!");
            CarApplication.userProfileInfo = data;
            CarApplication.bLogin = true;
            // start client push service
            PushUtils.startPush(getApplicationContext());
        }

        @Override
        public void onLoadError(int resultCode, Object data) {
            Log.i(TAG, "auto login fail!");
            // Reached both from LoginUtils and from a failed third-party login forwarded by
            // loginTaskListener.
            LoginUtils.clearLoginInfo();
        }

        @Override
        public void onLoadCancel() {

        }

        @Override
        public void startLogin3rd(String openid, String strPlatform, String userNick, String photo) {
            Log.i(TAG, "startLogin3rd, platform = " + strPlatform + ", nickname=" + userNick +", photo=" + photo);
            // The task takes the nickname before the openid, which is the reverse of the
            // callback's parameter order; its result arrives in loginTaskListener.
            ThirdPartyLoginTask thirdPartyLoginTask = new ThirdPartyLoginTask(loginTaskListener, userNick, openid, photo);
            thirdPartyLoginTask.execute();
        }

        @Override
        public void onLoadNoNetwork() {

        }
    };

    private INotifyCommon loginTaskListener = new INotifyCommon() {

        @Override
        public void notifyChange(Map<String, Object> map, int loginState) {

        }

        @Override
        public void notifyChange(Object data, int resultCode) {
            Log.i(TAG, "resultCode:" + resultCode);
            // On failure, data is cast to String for the toast and the error is forwarded, so the
            // stored login is cleared as for any other failed login.
            if (resultCode != Constants.TASK_SUCCESS) {
                Toast.makeText(mContext, (String) data, Toast.LENGTH_SHORT).show();
                if (loginListener != null) {
                    loginListener.onLoadError(resultCode, data);
                }
            } else {
                if (loginListener != null) {
                    // On success, data is cast to UserProfileInfo and passed to onLoadSuccess, so
                    // both login paths share the same profile storage and push start.
                    UserProfileInfo userInfo = (UserProfileInfo) data;
                    loginListener.onLoadSuccess(userInfo);
                }
            }
        }

    };
}

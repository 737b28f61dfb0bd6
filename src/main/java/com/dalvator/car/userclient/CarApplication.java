/*
 * Sets up process-wide state once at startup and exposes it through static fields that screens
 * read and write. That state covers cached city defaults, the database, the collected school and
 * coach id maps, version and user-agent strings, the image loader and the latest location fix.
 * Login state (userProfileInfo, bLogin) is filled by the auto-login callbacks. Those callbacks may
 * be started from any thread, because autoLogin and loadLogin hop to the main looper first.
 * onCreate must finish before any static here is used, since mContext, basicCache and dbManager
 * stay null until then.
 */
package com.dalvator.car.userclient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.dalvator.car.userclient.activity.LoginActivity;
import com.dalvator.car.userclient.cache.BasicCache;
import com.dalvator.car.userclient.cache.DBManager;
import com.dalvator.car.userclient.datastruct.AppSettingInfo;
import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.GetTagsTask;
import com.dalvator.car.userclient.task.ThirdPartyLoginTask;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.LoginUtils;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.PushUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 全局状态：登录用户、缓存、数据库、定位结果及页面切换动画
 */
public class CarApplication extends Application {
    private static final String TAG = "CarApplication";

    public static Context mContext;
    public static BasicCache basicCache;
    public static DBManager dbManager;
    /**
     * Key is the id as a string and the value is always true, so presence in the map means
     * collected; onCreate replaces the whole map with what the database holds.
     */
    public static Map<String, Boolean> schoolCollectMap = new HashMap<String, Boolean>();
    public static Map<String, Boolean> coachCollectMap = new HashMap<String, Boolean>();
    public static UserProfileInfo userProfileInfo;
    public static AppSettingInfo appSettingInfo;
    public static boolean bLogin = false;
    public static boolean bAppStart = false;
    public static boolean bSuccessCamera = false;
    /**
     * Tab position of the home screen; MainActivity sets it before committing a tab so the
     * fragment being created can read it.
     */
    public static int iCurrentIndex = Constants.POSITION_SCHOOL;
    /**
     * Both stay 0.0 until the first successful location fix arrives.
     */
    public static double dCurrentLatitude;
    public static double dCurrentLongitude;
    public static AMapLocation locateSite;
    public static String[] strUserSession;
    public static String strVersion = "";
    public static String strUserAgent = "";
    /**
     * Replaced in onCreate by the device locale's language code, so "zh" holds only before
     * startup.
     */
    public static String APP_LANG = "zh";
    public static final String WX_APPID = "wx_car360_student";
    public static final String WX_APPKEY = "wx_car360_student_key";
    public static int SCREEN_WIDTH;
    public static List<String> lCoachTags = new ArrayList<String>();
    public static List<String> lSchoolTags = new ArrayList<String>();
    public static List<String> lOrderTags = new ArrayList<String>();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        basicCache = BasicCache.getInstance(mContext);
        // 首次启动时使用默认城市
        if (!MathUtils.isStringLegal(basicCache.ReadSharedPreferences(Constants.CACHE_CITY_NAME))) {
            basicCache.WriteSharedPreferences(Constants.CACHE_CITY_NAME, Constants.DEFAULT_CITY_NAME);
            basicCache.WriteSharedPreferences(Constants.CACHE_AD_CODE, Constants.DEFAULT_AD_CODE);
        }
        // Must be created before the two loadCollectMap calls below, which query through it.
        dbManager = new DBManager();
        schoolCollectMap = loadCollectMap(Constants.SCHOOL_COLLECTION_TABLE);
        coachCollectMap = loadCollectMap(Constants.COACH_COLLECTION_TABLE);
        try {
            // If the package lookup fails, strVersion stays empty and the user agent ends in
            // "userclient/".
            strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Built after strVersion is known, in the form "Android <release>; <model>;
        // userclient/<version>".
        strUserAgent = "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "; userclient/" + strVersion;
        APP_LANG = Locale.getDefault().getLanguage();
        SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
                .diskCacheSize(Constants.MAX_DISK_CACHE_SIZE)
                .build();
        // Initialised here so it is ready before any screen loads images through ImageLoader.
        ImageLoader.getInstance().init(config);

        LocationManagerProxy.getInstance(mContext).requestLocationData("lbs", -1, 15, locationListener);
        new GetTagsTask().execute();
    }

    /**
     * Reads only the id column of the given table and maps each id string to true; an empty table
     * yields an empty map. The cursor is closed before returning.
     */
    private Map<String, Boolean> loadCollectMap(String strTable) {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        Cursor cursor = dbManager.query(strTable, new String[]{Constants.KEY_ID}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            map.put(cursor.getString(0), true);
        }
        cursor.close();
        return map;
    }

    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // Only fixes with error code 0 are kept; a failed fix leaves the previous location and
            // coordinates unchanged.
            if (location != null && location.getAMapException().getErrorCode() == 0) {
                locateSite = location;
                dCurrentLatitude = location.getLatitude();
                dCurrentLongitude = location.getLongitude();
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
    };

    /**
     * 会话失效，使用保存的账号重新登录；可在后台线程调用
     */
    public static void autoLogin() {
        // Posting to the main looper lets callers on background threads trigger login, and
        // LoginUtils is then built and run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new LoginUtils(mContext, autoLoginListener).autoLogin();
            }
        });
    }

    /**
     * 需要用户重新登录，打开登录页面；可在后台线程调用
     */
    public static void loadLogin() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mContext, LoginActivity.class);
                // Needed because the activity is started from the application context rather than
                // from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Shared by both login paths: a saved account through LoginUtils, or a third-party account
     * whose ThirdPartyLoginTask result comes back through thirdLoginListener into the same success
     * and error handlers.
     */
    private static LoginUtils.OnLoginListener autoLoginListener = new LoginUtils.OnLoginListener() {
        @Override
        public void onLoadSuccess(UserProfileInfo data) {
            Log.i(TAG, "auto login ok!");
            userProfileInfo = data;
            bLogin = true;
            PushUtils.startPush(mContext);
        }

        @Override
        public void onLoadError(int resultCode, Object data) {
            Log.i(TAG, "auto login fail!");
            // Clears the saved credentials so later starts do not retry them; bLogin and
            // userProfileInfo are left untouched here.
            LoginUtils.clearLoginInfo();
        }

        @Override
        public void onLoadNoNetwork() {
        }

        @Override
        public void onLoadCancel() {
        }

        @Override
        public void startLogin3rd(String openid, String strPlatform, String userNick, String photo) {
            new ThirdPartyLoginTask(thirdLoginListener, userNick, openid, photo).execute();
        }
    };

    private static INotifyCommon thirdLoginListener = new INotifyCommon() {
        @Override
        public void notifyChange(Object data, int resultCode) {
            // Any result other than TASK_SUCCESS is treated as a failed login.
            if (resultCode == Constants.TASK_SUCCESS) {
                autoLoginListener.onLoadSuccess((UserProfileInfo) data);
            } else {
                autoLoginListener.onLoadError(resultCode, data);
            }
        }

        @Override
        public void notifyChange(Map<String, Object> data, int resultCode) {
        }
    };

    public static int dip2px(int dp) {
        // Rounds to the nearest pixel: at density 1.5, 15 dp gives 22.5 + 0.5 = 23.0, which the
        // cast turns into 23.
        return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * These must run right after startActivity or finish to take effect; 0 means no animation for
     * that side of the transition.
     */
    public static void animEnterBottomToTop(Activity activity) {
        activity.overridePendingTransition(R.anim.in_from_bottom, 0);
    }

    public static void animExitTopToBottom(Activity activity) {
        activity.overridePendingTransition(0, R.anim.out_to_bottom);
    }

    public static void animEnterLeftToRight(Activity activity) {
        activity.overridePendingTransition(R.anim.in_from_left, 0);
    }

    public static void animExitRightToLeft(Activity activity) {
        activity.overridePendingTransition(0, R.anim.out_to_left);
    }

    public static void animExitNull(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }
}

/*
 * Handles the client's login flows and the cached credentials behind them. Login state lives in
 * BasicCache preferences under CACHE_LOGIN_TYPE and related keys. setLoginInfo writes these keys,
 * autoLogin reads them and routes to manualLogin or to the listener's startLogin3rd, and
 * clearLoginInfo wipes the stored secrets. Manual login runs UserLoginTask and reports back
 * through loginTaskListener. WeChat and Weibo login go through ShareSDK: authorization completes
 * in authListener, is passed through mHandler to fetch the user profile, and ends in
 * startLogin3rd. The caller learns every outcome only through OnLoginListener.
 */
package com.dalvator.car.userclient.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.activity.LoginActivity;
import com.dalvator.car.userclient.cache.BasicCache;
import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.task.UserLoginTask;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class LoginUtils {

	/** 登录回调 */
	public interface OnLoginListener {
		void onLoadSuccess(UserProfileInfo userProfileInfo);
		void onLoadError(int resultCode, Object object);
		void onLoadNoNetwork();
		void onLoadCancel();
		void startLogin3rd(String openId, String platform, String nickName, String photoUrl);
	}
	
	private final static String TAG = "LoginUtils";
	/**
	 * Static so that the static cache helpers can use it; it is assigned only in the constructor,
	 * so it stays null until a LoginUtils has been created.
	 */
	private static Context mContext;
	private OnLoginListener loginListener;
	private IWXAPI mWeixinAPI;
	
	private Handler mHandler;
	
	/**
	 * The static context is always taken from CarApplication.mContext. The handler is built here,
	 * so construct this on a thread with a Looper, normally the main thread.
	 */
	public LoginUtils(Context context, OnLoginListener listener) {
		mContext = CarApplication.mContext;
		loginListener = listener;
		initHandler();
	}
	
	private void initHandler() {
		// A Handler created without a Looper argument binds to the Looper of the thread that
		// builds it.
		mHandler = new Handler() { 
			@Override
			public void handleMessage(Message msg) { 
				// authListener sends what 0 after authorization. showUser(null) then fetches the
				// signed-in account's profile, which comes back to authListener.onComplete with
				// action 8.
				switch (msg.what) {
					case 0:
						Platform pf = (Platform)msg.obj;
						pf.showUser(null);
						break;
					default:
						
						break;
				}
			} 
		};
	}
	
	// 判断是否第三方登录
	public static boolean isThirdLogin() {
		BasicCache cache = BasicCache.getInstance(mContext);
		boolean bIsThirdLogin = false;
		String strLoginType = cache.ReadSharedPreferences("CACHE_LOGIN_TYPE");
		// A missing or empty type and MANUAL_LOGIN both count as not third-party. Only the Weibo
		// and WeChat values give true, and any other stored value throws.
		if (strLoginType == null || strLoginType.length() == 0) {
			bIsThirdLogin = false;
		} else if (strLoginType.equals("MANUAL_LOGIN")) {
			bIsThirdLogin = false;
		} else if (strLoginType.equals("THIRD_LOGIN_WEIBO") || strLoginType.equals("THIRD_LOGIN_WEIXIN")) {
			bIsThirdLogin = true;
		} else {
			throw new IllegalArgumentException("illegal_argment_exception");
		}
		
		return bIsThirdLogin;
	}
	
	// 判断是否weibo登录
	public static boolean isWeiboLogin() {
		BasicCache cache = BasicCache.getInstance(mContext);
		String strLoginType = cache.ReadSharedPreferences("CACHE_LOGIN_TYPE");
		
		return strLoginType != null && strLoginType.equals("THIRD_LOGIN_WEIBO");
	}
	
	// true, sharedPreference为空
	public static boolean getFirstLoad() {
		boolean bFirst = false;
		
		BasicCache cache = BasicCache.getInstance(mContext);
		
		String strUserName = cache.ReadSharedPreferences("CACHE_USER_NAME");
		String strPassWord = cache.ReadSharedPreferences("CACHE_USER_PASS");
		String strOpenId = cache.ReadSharedPreferences("CACHE_OPEN_ID");
		String strNickName = cache.ReadSharedPreferences("CACHE_NICK_NAME");
		String strPhotoUrl = cache.ReadSharedPreferences("CACHE_PHOTO_URL");
		
		Log.i(TAG, "sharedPreference, strUserName:" + strUserName
				+ ", strOpenId:" + strOpenId + ", strNickName:" + strNickName + ", strPhotoUrl:" + strPhotoUrl);

		// True when no password is stored and the third-party profile is incomplete. For example,
		// an empty password with openId and nick name set but no photo URL still counts as a first
		// load. The user name is read only for logging.
		if ((strPassWord == null || strPassWord.length() == 0)
				&& (strOpenId == null || strOpenId.length() == 0 || strNickName == null || strNickName.length() == 0
						|| strPhotoUrl == null || strPhotoUrl.length() == 0)) {
			bFirst = true;
		}
		
		return bFirst;
	}
	
	// 获取用户名
	public static String getUserName() {
		BasicCache cache = BasicCache.getInstance(mContext);
		String strUserName = cache.ReadSharedPreferences("CACHE_USER_NAME");
		
		return strUserName;
	}

	// 设置登录信息
	public static void setLoginInfo(String userName, String passWord) {
		BasicCache cache = BasicCache.getInstance(mContext);
		
		// Only the login type and manual credentials are written. Third-party keys left from an
		// earlier login remain, and the type decides which set autoLogin uses.
		cache.WriteSharedPreferences("CACHE_LOGIN_TYPE", "MANUAL_LOGIN");
		cache.WriteSharedPreferences("CACHE_USER_NAME", userName);
		cache.WriteSharedPreferences("CACHE_USER_PASS", passWord);
	}
	
	// 设置登录信息
	public static void setLoginInfo(String loginType, String openId, String nickName, String photoUrl) {
		BasicCache cache = BasicCache.getInstance(mContext);
		
		// loginType should be THIRD_LOGIN_WEIBO or THIRD_LOGIN_WEIXIN, the values that
		// isThirdLogin and autoLogin recognise; any other value makes isThirdLogin throw.
		cache.WriteSharedPreferences("CACHE_LOGIN_TYPE", loginType);
		cache.WriteSharedPreferences("CACHE_OPEN_ID", openId);
		cache.WriteSharedPreferences("CACHE_NICK_NAME", nickName);
		cache.WriteSharedPreferences("CACHE_PHOTO_URL", photoUrl);
	}
	
	// 清空登录信息
	public static void clearLoginInfo() {
		BasicCache cache = BasicCache.getInstance(mContext);
		
		// The login type and user name are kept. So after this call, a MANUAL_LOGIN type sends
		// autoLogin into manualLogin with no password, which ends in onLoadCancel.
		cache.WriteSharedPreferences("CACHE_USER_PASS", null);
		cache.WriteSharedPreferences("CACHE_OPEN_ID", null);
		cache.WriteSharedPreferences("CACHE_NICK_NAME", null);
		cache.WriteSharedPreferences("CACHE_PHOTO_URL", null);
	}
	
	// 检查网络是否正常
	private boolean isNetworkAvailable() {
		ConnectivityManager conn = (ConnectivityManager) CarApplication.mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn == null) {
			return false;
		}
		NetworkInfo[] info = conn.getAllNetworkInfo();
		if (info == null || info.length <= 0) {
			return false;
		}
		// Returns true as soon as any network reports CONNECTED, whatever its type.
		for (int i = 0; i < info.length; i++) {
			if (info[i].getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	// 自动登录
	public void autoLogin() {
		BasicCache cache = BasicCache.getInstance(mContext);

		// 检查登录类型
		String strLoginType = cache.ReadSharedPreferences("CACHE_LOGIN_TYPE");
		String strUserName = cache.ReadSharedPreferences("CACHE_USER_NAME");
		String strPassWord = cache.ReadSharedPreferences("CACHE_USER_PASS");
		String strOpenId = cache.ReadSharedPreferences("CACHE_OPEN_ID");
		String strNickName = cache.ReadSharedPreferences("CACHE_NICK_NAME");
		String strPhotoUrl = cache.ReadSharedPreferences("CACHE_PHOTO_URL");

		// With no usable login type, the stored secrets are wiped and the listener is not called.
		// A non-empty type other than the three known values does nothing at all.
		if (!MathUtils.isStringLegal(strLoginType)) {
			Log.i(TAG, "自动登录失败");
			Toast.makeText(CarApplication.mContext, "自动登录失败", Toast.LENGTH_SHORT).show();
			clearLoginInfo();
		} else if (strLoginType.equals("MANUAL_LOGIN")) {
			manualLogin(strUserName, strPassWord);
		} else if (strLoginType.equals("THIRD_LOGIN_WEIXIN")) {
			// Third-party auto login skips ShareSDK and hands the cached openId, nick name and
			// photo URL straight to the listener.
			loginListener.startLogin3rd(strOpenId, Wechat.NAME, strNickName, strPhotoUrl);
		} else if (strLoginType.equals("THIRD_LOGIN_WEIBO")) {
			loginListener.startLogin3rd(strOpenId, SinaWeibo.NAME, strNickName, strPhotoUrl);
		} 
	}

    private INotifyCommon loginTaskListener = new INotifyCommon() {
		@Override
		public void notifyChange(Map<String, Object> mapParams, int iErrorCode) {
			// Map results are ignored; only the Object form below reports to the listener.
			return;
		}

		@Override
		public void notifyChange(Object object, int iErrorCode) {
			// Error code 1 means success, and object is then a UserProfileInfo. Any other code
			// carries a String message, which is toasted and then passed on.
			if (iErrorCode != 1) {
				Toast.makeText(CarApplication.mContext, (String)object, Toast.LENGTH_SHORT).show();
				if (loginListener != null) {
					loginListener.onLoadError(iErrorCode, object);
				}
				return;
			}
			
			if (loginListener != null) {
				loginListener.onLoadSuccess((UserProfileInfo)object);
			}
		}
	};

	public void manualLogin(String strUserName, String strUserPass) {
		// Empty credentials end the attempt: the cache is cleared and onLoadCancel fires, but both
		// happen only when a listener is set.
		if (strUserName == null || strUserName.length() <= 0 || strUserPass == null || strUserPass.length() <= 0) {
			if (loginListener != null) {
				clearLoginInfo();
				loginListener.onLoadCancel();
			}

			return;
		}

		// Checked before the task starts, so the offline case gets its own callback instead of a
		// task error.
		if (!isNetworkAvailable()) {
			if (loginListener != null) {
				loginListener.onLoadNoNetwork();
			}

			return;
		}

		// 手动登录
		UserLoginTask userLoginTask = new UserLoginTask(loginTaskListener, strUserName,
				strUserPass);
		// Runs asynchronously; the result arrives in loginTaskListener.notifyChange.
		userLoginTask.execute(new Void[0]);
		
		return;
	}
	
	// 微信登录按钮事件
	public void weixinLogin() {
		// When WeChat is not installed, nothing happens beyond the toast shown by checkWeiXin.
		if (checkWeiXin()) {
			Platform wechat = ShareSDK.getPlatform(mContext, Wechat.NAME);
			wechat.setPlatformActionListener(authListener);
				
			// 判断指定平台是否已经完成授权
			if (!wechat.isValid()) {
				// Without a valid token, authorize starts the flow that continues in authListener.
				// With one, the profile that ShareSDK stored locally is used directly.
				wechat.authorize();
			} else {
				String strOpenId = wechat.getDb().getUserId();
				String strNickName = wechat.getDb().getUserName();
				String strPhotoUrl = wechat.getDb().getUserIcon();
					
				loginListener.startLogin3rd(strOpenId, wechat.getName(), strNickName, strPhotoUrl);
				return;
			} 
		}
	}
	
	// 微博登录按钮事件
	public void weiboLogin() {
		// Unlike weixinLogin, there is no installation check before authorization starts.
		Platform weibo = ShareSDK.getPlatform(mContext, SinaWeibo.NAME);
		weibo.setPlatformActionListener(authListener);
					
		if (!weibo.isValid()) {
			weibo.authorize();
			Log.i(TAG, "weibo 授权");
		} else {
			String strOpenId = weibo.getDb().getUserId();
			String strNickName = weibo.getDb().getUserName();
			String strPhotoUrl = weibo.getDb().getUserIcon();
	
			loginListener.startLogin3rd(strOpenId, weibo.getName(), strNickName, strPhotoUrl);
			return;
		}
	}
	
	/**
	 * Errors and cancellations are only logged, so OnLoginListener hears nothing in those cases
	 * and the caller must not wait for a callback.
	 */
	private PlatformActionListener authListener = new PlatformActionListener() {
		@Override 
		public void onError(Platform platform, int action, Throwable throwable) { 
			Log.i(TAG, "Auth error!");
		} 
		@Override 
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			
			// 1: 授权完成, 再获取用户信息
			if (action == 1) {
				// Action 1 hands the platform to mHandler, so showUser runs on the handler's
				// thread.
				Message msg = mHandler.obtainMessage();
				msg.what = 0;
				msg.obj = platform;
				mHandler.sendMessage(msg);
			// 8: 已获取用户信息
			} else if (action == 8) {
				// The keys id, name and profile_image_url must each be present in res, because
				// toString is called directly on the lookup result.
				String strOpenId = res.get("id").toString();
				String strNickName = res.get("name").toString();
				String strPhotoUrl = res.get("profile_image_url").toString();
				
				Log.i(TAG, "Auth ok!");
				
				loginListener.startLogin3rd(strOpenId, platform.getName(), strNickName, strPhotoUrl);
			}
		} 
		@Override 
		public void onCancel(Platform platform, int action) { 
			System.out.println("Auth cancel!!!");
		} 
	};
	
	// 微信检查, 判断微信是否安装
	private Boolean checkWeiXin() {
		// The API object is created once and reused, while registerApp is repeated on every check.
		if (mWeixinAPI == null) {
			mWeixinAPI = WXAPIFactory.createWXAPI(CarApplication.mContext, 
					CarApplication.WX_APPID, false);
		}
		mWeixinAPI.registerApp(CarApplication.WX_APPID);
		if (mWeixinAPI.isWXAppInstalled() == false) {
			Toast.makeText(mContext, "未安装应用", Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	/**
	 * Opens LoginActivity for a result under Constants.LOGIN_REQUEST, so the calling activity's
	 * onActivityResult receives the outcome, and plays the bottom-to-top entry animation.
	 */
	public static void clickLogin(TextView tvLogin, final Activity activity) {
		tvLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, LoginActivity.class); 
				activity.startActivityForResult(intent, Constants.LOGIN_REQUEST);
				CarApplication.animEnterBottomToTop(activity);
			}
        });
	}
}

/*
 * Fetches a WeChat user's profile and hands the id, nickname and photo URL to a caller's callback.
 * Each request saves its authorization code in shared preferences under "CACHE_WECHAT_TOKEN", so
 * the no-code overload can rerun with the last saved code. It starts a GetWeChatUserInfoTask whose
 * listener is the inner getUserInfoListener. That listener unpacks the result map and calls
 * whichever WechatUserCallback was stored last.
 */
package com.dalvator.car.userclient.third.sharesdk;

import android.content.Context;
import android.util.Log;

import com.dalvator.car.userclient.cache.BasicCache;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;

import java.util.Map;

public class WeChatUtils {
    private static final String TAG = "WeChatUtils";

    /** the basic cache */
    private BasicCache basicCache = null;

    // wechat user callback
    private WechatUserCallback wechatCallback = null;

    /**
     * The int returned by getUserInfo is not read by the code here.
     */
    public interface WechatUserCallback {
        public int getUserInfo(String strId, String strName, String strPhoto);
    }

    /**
     * constructor
     *
     * @param context
     */
    public WeChatUtils(Context context) {
        this.basicCache = BasicCache.getInstance(context);
    }

    /**
     * get user info
     */
    public void getUserInfo(WechatUserCallback wechatCallback) {
        // Reuses the code written by the last two-argument call.
        String strCode = basicCache.ReadSharedPreferences("CACHE_WECHAT_TOKEN");
        getUserInfo(strCode, wechatCallback);
    }

    /**
     * get user info
     */
    public void getUserInfo(String strCode, WechatUserCallback wechatCallback) {
        // Saved before the task starts, so a later no-code call can repeat this request.
        basicCache.WriteSharedPreferences("CACHE_WECHAT_TOKEN", strCode);
        GetWeChatUserInfoTask getUserTask = new GetWeChatUserInfoTask(getUserInfoListener, strCode);
        getUserTask.execute();

        // Setting the callback after execute() still works when called on the main thread:
        // onPostExecute is posted to the main thread and cannot run before this method returns. A
        // second call before the first task finishes replaces the callback, so both results go to
        // the newer one.
        this.wechatCallback = wechatCallback;
    }

    /**
     * get user info listener
     */
    private INotifyCommon getUserInfoListener = new INotifyCommon() {
        @Override
        public void notifyChange(Map<String, Object> mData, int resultCode) {
            Log.i(TAG, "getUserInfoListener, resultCode=" + resultCode);
            // On failure or a null map nothing is called, so the callback never learns that a
            // request failed.
            if (resultCode == Constants.TASK_SUCCESS && null != mData) {
                // These keys match the ones put by GetWeChatUserInfoTask.parseUserInfoRetData.
                String strUserId = mData.get("openid").toString();
                String strUserName = mData.get("nickname").toString();
                String strPhoto = mData.get("userphoto").toString();

                Log.i(TAG, "getUserInfoListener.notifyChange, id=" + strUserId + ", nickname=" + strUserName + ", photo=" + strPhoto);
                if (null != wechatCallback) {
                    wechatCallback.getUserInfo(strUserId, strUserName, strPhoto);
                }
            }
        }

        @Override
        public void notifyChange(Object data, int resultCode) {
        }
    };
}

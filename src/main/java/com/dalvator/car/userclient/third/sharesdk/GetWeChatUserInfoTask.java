/*
 * Exchanges a WeChat authorization code for an access token and openid, then uses them to fetch
 * the user's nickname, openid and head image URL, all off the main thread. doInBackground builds
 * each query string, sends it with HttpsUtils.sendHttpsGet and parses the JSON reply into a map.
 * iRetCode is state shared between the background and main threads. It starts at -1, becomes 1
 * once the token step succeeds and 2 on a JSONException. onPostExecute passes the final map and
 * iRetCode to the weakly held listener.
 */
package com.dalvator.car.userclient.third.sharesdk;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpsUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result is the parsed user-info map, or null when either JSON reply fails to parse.
 */
public class GetWeChatUserInfoTask extends AsyncTask<Void, Void, Map<String, Object>> {
    private static final String TAG = "GetWeChatUserInfoTask";

    // the listener notified with the user info
    private WeakReference<INotifyCommon> listener = null;

    // wechat authorization code
    private String strCode = null;

    // the ret code
    private int iRetCode = -1;

    /**
     * constructor
     *
     * @param listener
     *            the getting user info listener
     */
    public GetWeChatUserInfoTask(INotifyCommon listener, String strCode) {
        Log.i(TAG, "constructor");
        // The task holds the listener only weakly, so it does not keep the listener alive while
        // the requests run. onPostExecute checks get() for null before calling it.
        this.listener = new WeakReference<INotifyCommon>(listener);
        this.strCode = strCode;
    }

    /**
     * parse token info
     *
     * @param strJsonData
     *            token info return
     * @return token info
     * @throws JSONException
     */
    private Map<String, Object> parseTokenInfoRetData(String strJsonData) throws JSONException {
        Map<String, Object> mTokenInfo = new HashMap<String, Object>();

        // create the json object
        JSONObject jsonObjectRet = new JSONObject(strJsonData);
        String strToken;
        String strOpenId;

        // getString throws JSONException when a key is missing, and doInBackground's catch turns
        // that into result code 2 with a null map.
        strToken = jsonObjectRet.getString("access_token");
        strOpenId = jsonObjectRet.getString("openid");

        mTokenInfo.put("access_token", strToken);
        mTokenInfo.put("openid", strOpenId);

        return mTokenInfo;
    }

    /**
     * parse the user info data
     *
     * @param strJsonData
     *            the user info json string
     * @return the parsed user info data
     * @throws JSONException
     */
    private Map<String, Object> parseUserInfoRetData(String strJsonData) throws JSONException {
        // The code is set to 1 before parsing. If a getString below throws, doInBackground
        // overwrites it with 2, so 1 survives only when all three fields parse.
        iRetCode = 1;
        Map<String, Object> mUserInfo = new HashMap<String, Object>();

        // create the json object
        JSONObject jsonObjectRet = new JSONObject(strJsonData);
        String strNickName;
        String strUserId;
        String strUserPhoto;

        strNickName = jsonObjectRet.getString("nickname");
        strUserId = jsonObjectRet.getString("openid");
        strUserPhoto = jsonObjectRet.getString("headimgurl");

        mUserInfo.put("nickname", strNickName);
        mUserInfo.put("openid", strUserId);
        // The photo is stored under "userphoto", not the JSON name "headimgurl". WeChatUtils reads
        // it by this key.
        mUserInfo.put("userphoto", strUserPhoto);

        return mUserInfo;
    }
    @Override
    protected Map<String, Object> doInBackground(Void... params) {
        Map<String, Object> mItem = null;
        try {
            String strUrl = Constants.WECHAT_ACCESS_TOKEN_URL;

            String strAppId = "appid=" + CarApplication.WX_APPID;
            String strSecret = "&secret=" + CarApplication.WX_APPKEY;
            String strCodeParam = "&code=" + strCode;
            // For a code "abc", the parameter ends with "&code=abc&grant_type=authorization_code".
            // Values are concatenated as they are.
            String strParameter = strAppId + strSecret + strCodeParam + "&grant_type=authorization_code";

            String strResponse = HttpsUtils.sendHttpsGet(strUrl, strParameter);
            // the token response holds the access token, so it is not logged
            Log.i(TAG, "token response received");
            // mItem first holds the token map, then is replaced by the user-info map at the second
            // parse.
            mItem = parseTokenInfoRetData(strResponse);

            // Both keys were put by parseTokenInfoRetData, which throws instead of returning when
            // either is missing.
            String strToken = "access_token=" + mItem.get("access_token").toString();
            String strOpenId = "&openid=" + mItem.get("openid").toString();

            strUrl = Constants.WECHAT_USER_INFO_URL;
            strParameter = strToken + strOpenId;
            strResponse = HttpsUtils.sendHttpsGet(strUrl, strParameter);
            Log.i(TAG, "retString:" + strResponse);
            mItem = parseUserInfoRetData(strResponse);

        } catch (JSONException e) {
            // Code 2 marks a parse failure of either reply. A null map goes to the listener with
            // it.
            iRetCode = 2;
            mItem = null;
        }

        return mItem;
    }

    @Override
    protected void onPostExecute(Map<String, Object> userInfo) {
        Log.i(TAG, "onPostExecute");
        // Nothing is delivered when the task was cancelled or the listener has been collected.
        if (!this.isCancelled() && this.listener != null && this.listener.get() != null) {
            Log.i(TAG, "notifyChange");
            // WeChatUtils treats only Constants.TASK_SUCCESS with a non-null map as a result.
            this.listener.get().notifyChange(userInfo, iRetCode);
        }
    }
}

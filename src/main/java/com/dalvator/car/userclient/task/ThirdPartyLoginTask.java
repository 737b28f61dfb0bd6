/*
 * Logs a student in with a third-party account and passes the outcome to an INotifyCommon
 * listener. doInBackground posts the encoded open id, name and photo with a fixed STUDENT role. It
 * returns a parsed UserProfileInfo on a success code, or the server's "info" text otherwise. A
 * JSON failure is swallowed, so the listener may receive null with the last known code.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.UserProfileInfo;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartyLoginTask extends AsyncTask<Void, Void, Object>
{
    private static final String TAG = "ThirdPartyLoginTask";
    private INotifyCommon listener;
    private String strUserName;
    private String strOpenId;
    private String strUserPhoto;
    /**
     * Holds -1 if the reply is never parsed; otherwise it is the server's retcode, even when later
     * parsing fails.
     */
    private int iRetCode = -1;

    public ThirdPartyLoginTask(
        INotifyCommon caller,
        String strUserName,
        String strOpenId,
        String strUserPhoto)
    {
        this.listener = caller;
        this.strUserName = strUserName;
        this.strOpenId = strOpenId;
        this.strUserPhoto = strUserPhoto;
    }

    @Override
    protected Object doInBackground(Void... params) {
        Object info = null;

        try
        {
            String strParam = "open_id=" + HttpUtils.encode(strOpenId) + "&name=" + HttpUtils.encode(strUserName) + "&photo=" + HttpUtils.encode(strUserPhoto) + "&role=STUDENT";
            // open_id acts as the login credential, so it is kept out of the log
            Log.i(TAG, "strParam:name=" + strUserName + "&photo=" + strUserPhoto + "&role=STUDENT");
            String ret = HttpUtils.sendPost(Constants.USER_THIRD_LOGIN_POST_URL, strParam, 1);
            iRetCode = new JSONObject(ret).getInt("retcode");
            Log.i(TAG, "LoginRetCode=" + iRetCode);
            // The reply text is parsed again in each branch, and the profile is built only when
            // iRetCode equals TASK_SUCCESS.
            info = Constants.TASK_SUCCESS == iRetCode ? UserProfileInfo.parseFromJson(new JSONObject(ret)) : new JSONObject(ret).getString("info");
        }
        catch (JSONException e)
        {
        }
        // Null when parsing failed, so the listener must handle that case alongside iRetCode.
        return info;
    }

    @Override
    protected void onPostExecute(Object userInfo)
    {
        // No callback is made for a cancelled task or a missing listener.
        if (!isCancelled() && listener != null)
        {
            listener.notifyChange(userInfo, iRetCode);
        }
    }
}

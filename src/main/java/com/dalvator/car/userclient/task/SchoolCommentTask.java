/*
 * Posts a comment and score for a school and returns the server's "info" text with the retcode to
 * an INotifyCommon listener. doInBackground builds the form, sends it, and reads retcode and info.
 * Any JSON failure is mapped to code -2 with a fixed server-error message.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.SchoolCommentDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolCommentTask extends AsyncTask<Void, Void, Object> {
    private static final String TAG = "SchoolCommentTask";

    private INotifyCommon listener;
    private SchoolCommentDataStruct param;
    /**
     * Holds -1 until a reply is parsed and -2 after a JSON failure; otherwise it is the server's
     * retcode.
     */
    private int iRetCode = -1;

    public SchoolCommentTask(INotifyCommon caller, SchoolCommentDataStruct commentParam) {
        this.listener = caller;
        this.param = commentParam;
    }

    @Override
    protected Object doInBackground(Void... params) {
        String result = null;

        String strParam = null;

        try {
            // 拼接请求参数
            strParam = "comment=" + HttpUtils.encode(param.strContent) + "&score=" + param.fScore + "&tag=" + param.lTags;
            Log.i(TAG, "strParam:" + strParam);

            String retData = HttpUtils.sendPost(Constants.SCHOOL_COMMENT_POST_URL, strParam);
            Log.i(TAG, "retData:" + retData);

            JSONObject jsonData =  new JSONObject(retData);
            iRetCode = jsonData.getInt("retcode");
            // A reply that has a retcode but no "info" throws here, and the catch overwrites the
            // code with -2.
            result = jsonData.getString("info");
        } catch (JSONException e) {
            iRetCode = -2;
            result = "服务器异常，请稍后重试";
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object result) {

        // No callback is made after cancellation or when there is no listener.
        if (!isCancelled() && listener != null)
            listener.notifyChange(result, iRetCode);

    }
}

/*
 * Fetches one page of learning-state data in the background and hands it to an INotifyCommon
 * listener on the UI thread. doInBackground posts offset and limit to the activity-list URL and
 * reads "retcode" into retCode. It returns either a parsed LearnStateDataStruct result or the
 * server's "info" text. onPostExecute passes that object together with retCode, so the listener
 * must use the code to tell which kind of object it received.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.LearnStateDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LearnStateTask extends AsyncTask<Void, Void, Object> {
    private static final String TAG = "ActivityListTask";

    private INotifyCommon listener;
    private int offset;
    private int limit;
    /**
     * Written on the background thread and read in onPostExecute. It stays 0 if the reply cannot
     * be parsed as JSON before "retcode" is read.
     */
    private int retCode;

    public LearnStateTask(INotifyCommon caller, int offset, int limit) {
        this.listener = caller;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    protected Object doInBackground(Void... params) {
        // Example: offset 20 and limit 10 give "offset=20&limit=10".
        String strParam = "offset=" + offset + "&limit=" + limit;
        String strData = HttpUtils.sendPost(Constants.ACTIVITY_LIST_POST_URL, strParam);
        Log.i(TAG, "retData:" + strData);

        Object retData = null;

        try {
            JSONObject jsonData = new JSONObject(strData);
            retCode = jsonData.getInt("retcode");
            if (Constants.TASK_SUCCESS == retCode) {
                retData = LearnStateDataStruct.parseFromJson(jsonData);
            } else {
                retData = jsonData.getString("info");
            }
        } catch (JSONException e) {
            // On a JSON failure retData stays null, so the listener receives null with whatever
            // code was read.
            e.printStackTrace();
        }
        return retData;
    }

    @Override
    protected void onPostExecute(Object result) {

        listener.notifyChange(result, retCode);

    }
}

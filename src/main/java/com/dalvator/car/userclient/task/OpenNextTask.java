/*
 * Sends a subject number to the open-next endpoint and reports only the server's retcode to an
 * INotifyCommon listener. doInBackground never assigns a result object, so the listener receives
 * null plus retCode and has to decide from the code alone.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenNextTask extends AsyncTask<Void, Void, Object> {
    private static final String TAG = "ActivityListTask";

    private INotifyCommon listener;
    private int subject;
    private int retCode;

    public OpenNextTask(INotifyCommon caller, int subject) {
        this.listener = caller;
        this.subject = subject;

    }

    @Override
    protected Object doInBackground(Void... params) {
        // Example: subject 2 gives "subject=2".
        String strParam = "subject=" + subject;
        String strData = HttpUtils.sendPost(Constants.OPEN_NEXT_POST_URL, strParam);
        Log.i(TAG, "retData:" + strData);

        Object retData = null;

        try {
            JSONObject jsonData = new JSONObject(strData);
            // onPostExecute runs after doInBackground returns, so the listener sees this value. If
            // the reply is not valid JSON, the code stays 0.
            retCode = jsonData.getInt("retcode");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retData;
    }

    @Override
    protected void onPostExecute(Object result) {

        listener.notifyChange(result, retCode);

    }
}

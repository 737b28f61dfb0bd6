/*
 * Requests the learning summary with an empty POST body and reports it to an INotifyCommon
 * listener. On a success retcode the reply becomes a LearnSummeryDataStruct result; otherwise the
 * "info" message is returned. onPostExecute delivers either one together with the code.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.LearnSummeryDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LearnSummeryTask extends AsyncTask<Void, Void, Object>
{
    private static final String TAG = "LearnSummeryTask";

    private INotifyCommon listener;
    /**
     * Defaults to 0 until "retcode" is parsed, and that is also what the listener receives if the
     * reply is not valid JSON.
     */
    private int retCode;

    public LearnSummeryTask(INotifyCommon caller)
    {
        this.listener = caller;
    }

    @Override
    protected Object doInBackground(Void... params) {
        String strData = HttpUtils.sendPost(Constants.LEARN_SUMMERY_POST_URL, "");
        Log.i(TAG, "retData:" + strData);

        Object retData = null;

        try
        {
            JSONObject jsonData =new JSONObject(strData);
            retCode =jsonData.getInt("retcode");
            if(Constants.TASK_SUCCESS == retCode)
            {
                retData = LearnSummeryDataStruct.parseFromJson(jsonData);
            }
            else
            {
                // A reply with a non-success code but no "info" throws here, which leaves retData
                // null while retCode keeps the server's code.
                retData = jsonData.getString("info");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return retData;
    }

    @Override
    protected void onPostExecute(Object result)
    {

        listener.notifyChange(result,retCode);

    }
}

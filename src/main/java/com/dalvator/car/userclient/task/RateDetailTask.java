/*
 * Fetches a page of rating details for a given type and id and passes the parsed list and the
 * retcode to an INotifyCommon listener. Building the request, sending it and parsing all run in
 * one try block that catches any Exception. Any failure therefore yields a null list instead of an
 * exception escaping the background thread.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.RateDetailDataStruct;
import com.dalvator.car.userclient.datastruct.RateDetailRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import java.util.List;

import org.json.JSONObject;

public class RateDetailTask extends AsyncTask<Void,Void,List<RateDetailDataStruct>>
{
    private INotifyCommon finishListener;
    private RateDetailRequestParam param;
    /**
     * Left at 0 when the failure happens before "retcode" is read. It holds the server's code when
     * only the list parsing fails.
     */
    private int retCode;
    private String TAG = "RateDetailTask";

    public RateDetailTask(INotifyCommon caller, RateDetailRequestParam paramIn)
    {
        finishListener = caller;
        param = paramIn;
    }

    @Override
    protected List<RateDetailDataStruct> doInBackground(Void... params) {
        List<RateDetailDataStruct> result = null;
        try
        {
            // Example: id 7, offset 0 and limit 20 append "&id=7&offset=0&limit=20" after the
            // type.
            String strParam = "type=" + param.strType + "&id=" + param.lId + "&offset=" + param.iOffset + "&limit=" + param.iLimit;

            Log.i(TAG, "param: " + strParam);
            String strRetData = HttpUtils.sendPost(Constants.RATE_DETAIL_POST_URL, strParam);
            Log.i(TAG, "ret:" + strRetData);

            JSONObject jsonData = new JSONObject(strRetData);
            retCode = jsonData.getInt("retcode");
            result = RateDetailDataStruct.parseFromJson(jsonData);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(List<RateDetailDataStruct> result)
    {
        // Called with null when the request or the parsing failed, so the listener must handle a
        // null list.
        finishListener.notifyChange(result, retCode);
    }
}

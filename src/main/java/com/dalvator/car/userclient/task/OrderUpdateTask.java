/*
 * Asks the server to change an order's status and reports back which order it was, plus the
 * retcode. The result is always the order id from OrderUpdateDataStruct, so the listener can match
 * the callback to its order even when the update failed.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.OrderUpdateDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderUpdateTask extends AsyncTask<Void, Void, Long> {
    private static final String TAG = "OrderUpdateTask";

    private INotifyCommon listener;
    private OrderUpdateDataStruct param;
    /**
     * Holds -1 before a reply is parsed and -2 when the reply is not valid JSON; otherwise it is
     * the server's retcode.
     */
    private int iRetCode = -1;


    public OrderUpdateTask(INotifyCommon caller, OrderUpdateDataStruct param) {
        this.listener = caller;
        this.param = param;
    }

    @Override
    protected Long doInBackground(Void... params) {
        try {
            // The status string is appended as it is, without URL-encoding.
            String strParam = "id=" + param.lOrderId + "&type=" + param.strStatus;
            Log.i(TAG, "strParam:" + strParam);

            String retData = HttpUtils.sendPost(Constants.ORDER_UPDATE_POST_URL, strParam);
            Log.i(TAG, "retData:" + retData);
            iRetCode = new JSONObject(retData).getInt("retcode");
        }
        catch (JSONException e)
        {
            iRetCode = -2;
        }

        // Returned whether or not the request succeeded, so success is judged only by iRetCode.
        return param.lOrderId;
    }

    @Override
    protected void onPostExecute(Long id)
    {
        if(!isCancelled() && listener != null)
        {
            listener.notifyChange(id, iRetCode);
        }
    }
}

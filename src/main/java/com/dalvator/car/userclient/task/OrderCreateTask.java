/*
 * Submits a new lesson order and tells an INotifyOrderCreate listener how it went. The caller
 * passes an OrderCreateRequestParam to execute, and doInBackground flattens it into a form body
 * and posts it. The reply becomes a display string: a fixed success message when retcode matches
 * TASK_SUCCESS, the server's "info" otherwise, or a fixed parse-error message. The listener is
 * held weakly, so a screen that has gone away is not kept alive and simply gets no callback.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.OrderCreateRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyOrderCreate;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;
import com.dalvator.car.userclient.utils.JsonUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建订单任务
 */
public class OrderCreateTask extends AsyncTask<OrderCreateRequestParam, Void, Object> {
    private static final String TAG = "OrderCreateTask";
    private WeakReference<INotifyOrderCreate> listener;
    /**
     * Starts at 0 and keeps that value if the reply fails to parse before "retcode" is read.
     */
    private int retCode = 0;

    public OrderCreateTask(INotifyOrderCreate listener) {
        this.listener = new WeakReference<INotifyOrderCreate>(listener);
    }

    @Override
    protected Object doInBackground(OrderCreateRequestParam... params) {
        Object result = null;

        // 拼接参数
        OrderCreateRequestParam param = params[0];
        // Only the pick-up location text is URL-encoded. price_type is always sent as BY_HOUR,
        // whatever the param holds.
        String strParam = "start_time=" + param.lStartTime + "&duration=" + param.fDuration + "&exam_type=" + param.iExamType + "&price_type=" + "BY_HOUR&price=" + param.iPrice + "&pick_location=" + HttpUtils.encode(param.strPickLocation) + "&pick_latitude=" + param.dPickLatitude + "&pick_longitude=" + param.dPickLongitude;

        Log.i(TAG, "strParam:" + strParam);

        String strData = HttpUtils.sendPost(Constants.ORDER_CREATE_POST_URL, strParam);
        Log.i(TAG, "result:" + strData);

        try {
            JSONObject jsonData = new JSONObject(strData);
            retCode = jsonData.getInt("retcode");

            if (retCode == Constants.TASK_SUCCESS) {
                result = "订单提交成功";
            } else {
                result = JsonUtils.getString(jsonData, "info");
            }

        } catch (JSONException e) {
            result = "解析数据异常";
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // get() returns null once the listener has been garbage-collected, and in that case the
        // result is dropped.
        INotifyOrderCreate listener = this.listener.get();
        if (null != listener)
            listener.notifyOrderCreate(result, retCode);
    }

}

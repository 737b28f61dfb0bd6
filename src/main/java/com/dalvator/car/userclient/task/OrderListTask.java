/*
 * Loads a page of orders of a given type and returns them to an INotifyOrderList listener together
 * with a "hash" string and the retcode. doInBackground picks a sort key from the type, posts the
 * paging and type parameters, and then parses the list and the hash. onPostExecute passes all
 * three to the listener.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.OrderItemDataStruct;
import com.dalvator.car.userclient.datastruct.OrderListRequestParam;
import com.dalvator.car.userclient.interfaces.INotifyOrderList;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表历史任务
 */
public class OrderListTask extends AsyncTask<OrderListRequestParam, Void, List<OrderItemDataStruct>> {
    private static final String TAG = "OrderListTask";

    private INotifyOrderList listener;
    /**
     * Empty until it is read from the reply, and it stays empty when parsing fails before that
     * point.
     */
    private String strHash = "";
    private int retCode = 0;

    public OrderListTask(INotifyOrderList caller) {
        this.listener = caller;
    }

    @Override
    protected List<OrderItemDataStruct> doInBackground(OrderListRequestParam... params) {
        OrderListRequestParam param = params[0];

        // 排序参数
        String strSort = "&sortKey=created_at&sortValue=DESC";
        // Only an exact match of this combined status string counts; any other type keeps
        // created_at ordering. param.type must not be null.
        if (param.type.equals("FINISHED_BY_STU|FINSHIED_BY_COACH|RATED|CANCELED_BY_COACH|CANCELED_BY_STU")) {
            // 历史订单按开始时间排序
            strSort = "&sortKey=start_time&sortValue=DESC";
        }

        // Example: offset 0, limit 10 and type "RATED" give
        // "offset=0&limit=10&type=RATED&sortKey=created_at&sortValue=DESC".
        String strParam = "offset=" + param.iOffset + "&limit=" + param.iLimit + "&type=" + param.type + strSort;
        Log.i(TAG, "strParam:" + strParam);

        String strData = HttpUtils.sendPost(Constants.ORDER_LIST_POST_URL, strParam);

        List<OrderItemDataStruct> data = null;

        try {
            JSONObject jsonData = new JSONObject(strData);
            retCode = jsonData.getInt("retcode");

            // The list is parsed from the raw reply text, not from jsonData.
            data = OrderItemDataStruct.parseJsonData(strData);
            // This is read after the list, so a reply without "hash" throws here and the catch
            // discards the list that was already parsed.
            strHash = jsonData.getString("hash");

        } catch (JSONException e) {
            e.printStackTrace();
            data = null;
        }

        return data;
    }

    @Override
    protected void onPostExecute(List<OrderItemDataStruct> result) {
        this.listener.notifyChange(result, strHash, retCode);
    }
}

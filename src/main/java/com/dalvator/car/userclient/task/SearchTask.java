/*
 * Runs a keyword search over schools and coaches and reports the results to an INotifyCommon
 * listener as a map. doInBackground sends the encoded keyword, the scope array, offset and limit.
 * On a success code it fills "school" and "coach" lists from the "data" object; otherwise it
 * stores the server's "info" text. The map is never null, so the listener checks iRetCode and then
 * reads the keys it expects.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.datastruct.CoachListDataStruct;
import com.dalvator.car.userclient.datastruct.SchoolListDataStruct;
import com.dalvator.car.userclient.interfaces.INotifyCommon;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTask extends AsyncTask<Void, Void, Map<String, Object>> {
    private static final String TAG = "SearchTask";

    private INotifyCommon listener;
    private String strKeyword;
    /**
     * Appended to the request as its JSON text, without URL-encoding.
     */
    private JSONArray jsonScope;
    private int offset;
    private int limit;
    /**
     * Holds -1 before the reply is read and -2 after any JSON failure; otherwise it is the
     * server's retcode.
     */
    private int iRetCode = -1;

    public SearchTask(INotifyCommon caller, String strKeyword, JSONArray jsonScope, int offset, int limit) {
        this.listener = caller;
        this.strKeyword = strKeyword;
        this.jsonScope = jsonScope;
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    protected Map<String, Object> doInBackground(Void... params) {
        // Created before the request so that the listener always gets a map. After a JSON failure
        // the map may be empty or may hold only "school".
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            // 拼接请求参数
            String strParam = "keywords=" + HttpUtils.encode(strKeyword) + "&scope=" + jsonScope + "&offset=" + offset + "&limit="
                    + limit;

            String retData = HttpUtils.sendPost(Constants.GET_SEARCH_POST_URL, strParam);
            Log.i(TAG, "retData:" + retData);

            // 解析返回数据
            JSONObject jsonData = new JSONObject(retData);
            iRetCode = jsonData.getInt("retcode");
            if (Constants.TASK_SUCCESS == iRetCode) {
                JSONObject jsonObject = jsonData.getJSONObject("data");
                List<SchoolListDataStruct> schoolList = SchoolListDataStruct.parseJsonData(jsonObject
                        .getJSONArray("school"));
                result.put("school", schoolList);
                // If "coach" is missing this throws after "school" has been stored, so the map
                // keeps the school list while the code becomes -2.
                List<CoachListDataStruct> coachList = CoachListDataStruct.parseJsonData(jsonObject
                        .getJSONArray("coach"));
                result.put("coach", coachList);
            } else {
                // On a non-success code, "info" is the only key in the map.
                result.put("info", jsonData.getString("info"));
            }

        } catch (JSONException e) {
            iRetCode = -2;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Map<String, Object> result) {
        // Skipped for a cancelled task or a null listener.
        if (!isCancelled() && listener != null)
            listener.notifyChange(result, iRetCode);
    }
}

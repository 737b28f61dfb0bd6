/*
 * Turns a learning-summary response into a map of summaries. Each key of the "data" object whose
 * value is a JSON object becomes one entry with formatted start and end dates and an info string.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.JsonUtils;
import com.dalvator.car.userclient.utils.TimeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LearnSummeryDataStruct {
    public String strStartTime;
    public String strEndTime;
    public String strInfo;

    public LearnSummeryDataStruct(long startTime, long endTime, String info) {
        this.strStartTime = TimeUtils.convertDateToString(startTime);
        this.strEndTime = TimeUtils.convertDateToString(endTime);
        this.strInfo = info;
    }

    /**
     * Keys whose value is null or not an object are skipped. The result is a HashMap, so callers
     * must look entries up by key rather than rely on their order. A missing "data" object throws
     * JSONException, which is caught, so an empty map is returned.
     */
    public static Map<String,LearnSummeryDataStruct> parseFromJson(JSONObject data) {
        Map<String,LearnSummeryDataStruct> mData = new HashMap<>();
        try {
            JSONObject jObject = data.getJSONObject("data");
            Iterator<?> keys = jObject.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                if (jObject.has(key) && !jObject.isNull(key) && (jObject.get(key) instanceof JSONObject)) {
                    JSONObject summeryItem = jObject.getJSONObject(key);
                    long startTime = JsonUtils.getLong(summeryItem, "start_time");
                    long endTime = JsonUtils.getLong(summeryItem, "end_time");
                    String info = JsonUtils.getString(summeryItem, "info");
                    mData.put(key, new LearnSummeryDataStruct(startTime, endTime, info));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  mData;
    }
}

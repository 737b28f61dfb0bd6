/*
 * Holds one order from an order-list response. parseJsonData reads the whole response text, checks
 * its return code and builds one item per element of the "data" array. The constructor formats the
 * start and end times through TimeUtils and maps the status string to an int through
 * MathUtils.getStatusInt.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.JsonUtils;
import com.dalvator.car.userclient.utils.MathUtils;
import com.dalvator.car.userclient.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderItemDataStruct {
    public long lId;
    public String strStartTime;
    public String strEndTime;
    public float fDuration;
    public String strExamType;
    public String strPriceType;
    public int iPrice;
    public String strPickLocation;
    public double dPickLatitude;
    public double dPickLongitude;
    public int iStatus;
    public long lPushNum;
    public String strNick;
    public String strName;
    public String strMobile;
    public long lCoachId;
    public long lCoachUid;
    public String strPhoto;
    public String strBelongsToSchool;

    /**
     * lPushNum is not taken from the arguments. It always starts at 0.
     */
    public OrderItemDataStruct(long id, long startTime, long endTime, float duration, String examType,
                               String priceType, int price, String pickLocation, double pickLatitude,
                               double pickLongitude, String status, String nick, String name,
                               String mobile, long coachId, long coachUid, String photo, String belongsToSchool) {
        this.lId = id;
        this.strStartTime = TimeUtils.convertTimeToString(startTime);
        this.strEndTime = TimeUtils.convertTimeToString(endTime);
        this.fDuration = duration;
        this.strExamType = examType;
        this.strPriceType = priceType;
        this.iPrice = price;
        this.strPickLocation = pickLocation;
        this.dPickLatitude = pickLatitude;
        this.dPickLongitude = pickLongitude;
        this.iStatus = MathUtils.getStatusInt(status);
        this.lPushNum = 0;
        this.strNick = nick;
        this.strName = name;
        this.strMobile = mobile;
        this.lCoachId = coachId;
        this.lCoachUid = coachUid;
        this.strPhoto = photo;
        this.strBelongsToSchool = belongsToSchool;
    }

    /**
     * Malformed JSON, a missing "retcode" or a missing "data" array throws JSONException to the
     * caller. A return code other than Constants.TASK_SUCCESS returns null, so callers must check
     * for null before using the list.
     */
    public static List<OrderItemDataStruct> parseJsonData(String strJsonString) throws JSONException {
        List<OrderItemDataStruct> lstOrder = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(strJsonString);

        int iRetCode = jsonObject.getInt("retcode");
        if (iRetCode != Constants.TASK_SUCCESS) {
            lstOrder = null;
        } else {
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            if (jsonArray == null) {
                lstOrder = null;
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonItem = jsonArray.getJSONObject(i);
                    // Each element is parsed in its own try block, so an element missing any field
                    // read with a plain getter is dropped while the other elements are still
                    // returned.
                    try {
                        long lId = jsonItem.getLong("id");
                        long lStartTime = jsonItem.getLong("start_time");
                        long lEndTime = jsonItem.getLong("end_time");
                        float fDuration = (float)jsonItem.getDouble("duration");
                        String strExamType = jsonItem.getString("exam_type");
                        String strPriceType = jsonItem.getString("price_type");
                        int iPrice = jsonItem.getInt("price");
                        String strLocation = jsonItem.getString("pick_location");
                        double dLatitude = jsonItem.getDouble("pick_latitude");
                        double dLongitude = jsonItem.getDouble("pick_longitude");
                        String status = jsonItem.getString("status");
                        String nick = jsonItem.getString("nick");
                        String name = jsonItem.getString("name");
                        // These fields are read through JsonUtils rather than the throwing
                        // getters, so their absence does not drop the order.
                        String mobile = JsonUtils.getString(jsonItem, "mobile");
                        long coachId = JsonUtils.getLong(jsonItem, "coach_id");
                        long coachUid = JsonUtils.getLong(jsonItem, "coach_uid");
                        String photo = JsonUtils.getString(jsonItem, "yixun_photo");
                        String belongsToSchool = JsonUtils.getString(jsonItem, "belongs_to_school");
                        OrderItemDataStruct item = new OrderItemDataStruct(lId, lStartTime, lEndTime,
                                fDuration, strExamType, strPriceType, iPrice, strLocation, dLatitude,
                                dLongitude, status, nick, name, mobile, coachId, coachUid, photo, belongsToSchool);
                        lstOrder.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return  lstOrder;
    }
}

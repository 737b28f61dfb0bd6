/*
 * Holds an order's live status as returned by the server: the status string, a count and the
 * assigned coach's name, photo, school and phone.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.JsonUtils;

import org.json.JSONObject;

public class OrderStatusDataStruct {
    public String strStatus;
    public long lPushNum;
    public String strCoachName;
    public String strCoachPhoto;
    public String strBelongsTo;
    public String strMobile;

    public OrderStatusDataStruct(String status, long pushNum, String coachName, String coachPhoto,
                                 String belongsTo, String mobile) {
        this.strStatus = status;
        this.lPushNum = pushNum;
        this.strCoachName = coachName;
        this.strCoachPhoto = coachPhoto;
        this.strBelongsTo = belongsTo;
        this.strMobile = mobile;
    }

    /**
     * The fields are read straight from the given object, with no "data" wrapper. Every read goes
     * through JsonUtils, so an empty object still yields an instance. The server's "count" field
     * is stored as lPushNum.
     */
    public static OrderStatusDataStruct parseFromJson(JSONObject data) {
        String strStatus = JsonUtils.getString(data, "status");

        long lPushNum = JsonUtils.getLong(data, "count");

        String strCoachName = JsonUtils.getString(data, "name");
        String strCoachPhoto = JsonUtils.getString(data, "photo");
        String strBelongsTo = JsonUtils.getString(data, "belongs_to_school_title");

        String strMobile = JsonUtils.getString(data, "phone");

        OrderStatusDataStruct statusData = new OrderStatusDataStruct(strStatus, lPushNum,
                strCoachName, strCoachPhoto, strBelongsTo, strMobile);
        return statusData;
    }
}

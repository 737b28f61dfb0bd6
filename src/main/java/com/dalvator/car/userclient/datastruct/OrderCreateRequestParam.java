/*
 * Holds the parameters for creating an order. The constructor converts the start Calendar to epoch
 * seconds and logs the resulting time.
 */
package com.dalvator.car.userclient.datastruct;

import android.util.Log;

import com.dalvator.car.userclient.utils.TimeUtils;

import java.util.Calendar;

public class OrderCreateRequestParam {
    public long lStartTime;
    public int iPrice;
    public float fDuration;
    public int iExamType;
    public String strPickLocation;
    public double dPickLongitude;
    public double dPickLatitude;

    private static final String TAG = "OrderCreateRequestParam";
    public OrderCreateRequestParam(Calendar startTime, float duration, int examType,
                                   int price, String pickLocation, double pickLatitude, double pickLongitude) {
        // start time in seconds
        lStartTime = startTime.getTimeInMillis() / 1000;
        Log.i(TAG, "create start_time:" + TimeUtils.convertTimeToString(lStartTime)
                + "lStartTime:" + lStartTime);
        fDuration = duration;
        iExamType = examType;
        iPrice = price;
        strPickLocation = pickLocation;
        dPickLatitude = pickLatitude;
        dPickLongitude = pickLongitude;
    }
}

/*
 * Turns a branch school list response into BranchListDataStruct objects, one per entry of
 * data.school, each holding location, counts, pass rate, logo, title and contact phone.
 * parseJsonData checks retcode first and only builds a list on Constants.TASK_SUCCESS; the
 * constructor just copies its arguments.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.JsonUtils;
import com.dalvator.car.userclient.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchListDataStruct {
    public long lId;
    public String strName;
    public String strAddress;
    public double dLongitude;
    public double dLatitude;
    public int iCoachAmount;
    public int iCarAmount;
    public double dPassRate;
    public String strLogo;
    public String strTitle;
    public String strTel;

    public BranchListDataStruct(long lId,
                            String strName,
                            String strAddress,
                            double dLongitude,
                            double dLatitude,
                            int iCoachAmount,
                            int iCarAmount,
                            double dPassRate,
                            String strLogo,
                            String strTitle,
                            String strTel)
    {
        this.lId = lId;
        this.strName = strName;
        this.strAddress = strAddress;
        this.dLongitude = dLongitude;
        this.dLatitude = dLatitude;
        this.iCoachAmount = iCoachAmount;
        this.iCarAmount = iCarAmount;
        this.dPassRate = dPassRate;
        this.strLogo = strLogo;
        this.strTitle = strTitle;
        this.strTel = strTel;
    }

    /**
     * Throws JSONException when the text is not JSON or lacks retcode, and on success when data or
     * data.school is missing; returns null for any other retcode.
     */
    public static List<BranchListDataStruct> parseJsonData(String strJsonString) throws JSONException
    {
        JSONObject jResponse = new JSONObject(strJsonString);
        // org.json's getInt also accepts retcode sent as a numeric string.
        int iRetCode = jResponse.getInt("retcode");
        List<BranchListDataStruct> lBranchInfo =null;
        if (iRetCode == Constants.TASK_SUCCESS)
        {
            JSONObject jData = jResponse.getJSONObject("data");
            JSONArray jArray = jData.getJSONArray("school");
            if (null != jArray) {
                // Once the array is found the result is non-null, possibly empty if every entry
                // fails.
                lBranchInfo = new ArrayList<BranchListDataStruct>();

                for (int i=0;i<jArray.length();i++){
                    // Taken outside the inner try, so an array element that is not an object
                    // aborts the whole parse with a JSONException.
                    JSONObject jDetail = jArray.getJSONObject(i);
                    // A failure in one entry, such as a missing longitude, latitude, coach_amount,
                    // car_amount, pass_rate, logo or title, skips only that branch; name, address
                    // and contact_phone go through helper readers instead of the strict getters.
                    try{
                        long lId = jDetail.getLong("id");
                        String strName = MathUtils.getString("name",jDetail);
                        String strAddress = MathUtils.getString("address",jDetail);
                        double dLongitude = jDetail.getDouble("longitude");
                        double dLatitude = jDetail.getDouble("latitude");
                        int iCoachAmount = jDetail.getInt("coach_amount");
                        int iCarAmount = jDetail.getInt("car_amount");
                        double dPassRate = jDetail.getDouble("pass_rate");
                        String strLogo = jDetail.getString("logo");
                        String strTitle = jDetail.getString("title");
                        String strTel = JsonUtils.getString(jDetail, "contact_phone");
                        BranchListDataStruct mBranchInfo = new BranchListDataStruct(lId,strName,strAddress,dLongitude,dLatitude,iCoachAmount,iCarAmount,dPassRate,strLogo,strTitle,strTel);
                        lBranchInfo.add(mBranchInfo);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return lBranchInfo;
    }
}

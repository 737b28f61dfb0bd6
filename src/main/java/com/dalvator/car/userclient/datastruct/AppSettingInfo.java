/*
 * Holds app-wide settings read from a server response: per-subject training hours and kilometres,
 * a service phone number, an average order price and the newest Android version's number, download
 * link and description. parseFromJson reads the nested data and android_version objects and passes
 * the converted values to the full constructor.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingInfo{
    public int iTotalHours2;
    public int iTotalHours3;
    public int iTotalKm2;
    public int iTotalKm3;
    public String strPhone;
    public int iAvgPrice;

    public String strNewVersion;
    public String strNewUrl;
    public String strNewDesc;

    /**
     * Leaves the three version strings null, so readers must handle null when no parsed settings
     * exist.
     */
    public AppSettingInfo(){
        iTotalHours2 = 0;
        iTotalHours3 = 0;
        iTotalKm2 = 0;
        iTotalKm3 = 0;
        strPhone = "";
        iAvgPrice = 0;
    }

    public AppSettingInfo(int totalHours2,int totalHours3,String phone,int avgPrice,int totalKm2,int totalKm3,String strVersion,String strUrl,String strDesc){
        iTotalHours2 = totalHours2;
        iTotalHours3 = totalHours3;
        iTotalKm2 = totalKm2;
        iTotalKm3 = totalKm3;
        strPhone = phone;
        iAvgPrice = avgPrice;
        strNewUrl = strUrl ;
        strNewVersion = strVersion;
        strNewDesc = strDesc;
    }

    public static AppSettingInfo parseFromJson(JSONObject data){
        AppSettingInfo ret = null;
        try {
            JSONObject jData = data.getJSONObject("data");
            // Minutes are truncated to whole hours, e.g. 150 gives 2.
            int totalHours2 = JsonUtils.getInt(jData, "total_minutes_subject_2") / 60;
            int totalHours3 = JsonUtils.getInt(jData, "total_minutes_subject_3") / 60;
            // Distances come in metres and are truncated to whole kilometres, e.g. 2500 gives 2.
            int totalKm2 = JsonUtils.getInt(jData, "total_miles_subject_2") / 1000;
            int totalKm3 = JsonUtils.getInt(jData, "total_miles_subject_3") / 1000;
            String phone = JsonUtils.getString(jData, "custom_service_phone");
            int avgPrice = JsonUtils.getInt(jData, "order_avg_price");
            // getJSONObject throws when android_version is absent, so the whole parse fails rather
            // than producing settings without version data.
            JSONObject jVersion = jData.getJSONObject("android_version");
            String strVersion = JsonUtils.getString(jVersion, "version");
            String strUrl = JsonUtils.getString(jVersion, "download_url");
            String strDesc = JsonUtils.getString(jVersion, "description");
            ret = new AppSettingInfo(totalHours2,totalHours3,phone,avgPrice,totalKm2,totalKm3,strVersion,strUrl,strDesc);
        } catch (JSONException e) {
            // On failure the method returns null instead of a partly filled object.
            e.printStackTrace();
        }
        return ret;
    }
}

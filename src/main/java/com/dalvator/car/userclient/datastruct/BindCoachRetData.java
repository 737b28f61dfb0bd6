/*
 * Carries the coach id and name returned after binding a coach; parsing reads both from the
 * response's data object.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BindCoachRetData {
    public long lId;
    public String strName;

    public BindCoachRetData()
    {
        lId = 0;
        strName = "";
    }

    public BindCoachRetData(long lId,String strName)
    {
        this.lId = lId;
        this.strName = strName;
    }


    public static BindCoachRetData parseFromJson(JSONObject data){
        // Starts as the default instance, so a parse failure returns id 0 and an empty name rather
        // than null.
        BindCoachRetData ret = new BindCoachRetData();
        try {
            JSONObject jDetail = data.getJSONObject("data");
            long id = JsonUtils.getLong(jDetail, "coach_id");
            String name = JsonUtils.getString(jDetail,"coach_name");
            ret = new BindCoachRetData(id,name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

}

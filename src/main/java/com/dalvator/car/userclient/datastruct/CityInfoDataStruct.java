/*
 * Represents a city as a display name and a code, and builds a list of them from a response whose
 * data field is an array.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityInfoDataStruct {

    public String strName;
    public String strAdCode;

    /**
     * Defaults to one fixed city name and code rather than empty values.
     */
    public CityInfoDataStruct() {
        strName = "邵阳";
        strAdCode = "422000";
    }

    public CityInfoDataStruct(String strName,String strAdCode) {
        this.strName = strName;
        this.strAdCode = strAdCode;
    }

    public static List<CityInfoDataStruct> parseFromJson(JSONObject data){
        List<CityInfoDataStruct> ret = new ArrayList<>();
        try {
            JSONArray jArray = data.getJSONArray("data");
            for (int i=0;i<jArray.length();i++){
                JSONObject jObj = jArray.getJSONObject(i);
                String name = JsonUtils.getString(jObj, "city_name");
                // The id field becomes the city's code.
                String code = JsonUtils.getString(jObj, "id");
                CityInfoDataStruct city = new CityInfoDataStruct(name,code);
                ret.add(city);
            }
        } catch (JSONException e) {
            // Cities parsed before a failure are kept, so the result is never null but may be
            // partial or empty.
            e.printStackTrace();
        }
        return ret;
    }
}

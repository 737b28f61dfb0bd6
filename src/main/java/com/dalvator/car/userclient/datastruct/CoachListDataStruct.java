/*
 * Converts an array of coach entries into CoachListDataStruct objects, reading each entry's ids,
 * name, age, photo, id card number, school, pass rate, level and working years. Unlike the other
 * parsers here, it receives the JSONArray directly, so retcode checks are left to the caller.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.JsonUtils;
import com.dalvator.car.userclient.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachListDataStruct {
    public long lId;
    public long lUid;
    public String strName;
    public int iAge;
    public String strPhoto;
    public String strIdCardNum;
    public String strBelongsToSchool;
    public double dPassRate;
    public int iLevel;
    public int iWorkingYears;

    public CoachListDataStruct(long lId,
                               long lUid,
                               String strName,
                               int iAge,
                               String strPhoto,
                               String strIdCardNum,
                               String strBelongsToSchool,
                               double dPassRate,
                               int iLevel,
                               int iWorkingYears)
    {
        this.lId = lId;
        this.strName = strName;
        this.lUid = lUid;
        this.iAge = iAge;
        this.strPhoto = strPhoto;
        this.strIdCardNum = strIdCardNum;
        this.strBelongsToSchool = strBelongsToSchool;
        this.dPassRate = dPassRate;
        this.iLevel = iLevel;
        this.iWorkingYears = iWorkingYears;
    }

    /**
     * Returns null for a null array and otherwise a list, empty when the array is empty or every
     * entry fails.
     */
    public static List<CoachListDataStruct> parseJsonData(JSONArray jArray) throws JSONException
    {
        List<CoachListDataStruct> lCoachInfo = new ArrayList<CoachListDataStruct>();
        if (null != jArray) {
            for (int i=0;i<jArray.length();i++){
                // Outside the try, so an element that is not an object ends the whole parse with a
                // JSONException.
                JSONObject jDetail = jArray.getJSONObject(i);
                try{

                    long id = JsonUtils.getLong(jDetail, "id");
                    // Only an id of exactly 0 triggers this, e.g. id 0 with coach_id 7 gives 7; a
                    // nonzero id ignores coach_id.
                    if (id == 0) {
                        // fall back to coach_id when id is missing
                        id = JsonUtils.getLong(jDetail, "coach_id");
                    }
                    // coach_uid is read separately from id and kept in lUid.
                    long lUid = JsonUtils.getLong(jDetail, "coach_uid");
                    String strName = MathUtils.getString("name",jDetail);

                    // age, id_card_num, pass_rate, level and working_years use strict getters, so
                    // a missing one skips this coach; name, photo and school use
                    // MathUtils.getString.
                    int iAge = jDetail.getInt("age");
                    String strPhoto = MathUtils.getString("photo",jDetail);
                    String strIdCardNum = jDetail.getString("id_card_num");
                    String strBelongsToSchool = MathUtils.getString("belongs_to_school",jDetail);
                    double dPassRate = jDetail.getDouble("pass_rate");
                    int iLevel = jDetail.getInt("level");
                    int iWorkingYears = jDetail.getInt("working_years");

                    CoachListDataStruct mCoachInfo = new CoachListDataStruct(id,
                            lUid,
                            strName,
                            iAge,
                            strPhoto,
                            strIdCardNum,
                            strBelongsToSchool,
                            dPassRate,
                            iLevel,
                            iWorkingYears);
                    lCoachInfo.add(mCoachInfo);
                }
                catch (Exception e){
                    // The failed entry is only printed and the loop goes on with the next one.
                    e.printStackTrace();
                }
            }
        }
        else
        {
            lCoachInfo = null;
        }	
        return lCoachInfo;
    }
}

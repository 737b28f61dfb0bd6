/*
 * Builds a single coach's full profile from a detail response: parseJsonData checks retcode, reads
 * the data object's fields and passes them to the constructor, which copies the tag list into a
 * list of its own. The result is null unless retcode equals Constants.TASK_SUCCESS and every
 * required field parses.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachDetailDataStruct {
    public long lId;
    public String strName;
    public int iAge;
    public String strPhoto;
    public String strIdCardNum;
    public String strBelongsToSchool;
    public double dPassRate;
    public int iLevel;
    public int iWorkingYears;
    public String strDescription;
    public long lStudentAmountCurrent;
    public long lStudentAmountTotal;
    public List<String> lTags;

    public CoachDetailDataStruct(long lId,
                                 String strName,
                                 int iAge,
                                 String strPhoto,
                                 String strIdCardNum,
                                 String strBelongsToSchool,
                                 double dPassRate,
                                 int iLevel,
                                 int iWorkingYears,
                                 String strDescription,
                                 long lStudentAmountCurrent,
                                 long lStudentAmountTotal,
                                 List<String> lTags
                         )
    {
        this.lId = lId;
        this.strName = strName;
        this.iAge = iAge;
        this.strPhoto = strPhoto;
        this.strIdCardNum = strIdCardNum;
        this.strBelongsToSchool = strBelongsToSchool;
        this.dPassRate = dPassRate;
        this.iLevel = iLevel;
        this.iWorkingYears = iWorkingYears;
        this.strDescription = strDescription;
        this.lStudentAmountCurrent = lStudentAmountCurrent;
        this.lStudentAmountTotal = lStudentAmountTotal;
        // A new list is filled from the argument, so later changes to the caller's list do not
        // reach this object; a null argument throws NullPointerException.
        this.lTags = new ArrayList<String>();
        this.lTags.addAll(lTags);
    }

    /**
     * Throws JSONException when the text is not JSON, lacks retcode, or, on success, lacks a data
     * object; other field errors are caught below and give null.
     */
    public static CoachDetailDataStruct parseJsonData(String strJsonString) throws JSONException
    {
        JSONObject jResponse = new JSONObject(strJsonString);
        int iRetCode = jResponse.getInt("retcode");
        CoachDetailDataStruct mCoachDetailStruct =null;
        if (iRetCode == Constants.TASK_SUCCESS)
        {
            JSONObject jDetail = jResponse.getJSONObject("data");
            if (null != jDetail) {
                try{
                    long lId = jDetail.getLong("id");
                    // name and belongs_to_school go through MathUtils.getString, while the other
                    // fields use strict getters that throw when a key is missing or the wrong
                    // type.
                    String strName = MathUtils.getString("name",jDetail);
                    int iAge = jDetail.getInt("age");
                    String strPhoto = jDetail.getString("photo");
                    String strIdCardNum = jDetail.getString("id_card_num");
                    String strBelongsToSchool = MathUtils.getString("belongs_to_school",jDetail);
                    // pass_rate is kept as a double exactly as sent, with no scaling.
                    double dPassRate = jDetail.getDouble("pass_rate");
                    int iLevel = jDetail.getInt("level");
                    int iWorkingYears = jDetail.getInt("working_years");
                    String strDescription = jDetail.getString("description");
                    // Student counts are read as longs; org.json's getLong accepts 12 or "12" and
                    // returns 12.
                    long lStudentAmountCurrent = jDetail.getLong("student_amount_current");
                    long lStudentAmountTotal = jDetail.getLong("student_amount_total");
                    // Tags are not read from the response; the list is created empty, so parsed
                    // profiles start with no tags.
                    List<String> lTags = new ArrayList<String>();

                    mCoachDetailStruct = new CoachDetailDataStruct(lId,
                            strName,
                            iAge,
                            strPhoto,
                            strIdCardNum,
                            strBelongsToSchool,
                            dPassRate,
                            iLevel,
                            iWorkingYears,
                            strDescription,
                            lStudentAmountCurrent,
                            lStudentAmountTotal,
                            lTags);
                }
                catch (Exception e){
                    // The field failure is only printed, and mCoachDetailStruct stays null.
                    e.printStackTrace();
                }
            }
        }
        return mCoachDetailStruct;
    }
}

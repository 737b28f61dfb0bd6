/*
 * Turns a rating-detail response into a list of entries, each with a comment, score, creation-time
 * string and masked reviewer name.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.JsonUtils;
import com.dalvator.car.userclient.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateDetailDataStruct {
    public String strComment;
    public double dScore;
    public String strTime;
    public String strName;

    public RateDetailDataStruct(String comment, double score, String time, String name) {
        this.strComment = comment;
        this.dScore = score;
        this.strTime = time;
        this.strName = name;
    }

    /**
     * Elements are read in array order. A JSONException, such as a missing "data" array or an
     * element that is not an object, stops the loop and returns the entries built so far.
     */
    public static List<RateDetailDataStruct> parseFromJson(JSONObject data) {
        List<RateDetailDataStruct> lData = new ArrayList<>();

        try {
            JSONArray dataArray = data.getJSONArray("data");
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.getJSONObject(i);
                String comment = JsonUtils.getString(item, "comment");
                // A comment that MathUtils.isStringLegal rejects is shown as empty rather than
                // dropped, so the score and name still appear.
                if (!MathUtils.isStringLegal(comment)) {
                    comment = "";
                }
                double score = JsonUtils.getDouble(item, "score");
                String time = JsonUtils.getString(item, "created_at");
                // For example, "abc" becomes "a****", and an empty or absent name "****".
                String name = JsonUtils.getString(item, "name");
                // only the first character of the name is shown
                name = name.substring(0, Math.min(1, name.length())) + "****";
                lData.add(new RateDetailDataStruct(comment, score, time, name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lData;
    }
}

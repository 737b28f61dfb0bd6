/*
 * Holds a rating summary: the number of ratings, the average score and the leading tag names.
 * parseFromJson builds it from the "data" object of a response.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateDataStruct {
    public int iCount;
    public double dScore;
    /**
     * The list is created here and filled by copying in the constructor, so later changes to the
     * caller's list do not reach it.
     */
    public List<String> lTags = new ArrayList<>();

    public RateDataStruct(int count, double score, List<String> tags) {
        this.iCount = count;
        this.dScore = score;
        this.lTags.addAll(tags);
    }

    /**
     * Only the first TAGS_COUNT_LIMIT tags are kept when the array is longer, and shorter arrays
     * are taken whole. A missing "data" object or "tags" array, or a tag that is not an object,
     * throws JSONException. That exception is caught and null is returned, so callers must check
     * for null.
     */
    public static RateDataStruct parseFromJson(JSONObject data) {
        RateDataStruct rateDataStruct = null;
        try {
            JSONObject jsonObject = data.getJSONObject("data");
            int count = JsonUtils.getInt(jsonObject, "count");
            double score = JsonUtils.getDouble(jsonObject, "score");

            List<String> tags = new ArrayList<>();
            JSONArray tagArray = jsonObject.getJSONArray("tags");
            int limit;
            if (tagArray.length() > Constants.TAGS_COUNT_LIMIT) {
                limit = Constants.TAGS_COUNT_LIMIT;
            } else {
                limit = tagArray.length();
            }
            for (int i = 0; i < limit; i++) {
                tags.add(JsonUtils.getString(tagArray.getJSONObject(i), "name"));
            }

            rateDataStruct = new RateDataStruct(count, score, tags);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rateDataStruct;
    }
}

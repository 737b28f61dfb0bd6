/*
 * Downloads comment tags for coaches and schools in one request and stores three lists in static
 * CarApplication fields, with no listener callback. Coach and school tags are kept apart, and a
 * third order list merges them without duplicates. Other code must read those fields only after
 * this task has finished.
 */
package com.dalvator.car.userclient.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 获取评价标签 
 *
 */
public class GetTagsTask extends AsyncTask<Void, Void, Void> 
{
	private static final String TAG = "GetTagsTask";
	private int retCode;
	
	@Override
	protected Void doInBackground(Void... arg0) 
	{
		String strUrl = Constants.COMMENT_TAGS_POST_URL;
		// Requests both tag groups at once. The reply's data object is expected to hold COACH and
		// SCHOOL arrays.
		String strParam = "type=COACH|SCHOOL";
		String strData = HttpUtils.sendPost(strUrl, strParam);
		Log.i(TAG, "result:" + strData);
		try {
			JSONObject jsonData = new JSONObject(strData);
			retCode = jsonData.getInt("retcode");
			JSONObject data = jsonData.getJSONObject("data");
			// Reached only if the data object exists. Otherwise the CarApplication lists are left
			// as they were.
			parseTags(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void args) 
	{
		
	}
	
	/**
	 * Builds the order list as coach tags followed by school tags not already present. For
	 * example, COACH [a,b] and SCHOOL [b,c] give [a,b,c].
	 */
	private void parseTags(JSONObject jsonObject)
	{		
		List<String> lCoachTags = getTags(jsonObject, "COACH");
		List<String> lSchoolTags = getTags(jsonObject, "SCHOOL");
		List<String> lOrderTags = new ArrayList<String>();
		lOrderTags.addAll(lCoachTags);
		for(int i = 0; i < lSchoolTags.size(); ++i) {
			String tag = lSchoolTags.get(i);
			if(!lOrderTags.contains(tag)) {
				lOrderTags.add(tag);
			}
		}
		
		CarApplication.lCoachTags = lCoachTags;
		CarApplication.lSchoolTags = lSchoolTags;
		CarApplication.lOrderTags = lOrderTags;
	}
	
	/**
	 * Collects each entry's name in array order, skipping repeats. A missing key or a malformed
	 * entry stops collection and returns the names gathered so far, which may be an empty list.
	 */
	private List<String> getTags(JSONObject jsonObject, String strType)
	{
		List<String> lTags = new ArrayList<String>();
		try {
			JSONArray tagArray = jsonObject.getJSONArray(strType);
			for(int i = 0; i < tagArray.length(); ++i) {
				JSONObject tagObject = tagArray.getJSONObject(i);
				String tag = tagObject.getString("name");
				if(!lTags.contains(tag)) {
					lTags.add(tag);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return lTags;
	}
}

/*
 * Builds driving-school list entries from a JSON array and converts an entry into database column
 * values. parseJsonData reads each array element and passes it to the constructor, adding a
 * display distance computed from the entry's coordinates. convertData then maps the stored fields
 * to column names for insertion.
 */
package com.dalvator.car.userclient.datastruct;

import android.content.ContentValues;

import com.dalvator.car.userclient.utils.JsonUtils;
import com.dalvator.car.userclient.utils.MathUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolListDataStruct implements Serializable{
	
	public long lId;
	public String strName;
	public String strAddress;
	public double dLongitude;
	public double dLatitude;
	public int iCoachAmount;
	public int iCarAmount;
	public double dPassRate;
	public String strLogo;
	public int    iIsBranch;
	public String strTitle;
	/**
	 * Derived by parseJsonData from the latitude and longitude rather than read from the reply,
	 * and not written out by convertData.
	 */
	public String strDistance;
	public int    iPrice;
	public double dScore;
	
	public SchoolListDataStruct(long       id,
							 String     name,
							 String     address,
							 double     longitude,
							 double     latitude,
							 int    	coach_amount,
							 int    	car_amount,
							 double     pass_rate,
							 String     logo_url,
							 int        is_branch,
							 String     title,
							 String     strDistance,
							 int        iPrice,
							 double     dScore) {
		this.lId = id;
		this.strName  = name;
		this.strAddress = address;
		this.dLongitude = longitude;
		this.dLatitude = latitude;
		this.iCoachAmount = coach_amount;
		this.iCarAmount = car_amount;
		this.dPassRate = pass_rate;
		this.strLogo = logo_url;
		this.iIsBranch = is_branch;
		this.strTitle = title;
		this.strDistance = strDistance;
		this.iPrice = iPrice;
		this.dScore = dScore;
	}
	
	/**
	 * A null array yields null, not an empty list, so callers must handle both. Each element is
	 * read inside its own try, so a bad entry is printed and skipped and the list can be shorter
	 * than the array: three elements with one missing "pass_rate" give two entries.
	 */
	public static List<SchoolListDataStruct> parseJsonData(JSONArray jsonSchoolProfileArray) throws JSONException {
		List<SchoolListDataStruct> lSchoolProfile = new ArrayList<SchoolListDataStruct>();
		if (jsonSchoolProfileArray == null) {
			return null;
		}
		for (int index = 0; index < jsonSchoolProfileArray.length(); index++) {
			// Fetched outside the try, so an element that is not a JSON object aborts the whole
			// parse with JSONException instead of being skipped.
			JSONObject singleJsonObject = jsonSchoolProfileArray.getJSONObject(index);
			try {
				long   id = singleJsonObject.getLong("id");
				String name = MathUtils.getString("name", singleJsonObject);
				String address = MathUtils.getString("address", singleJsonObject);
				double longitude = singleJsonObject.getDouble("longitude");
				double latitude  = singleJsonObject.getDouble("latitude");
				int    coach_amount = singleJsonObject.getInt("coach_amount");
				int    car_amount   = singleJsonObject.getInt("car_amount");
				double pass_rate = singleJsonObject.getDouble("pass_rate");
				String logo_url = singleJsonObject.getString("logo");
				int    is_branch = singleJsonObject.getInt("is_branch");
				String branch_title = MathUtils.getString("title", singleJsonObject);
				//compute distance
				String distance_str = MathUtils.getDistanceString(latitude, longitude);
				int    price_result = JsonUtils.getInt(singleJsonObject, "price");
				double dScore = JsonUtils.getDouble(singleJsonObject, "score");
				SchoolListDataStruct school = new SchoolListDataStruct(id,
																  name,
																  address,
																  longitude,
																  latitude,
																  coach_amount,
																  car_amount,
																  pass_rate,
																  logo_url,
																  is_branch,
																  branch_title,
																  distance_str,
																  price_result,
																  dScore);
				lSchoolProfile.add(school);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return lSchoolProfile;
	}
	
	/**
	 * Column names differ from the JSON keys in places: the price is stored as "fee" and the
	 * branch title as "school_title". strDistance is not stored, so a row read back carries no
	 * distance.
	 */
	public ContentValues convertData() {
		ContentValues value = new ContentValues();
		value.put("id", lId);
		value.put("school_name", strName);
		value.put("school_address", strAddress);
		value.put("school_longitude", dLongitude);
		value.put("school_latitude", dLatitude);
		value.put("coach_amount", iCoachAmount);
		value.put("car_amount", iCarAmount);
		value.put("pass_rate", dPassRate);
		value.put("logo_url", strLogo);
		value.put("is_branch", iIsBranch);
		value.put("school_title", strTitle);
		value.put("fee", iPrice);
		value.put("score", dScore);
		return value;
	}
	
}

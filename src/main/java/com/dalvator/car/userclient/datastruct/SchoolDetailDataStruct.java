/*
 * Turns a server reply string into one driving-school detail record whose public fields are filled
 * only through the constructor. parseJsonData checks the reply's status code first, then reads
 * each detail from the "data" object and passes them to the constructor in a fixed argument order.
 * Callers get null both when the status is not success and when any field read fails. A malformed
 * reply or a missing status code raises JSONException to the caller instead.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.JsonUtils;
import com.dalvator.car.userclient.utils.MathUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolDetailDataStruct {
	public long lId;
	public String strName;
	public String strAddress;
	public double dLongitude;
	public double dLatitude;
	public int iCoachAmount;
	public int iCarAmount;
	public double dPassRate;
	public String strLogo;
	public String strImage;
	public String strTel;
	public long   lStudentAmountCurrent;
	public long   lStudentAmountTotal;
	public String strAdsImage;
	public String strAdsUrl;
	public String strAdsTitle;
	public int    iPrice;
	
	/**
	 * Arguments are positional and several share a type, so swapping two String or double
	 * arguments still compiles but mislabels fields; keep the order in step with the call in
	 * parseJsonData.
	 */
	public SchoolDetailDataStruct(long       id,
							 String     name,
							 String     address,
							 double     longitude,
							 double     latitude,
							 int    	coach_amount,
							 int    	car_amount,
							 double     pass_rate,
							 String     logo_url,
							 String     image_url,
							 String     tel,
							 long	    student_amount_current,
							 long		student_amount_total,
							 String     strAdsImage,
							 String		strAdsUrl,
							 String		strAdsTitle,
							 int        iPrice) {
		this.lId = id;
		this.strName  = name;
		this.strAddress = address;
		this.dLongitude = longitude;
		this.dLatitude = latitude;
		this.iCoachAmount = coach_amount;
		this.iCarAmount = car_amount;
		this.dPassRate = pass_rate;
		this.strLogo = logo_url;
		this.strImage = image_url;
		this.strTel  = tel;
		this.lStudentAmountCurrent = student_amount_current;
		this.lStudentAmountTotal   = student_amount_total;
		this.strAdsImage = strAdsImage;
		this.strAdsUrl   = strAdsUrl;
		this.strAdsTitle = strAdsTitle;
		this.iPrice = iPrice;
	}
	
	/**
	 * The JSONObject constructor and the retcode read sit outside the try, so a bad envelope
	 * propagates as JSONException; only failures while reading the data fields are swallowed.
	 */
	public static SchoolDetailDataStruct parseJsonData(String strJsonString) throws JSONException {
		JSONObject jsonSchoolProfileData = new JSONObject(strJsonString);
		int retcode = jsonSchoolProfileData.getInt("retcode");
		if (retcode != Constants.TASK_SUCCESS) {
			return null;
		}
		JSONObject data_obj = jsonSchoolProfileData.getJSONObject("data");
		if (data_obj == null ) {
			return null;
		}
		// Stays null unless every read below succeeds, so one absent or wrongly typed key (for
		// example a missing "contact_phone") yields null for the whole record rather than a partly
		// filled one.
		SchoolDetailDataStruct profile = null;
		try {
			long   id = data_obj.getLong("id");
			// Name and address go through a helper rather than the direct getter, as do "images"
			// and "hq_price" below; the other keys use the org.json getters, which throw when the
			// key is absent.
			String name = MathUtils.getString("name", data_obj);
			String address = MathUtils.getString("address", data_obj);
			double longitude = data_obj.getDouble("longitude");
			double latitude  = data_obj.getDouble("latitude");
			int    coach_amount = data_obj.getInt("coach_amount");
			int    car_amount   = data_obj.getInt("car_amount");
			double pass_rate = data_obj.getDouble("pass_rate");
			String logo_url = data_obj.getString("logo");
			String image_url = JsonUtils.getString(data_obj, "images");
			String tel = data_obj.getString("contact_phone");
			long   student_amount_current = data_obj.getLong("student_amount_current");
			long   student_amount_total   = data_obj.getLong("student_amount_total");
			String strAdsImage = data_obj.getString("ads_image");
			String strAdsUrl   = data_obj.getString("ads_redirect_url");
			String strAdsTitle = data_obj.getString("ads_title");
			int    price       = JsonUtils.getInt(data_obj, "hq_price");
			profile = new SchoolDetailDataStruct(id,
					name,
					address,
					longitude,
					latitude,
					coach_amount,
					car_amount,
					pass_rate,
					logo_url,
					image_url,
					tel,
					student_amount_current,
					student_amount_total,
					strAdsImage,
					strAdsUrl,
					strAdsTitle,
					price);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return profile;
	}
	
	
	
}

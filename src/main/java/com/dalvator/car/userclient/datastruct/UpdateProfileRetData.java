/*
 * Reads the photo, nickname and status returned after a profile update from the reply's "data"
 * object.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileRetData {
	public String strPhoto;
	public String strNick;
	public String strStatus;

	public UpdateProfileRetData(String strPhoto, String strNick, String strStatus) {
		this.strPhoto = strPhoto;
		this.strNick = strNick;
		this.strStatus = strStatus;
	}

	/**
	 * Returns null when "data" is absent or not an object, because getJSONObject throws and the
	 * catch leaves retProfile null; the three fields are read through the JsonUtils helpers.
	 */
	public static UpdateProfileRetData parseFromJson(JSONObject jsonProfile) {
		UpdateProfileRetData retProfile = null;
		try {
			JSONObject profile_info = jsonProfile.getJSONObject("data");
			if (profile_info == null) {
				return null;
			}
			String strPhoto = JsonUtils.getString(profile_info, "photo");
			String strNick = JsonUtils.getString(profile_info, "nick");
			String strStatus = JsonUtils.getString(profile_info, "status");
			retProfile = new UpdateProfileRetData(strPhoto, strNick, strStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retProfile;
	}
}

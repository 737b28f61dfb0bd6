/*
 * Holds a learner's profile: identity, linked coach and school, exam and study progress, and four
 * per-subject texts. parseFromJson starts from the no-argument defaults and, once every read
 * succeeds, replaces them with an instance built from the reply's "data" object. Several values
 * are reshaped on the way in: raw counts are divided into whole units, a zero exam status becomes
 * 1, and one user status replaces the phone text.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.utils.JsonUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileInfo {
	private static final String TAG = "UserProfileInfo";
	public long    lCoachId;
	public String  strCoachName;
	public long    lSchoolId;
	public String  strSchoolTitle;
	public String  strBirthDay;
	public String  strIdCardId;
	public String  strLearnCardId;
	public String  strName;
	public String  strPhoto;
	public String  strNick;
	public String  strPhone;
	public int     iSex;
	public long    lId;
	public String  strUserStatus;
	/**
	 * Defaults to 1, and parseFromJson also turns a parsed 0 into 1, so a profile from that method
	 * never holds 0 here.
	 */
	public int     iExamStatus;
	public int     iStudyHours;
	public int     iStudyKMs;
	public String  strSubjInfo1;
	public String  strSubjInfo2;
	public String  strSubjInfo3;
	public String  strSubjInfo4;
	public int     iEditable;
	/**
	 * Uses empty strings and zeros rather than nulls, with iExamStatus and iEditable both 1;
	 * parseFromJson returns exactly these values when a JSONException interrupts parsing.
	 */
	public UserProfileInfo() {
		lCoachId = 0;
		strCoachName = "";
		lSchoolId  = 0;
		strSchoolTitle = "";
		strBirthDay = "";
		strIdCardId = "";
		strLearnCardId = "";
		strName = "";
		strPhoto = "";
		strNick = "";
		strPhone = "";
		iSex = 0;
		lId = 0;
		strUserStatus = "";
		iExamStatus = 1;
		iStudyHours = 0;
		iStudyKMs = 0;
		strSubjInfo1 = "";
		strSubjInfo2 = "";
		strSubjInfo3 = "";
		strSubjInfo4 = "";
		iEditable = 1;
	}
	
	/**
	 * Positional arguments with many adjacent Strings and longs; mixing up, say, coach_id and
	 * school_id still compiles, so keep the call in parseFromJson in the same order.
	 */
	public UserProfileInfo( long       coach_id,
            			String     coach_name,
            			long       school_id,
            			String     school_title,
			            String     birth_day,
			            String     id_card_id,
			            String     learn_card_id,
			            String     name,
			            String     photo,
			            String     nick,
			            String     phone,
			            int        sex,
			            long       id,
			            String     user_status,
			            int        exam_status,
			            int        study_hours,
			            int        study_kms,
			            String     subj_info_1,
			            String     subj_info_2,
			            String     subj_info_3,
			            String     subj_info_4,
			            int        editable) {
		this.lCoachId = coach_id;
		this.strCoachName = coach_name;
		this.lSchoolId = school_id;
		this.strSchoolTitle = school_title;
		this.strBirthDay = birth_day;
		this.strIdCardId = id_card_id;
		this.strLearnCardId = learn_card_id;
		this.strName = name;
		this.strPhoto = photo;
		this.strNick = nick;
		this.strPhone = phone;
		this.iSex = sex;
		this.lId  = id;
		this.strUserStatus = user_status;
		this.iExamStatus = exam_status;
		this.iStudyHours = study_hours;
		this.iStudyKMs = study_kms;
		this.strSubjInfo1 = subj_info_1;
		this.strSubjInfo2 = subj_info_2;
		this.strSubjInfo3 = subj_info_3;
		this.strSubjInfo4 = subj_info_4;
		this.iEditable = editable;
	}
	
	/**
	 * Never returns null: the result is either the parsed profile or the defaults from the
	 * no-argument constructor.
	 */
	public static UserProfileInfo parseFromJson(JSONObject jsonProfile) {
		UserProfileInfo profileInfo = new UserProfileInfo();
		try { 
			String   strSubjInfo1   = "";
			String   strSubjInfo2   = "";
			String   strSubjInfo3   = "";
			String   strSubjInfo4   = "";
			// getJSONObject throws when "data" is absent, which falls to the catch and returns the
			// default instance.
			JSONObject profile_info = jsonProfile.getJSONObject("data");
			String   strName        = JsonUtils.getString(profile_info, "name");
			String   strNick        = JsonUtils.getString(profile_info, "nick");
			String   strPhoto       = JsonUtils.getString(profile_info, "photo");
			String   strUserStatus  = JsonUtils.getString(profile_info, "user_status");
			String   strCoachName   = JsonUtils.getString(profile_info,
					"belongs_to_coach_name");
			String strSchoolTitle   = JsonUtils.getString(profile_info,
					"belongs_to_school_title");
			String strIdCardId      = JsonUtils.getString(profile_info,
					"id_card_num");
			String strLearnCardId   = JsonUtils.getString(profile_info,
					"learn_card_num");
			String strPhone         = JsonUtils.getString(profile_info, "phone");
			String strBirthday      = JsonUtils.getString(profile_info,"birthday");
			int    iSex             = JsonUtils.getInt(profile_info, "sex");
			long   lId              = JsonUtils.getLong(profile_info, 
					                         "user_id");
			int      iExamStatus   = JsonUtils.getInt(profile_info, "status");
			if (iExamStatus == 0) {
				iExamStatus = 1;
			}
			long     lCoachId      = JsonUtils.getLong(profile_info, 
					                          "belongs_to_coach_id");
			long     lSchoolId     = JsonUtils.getLong(profile_info, 
					                          "belongs_to_school_id");
			// Integer division truncates: 150 minutes gives 2 hours, and 59 gives 0.
			int      iStudyHours   = JsonUtils.getInt(profile_info, 
					                          "minutes") / 60;
		    // Also truncates: a value of 2500 gives 2, and 999 gives 0.
		    int      iStudyKMs     = JsonUtils.getInt(profile_info,
		    		                          "miles") / 1000; 
		    // Checked with has and isNull first because getJSONObject would throw on an absent or
		    // null value and discard the whole profile.
		    if (profile_info.has("learn_stardard") && 
		    		!profile_info.isNull("learn_stardard")) {
		    	JSONObject subjectInfo = profile_info.getJSONObject("learn_stardard");
				// Keys arrive in whatever order the object yields them, so each is matched by
				// name; a subject whose key is absent keeps the empty string set above.
				Iterator<String> tags = subjectInfo.keys();
				while (tags.hasNext()) {
					String strTag = tags.next();
					JSONObject info_obj = subjectInfo.getJSONObject(strTag);
					if ( strTag.equals("1")) {
						strSubjInfo1 = JsonUtils.getString(info_obj,"info");
					} else if (strTag.equals("2")) {
						strSubjInfo2 = JsonUtils.getString(info_obj,"info");
				    } else if (strTag.equals("3")) {
				    	strSubjInfo3 = JsonUtils.getString(info_obj,"info");
				    } else if (strTag.equals("4")) {
				    	strSubjInfo4 = JsonUtils.getString(info_obj,"info");
				    } else {
				    	// Any key other than "1" to "4" aborts parsing with an exception that the
				    	// JSONException catch does not handle, so it reaches the caller.
				    	throw new IllegalArgumentException("illegal_argment_exception");
				    }
				}
		    }
			
			// When the status still awaits phone verification, the parsed phone is replaced with a
			// fixed display text; this runs after the phone read, so the replacement wins.
			if (strUserStatus.contains("PHONE_TO_BE_VERIFIED")) {
				strPhone = "未绑定手机号";
			}
			int  iEditable = JsonUtils.getInt(profile_info, "learn_status_editable");
			
			profileInfo = new UserProfileInfo(lCoachId,
											  strCoachName,
											  lSchoolId,
											  strSchoolTitle,
											  strBirthday,
											  strIdCardId,
											  strLearnCardId,
					                          strName,
					                          strPhoto,
					                          strNick,
					                          strPhone,
					                          iSex,
					                          lId,
					                          strUserStatus,
					                          iExamStatus,
					                          iStudyHours,
					                          iStudyKMs,
					                          strSubjInfo1,
					                          strSubjInfo2,
					                          strSubjInfo3,
					                          strSubjInfo4,
					                          iEditable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return profileInfo;
	}
}

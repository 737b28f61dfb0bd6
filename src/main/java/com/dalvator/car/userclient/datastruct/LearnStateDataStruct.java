/*
 * Builds the learning timeline that a list shows, as a flat list of entries whose iType tells what
 * kind of card each is. parseFromJson reads the exam stage and edit flag from the shared
 * CarApplication.userProfileInfo, then adds up to two header entries. It then walks subjects from
 * the current one down to 1 and, for each subject, adds that subject's posts followed by a title
 * entry carrying its progress ratio. The private helpers map a subject number to display strings,
 * and getPostType maps a post's type string to a card type.
 */
package com.dalvator.car.userclient.datastruct;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.utils.Constants;
import com.dalvator.car.userclient.utils.JsonUtils;
import com.dalvator.car.userclient.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LearnStateDataStruct {
    public String strMessage;
    public List<String> lstUri;
    public int iType;
    public float ratio;
    public String strSubject;

    public String strTime;
    public String strDate;

    public int iMinutes;
    public int iMiles;
    public String strLocation;

    /**
     * The time argument is turned into an hour string and a date string through TimeUtils. Header
     * and title entries pass 0 here, so their strTime and strDate hold whatever TimeUtils gives
     * for 0.
     */
    public LearnStateDataStruct(String message, List<String> uri, int type, float ratio,
                                String subjName, long time, int minutes, int miles, String location) {
        this.strMessage = message;
        this.lstUri = uri;
        this.iType = type;
        this.ratio = ratio;
        this.strSubject = subjName;

        this.strTime = TimeUtils.convertTimeToHour(time);
        this.strDate = TimeUtils.convertDateToString(time);

        this.iMinutes = minutes;
        this.iMiles = miles;
        this.strLocation = location;
    }

    /**
     * Entries come out in this order: an optional start-next card, an optional post-new card, then
     * for k = current subject down to 1, the posts of subject k and then the title card of subject
     * k. For example, with iExamStatus 2 the tail is the posts of 2, title 2, the posts of 1,
     * title 1. A JSONException stops parsing and returns the entries added so far.
     */
    public static List<LearnStateDataStruct> parseFromJson(JSONObject data) {
        List<LearnStateDataStruct> lstData = new ArrayList<>();

        // This still holds the unmapped status, so getStartNext below sees -1 before it is turned
        // into 4.
        int curSubject = CarApplication.userProfileInfo.iExamStatus;
        if (CarApplication.userProfileInfo.iEditable == 1) {
            LearnStateDataStruct startNext = getStartNext(curSubject);
            if (startNext != null) {
                lstData.add(startNext);
            }
        }

        // -1 means all exams are finished
        if (CarApplication.userProfileInfo.iExamStatus != -1) {
            LearnStateDataStruct postNew = new LearnStateDataStruct(
                    null, null, Constants.MESSAGE_TYPE_POST_NEW, 0.0f,
                    "", 0, 0, 0, "");
            lstData.add(postNew);
        }

        try {
            // A finished user (-1) is shown all four subjects, so the loops start at 4.
            if (curSubject == -1) {
                curSubject = 4;
            }

            // When there is no "data" object, only title cards are built. The current subject gets
            // ratio 0 and each earlier subject gets 100.
            if (!data.has("data") || data.isNull("data") || !(data.get("data") instanceof JSONObject)) {
                for (int k = curSubject; k > 0; k-- ) {
                    float ratio = (k == curSubject) ? 0.0f : 100.0f;
                    LearnStateDataStruct dataStruct = new LearnStateDataStruct(
                            getSubjectInfo(k), null, Constants.MESSAGE_TYPE_INFO_TITLE, ratio,
                            getSubjectTitle(k), 0,
                            0, 0, "");
                    lstData.add(dataStruct);
                }

                return lstData;
            }

            JSONObject jObject = data.getJSONObject("data");
            for (int k = curSubject; k > 0; k-- ) {
                String key = "" + k;
                // Earlier subjects count as complete (100). The current subject starts at 0 and
                // keeps that value unless its entry below gives a progress ratio.
                float ratio = (k == curSubject) ? 0.0f : 100.0f;
                if (jObject.has(key) && !jObject.isNull(key)) {
                    JSONObject item = jObject.getJSONObject(key);
                    // A subject object without a "state" array throws JSONException here, which
                    // ends parsing for all remaining subjects.
                    JSONArray postArray = item.getJSONArray("state");
                    for (int i = 0; i < postArray.length(); i++) {
                        JSONObject postItem = postArray.getJSONObject(i);

                        int type = getPostType(postItem);
                        String strMessage = "";
                        long time = JsonUtils.getLong(postItem, "time");

                        // Only STATE and TIME_MILE posts are turned into entries, and any other
                        // type adds nothing.
                        if (JsonUtils.getString(postItem, "type").equals("STATE")) {
                            strMessage = JsonUtils.getString(postItem, "description");
                            List<String> lstUrl = new ArrayList<>();
                            if (!postItem.isNull("photo") && (postItem.get("photo") instanceof JSONArray)) {
                                JSONArray urlArray = postItem.getJSONArray("photo");
                                for (int j = 0; j < urlArray.length(); j++) {
                                    String strUrl = (String)urlArray.get(j);
                                    // A relative path is made absolute by prefixing the host
                                    // constant, so "/img/a.jpg" becomes DALVATOR_HOST_NAME +
                                    // "/img/a.jpg". Any string containing "http" is kept as is.
                                    if (!strUrl.contains("http")) {
                                        strUrl = Constants.DALVATOR_HOST_NAME + strUrl;
                                    }
                                    lstUrl.add(strUrl);
                                }
                            }
                            String location = JsonUtils.getString(postItem, "location");
                            LearnStateDataStruct dataStruct = new LearnStateDataStruct(
                                    strMessage, lstUrl, type, 0.0f, "",
                                    time, 0, 0, location);
                            lstData.add(dataStruct);
                        } else if (JsonUtils.getString(postItem, "type").equals("TIME_MILE")) {
                            int minutes = JsonUtils.getInt(postItem, "minutes");
                            int miles = JsonUtils.getInt(postItem, "mileage");
                            // A TIME_MILE post with both values 0 adds no entry.
                            if (minutes != 0 || miles != 0) {
                                LearnStateDataStruct dataStruct = new LearnStateDataStruct(
                                        strMessage, null, type, 0.0f, "",
                                        time, minutes, miles, "");
                                lstData.add(dataStruct);
                            }
                        }
                    }

                    if (k == curSubject) {
                        // The server ratio is a fraction that is scaled to a percentage, so 0.35
                        // becomes 35.0. If the progress object is missing, the ratio is 0.
                        if (item.has("progress") && !item.isNull("progress") && (item.get("progress") instanceof JSONObject)) {
                            JSONObject progress = item.getJSONObject("progress");
                            ratio = (float)JsonUtils.getDouble(progress, "ratio") * 100;
                        } else {
                            ratio = 0.0f;
                        }
                    }
                }
                // The title card is added after the subject's posts, whether or not the subject
                // had an entry in "data".
                LearnStateDataStruct dataStruct = new LearnStateDataStruct(
                        getSubjectInfo(k), null, Constants.MESSAGE_TYPE_INFO_TITLE, ratio,
                        getSubjectTitle(k), 0,
                        0, 0, "");
                lstData.add(dataStruct);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  lstData;
    }

    /**
     * STATE maps to 2 and TIME_MILE to 1. Any other type gives -1, and parseFromJson skips that
     * post.
     */
    private static int getPostType(JSONObject postItem) {
        int type;
        String strType = JsonUtils.getString(postItem, "type");
        if (strType.equals("STATE")) {
            type = Constants.MESSAGE_TYPE_ACTIVITY;
        } else if (strType.equals("TIME_MILE")) {
            type = Constants.MESSAGE_TYPE_PROGRESS;
        } else {
            type = -1;
        }
        return type;
    }

    /**
     * Returns the per-subject info string from the user profile for subjects 1 to 4. Any other
     * value, including -1, gives "".
     */
    private static String getSubjectInfo(int examStatus) {
        String strSubjInfo;
        switch (examStatus) {
            case 1:
                strSubjInfo = CarApplication.userProfileInfo.strSubjInfo1;
                break;
            case 2:
                strSubjInfo = CarApplication.userProfileInfo.strSubjInfo2;
                break;
            case 3:
                strSubjInfo = CarApplication.userProfileInfo.strSubjInfo3;
                break;
            case 4:
                strSubjInfo = CarApplication.userProfileInfo.strSubjInfo4;
                break;
            default:
                strSubjInfo = "";
        }
        return strSubjInfo;
    }

    /**
     * Maps 1 to 4 to their subject titles and -1 to its own title, and any other value to "".
     */
    private static String getSubjectTitle(int examStatus) {
        String strTitle;
        switch (examStatus) {
            case 1:
                strTitle = "科目一";
                break;
            case 2:
                strTitle = "科目二";
                break;
            case 3:
                strTitle = "科目三";
                break;
            case 4:
                strTitle = "科目四";
                break;
            case -1:
                strTitle = "结束";
                break;
            default:
                strTitle = "";
        }
        return strTitle;
    }

    /**
     * Returns the title of the stage that follows examStatus. Both 4 and -1 give the same closing
     * title, and an unknown value gives "".
     */
    private static String getNextSubject(int examStatus) {
        String strSubject;
        switch (examStatus) {
            case 1:
                strSubject = "科目二";
                break;
            case 2:
                strSubject = "科目三";
                break;
            case 3:
                strSubject = "科目四";
                break;
            case 4:
                strSubject = "结束";
                break;
            case -1:
                strSubject = "结束";
                break;
            default:
                strSubject = "";
        }
        return strSubject;
    }

    /**
     * Under 60 minutes, the count is shown in minutes. From 60 up, it is shown in hours with one
     * decimal, so 90 gives "1.5" followed by the hour unit.
     */
    private static String getStudyTime(int min) {
        String strTime = "";
        if (min < 60) {
            strTime = min + "分钟";
        } else {
            strTime = String.format("%.1f", (float)min / 60) + "小时";
        }
        return strTime;
    }

    /**
     * Status 4 uses FINISH_ALL_SUBJECT, -1 uses a fixed message, and every other status uses
     * OPEN_NEXT_SUBJECT. The card always carries ratio 100 and the next stage's title as its
     * subject.
     */
    private static LearnStateDataStruct getStartNext(int curSubject) {
        String startNextMessage;
        switch (curSubject) {
            case 4:
                startNextMessage = Constants.FINISH_ALL_SUBJECT;
                break;
            case -1:
                startNextMessage = "你已经通过所有的考试啦！";
                break;
            default:
                startNextMessage = Constants.OPEN_NEXT_SUBJECT;
        }
        LearnStateDataStruct startNext = new LearnStateDataStruct(
                startNextMessage, null, Constants.MESSAGE_TYPE_START_NEXT, 100.0f,
                getNextSubject(curSubject), 0, 0, 0, "");
        return startNext;
    }
}

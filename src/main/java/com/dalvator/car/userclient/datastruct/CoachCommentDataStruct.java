/*
 * Packages a coach rating, comment text, tag list and exam type for submission, URL-encoding each
 * tag as UTF-8 and storing the tags as a JSONArray.
 */
package com.dalvator.car.userclient.datastruct;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CoachCommentDataStruct {
    public float fScore;
    public String strContent;
    public JSONArray lTags;
    public int iExamType;

    public CoachCommentDataStruct(
            float score,
            String content,
            List<String> tags,
            int examType
    )
    {
        this.fScore = score;
        this.strContent = content;
        List<String> urlEncodeList = new ArrayList<>();
        // tags must not be null; each entry is encoded in order, e.g. a tag "a b" becomes "a+b",
        // and one that fails encoding is left out.
        for (int i = 0; i < tags.size(); i ++) {
            try {
                urlEncodeList.add(URLEncoder.encode(tags.get(i),"UTF-8"));    	// the URL encoded string
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        this.lTags = new JSONArray(urlEncodeList);

        this.iExamType = examType;
    }
}

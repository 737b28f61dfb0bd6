/*
 * Holds the values sent when rating a school: a score, the comment text and the tags. The
 * constructor URL-encodes each tag in UTF-8, so "a b" becomes "a+b", and wraps them in a
 * JSONArray.
 */
package com.dalvator.car.userclient.datastruct;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SchoolCommentDataStruct {
    public float fScore;
    public String strContent;
    public JSONArray lTags;

    /**
     * tags must not be null. An empty list gives an empty JSONArray, and the tags keep their given
     * order.
     */
    public SchoolCommentDataStruct(float score, String content, List<String> tags) {
        this.fScore = score;
        this.strContent = content;

        List<String> urlEncodeList = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            try {
                urlEncodeList.add(URLEncoder.encode(tags.get(i), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        this.lTags = new JSONArray(urlEncodeList);
    }
}

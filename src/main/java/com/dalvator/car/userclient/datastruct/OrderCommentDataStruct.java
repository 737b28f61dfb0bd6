/*
 * Holds the values sent when rating an order. The constructor URL-encodes each tag and wraps the
 * tags in a JSONArray ready for a request body.
 */
package com.dalvator.car.userclient.datastruct;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OrderCommentDataStruct {
    public long lOrderId;
    public float fScore;
    public String strContent;
    public JSONArray lTags;

    /**
     * tags must not be null, and an empty list yields an empty array. Each tag is encoded with
     * URLEncoder in UTF-8, so "a b" becomes "a+b".
     */
    public OrderCommentDataStruct(long orderId, float score, String content, List<String> tags) {
        this.lOrderId = orderId;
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

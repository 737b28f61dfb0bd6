/*
 * Holds one comment on a coach: a name, a score, a date kept as a string, and the text, all set by
 * the constructor.
 */
package com.dalvator.car.userclient.datastruct;

public class CoachCommentDetail {
    public String strName;
    public float fScore;
    public String strDate;
    public String strContent;

    public CoachCommentDetail(
            String name,
            float score,
            String date,
            String content
    )
    {
        this.strName = name;
        this.fScore = score;
        this.strDate = date;
        this.strContent = content;
    }
}

/*
 * Holds the single coach id sent when requesting coach details.
 */
package com.dalvator.car.userclient.datastruct;

public class CoachDetailRequestParam {
    public long lId;

    public CoachDetailRequestParam(long lId)
    {
        this.lId = lId;
    }
}

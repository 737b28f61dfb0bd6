/*
 * Holds paging values, an offset and a limit, plus the school id for a coach list request.
 */
package com.dalvator.car.userclient.datastruct;

public class CoachListRequestParam {
    public int iOffset;
    public int iLimit;
    public long lSchoolId;

    public CoachListRequestParam(int iOffset,int iLimit,long lSchoolId)
    {
        this.iOffset = iOffset;
        this.iLimit = iLimit;
        this.lSchoolId = lSchoolId;
    }
}

package com.dalvator.car.userclient.datastruct;

/**
 * Holds the parameters of a rating-detail request: a type string, an id and the paging offset and
 * limit.
 */
public class RateDetailRequestParam {
    public String strType;
    public long lId;
    public int iOffset;
    public int iLimit;

    public RateDetailRequestParam(String type, long id, int offset, int limit) {
        this.strType = type;
        this.lId = id;
        this.iOffset = offset;
        this.iLimit = limit;
    }
}

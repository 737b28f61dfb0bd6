/*
 * Holds a type string and an id for a rate request.
 */
package com.dalvator.car.userclient.datastruct;

public class GetRateRequestParam {
    public String strType;
    public long lId;

    public GetRateRequestParam(String strType,long lId)
    {
        this.strType = strType;
        this.lId = lId;
    }
}

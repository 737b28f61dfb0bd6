/*
 * Holds the single id sent when requesting a branch list.
 */
package com.dalvator.car.userclient.datastruct;

public class BranchListRequestParam {
    public long lId;

    public BranchListRequestParam(long lId)
    {
        this.lId = lId;
    }
}

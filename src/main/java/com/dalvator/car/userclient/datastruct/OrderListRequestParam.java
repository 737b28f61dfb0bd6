package com.dalvator.car.userclient.datastruct;

/**
 * Holds the paging offset and limit and a type string for an order-list request.
 */
public class OrderListRequestParam {
    public int iOffset;
    public int iLimit;
    public String type;

    public OrderListRequestParam(int offset, int limit, String type) {
        this.iOffset = offset;
        this.iLimit = limit;
        this.type = type;
    }
}

package com.dalvator.car.userclient.datastruct;

/**
 * Holds an order id and the new status string for an order-update request.
 */
public class OrderUpdateDataStruct {
    public long lOrderId;
    public String strStatus;

    public OrderUpdateDataStruct(long orderId, String status) {
        this.lOrderId = orderId;
        this.strStatus = status;
    }
}

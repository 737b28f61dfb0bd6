/*
 * Callback that reports order data, a hash string and a return code together.
 */
package com.dalvator.car.userclient.interfaces;

/** 订单详情改变时, 调用该接口 */
public interface INotifyOrderList 
{
	public abstract void notifyChange(Object data, String hash, int retCode);
}

/*
 * Callback that reports an order-creation outcome as untyped data plus a return code.
 */
package com.dalvator.car.userclient.interfaces;

public interface INotifyOrderCreate {
	
	/** 当得到下单操作反馈时，调用该操作. 
	 * @param data 附加数据，不同情况时，该附加数据的类型不同
	 * @param iRetCode 返回码，成功时为1，其他的值均为错误码。
	 * */
	public abstract void notifyOrderCreate(Object data, int iRetCode);
}

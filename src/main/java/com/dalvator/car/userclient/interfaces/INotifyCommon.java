package com.dalvator.car.userclient.interfaces;

import java.util.Map;

/** 数据变化通知接口,该接口定义的函数只传递一个参数，次参数的数据结构由具体情况决定.
	若调用该接口时，无返回数值，则参数data 为null
*/
public interface INotifyCommon
{
	/** 通知数据变化
	 * @param data 数据对应的封装类
	 * @param retCode 返回码，当成功时，为1
	 */
	public void notifyChange(Object data, int retCode);
	
	/** 通知数据变化
	 * @param data 返回数据类型为Map<String, Object>
	 * @param retCode 返回码，当成功时，为1
	 */
	public void notifyChange(Map<String, Object> data, int retCode);
}

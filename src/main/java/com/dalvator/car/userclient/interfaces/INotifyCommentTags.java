/*
 * Callback that delivers a list of comment tag strings together with a return code.
 */
package com.dalvator.car.userclient.interfaces;

import java.util.List;

public interface INotifyCommentTags 
{
	/** 不同type的Tags列表
	 * @param data 返回数据类型为List<String>
	 * @param retCode 返回码，当成功时，为1
	 */
	public void notifyChange(List<String> data, int retCode);
}

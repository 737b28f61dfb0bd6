/*
 * Callback with no arguments, used to tell an implementer that learning status has changed.
 */
package com.dalvator.car.userclient.interfaces;

public interface INotifyLearnStatus 
{
	/* 当需要所有用到学习状态的页面进行更新操作时，调用该接口 */
	public abstract void onStatusChange();
}

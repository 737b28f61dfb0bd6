/*
 * Callback with no arguments, fired to tell an implementer that update status has changed.
 */
package com.dalvator.car.userclient.interfaces;

public interface INotifyUpdateStatus
{
	/* 当后台下载进度更新时，调用接口 */
	public abstract void updateStatus();
}

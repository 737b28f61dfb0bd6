package com.dalvator.car.userclient.interfaces;

import android.content.Intent;

/** 网络数据改变时，activity处理相关操作接口. */
public interface INotifyChange {
	/** 当个人信息被更新时，需要执行该操作 */
	public abstract void notifyProfileUpdate();
	
	/** 当需要MainActivity中数据的更新操作时，需要执行该函数。 */
	public abstract void notifyRefresh();
	
	/** 后台定位信息发生变化时，若MainActivity 处于激活状态，需要更新定位信息。*/
	public abstract void notifyLocation(Intent intent);
	
	/** 后台获取服务器时间后，若MainActivity处于激活状态，需要更新时间信息 */
	public abstract void notifyTime(Intent intent);
}

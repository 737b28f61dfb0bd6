/*
 * Callback that receives a list of coach entries together with the server return code.
 */
package com.dalvator.car.userclient.interfaces;

import com.dalvator.car.userclient.datastruct.CoachListDataStruct;

import java.util.List;

public interface INotifyCoachList 
{
	 public abstract void NotifyChange(final List<CoachListDataStruct> lCoachInfo, 
			 final int retCode);
}

/*
 * Callback that receives a coach detail result together with the server return code.
 */
package com.dalvator.car.userclient.interfaces;

import com.dalvator.car.userclient.datastruct.CoachDetailDataStruct;

public interface INotifyCoachDetail 
{
	 public abstract void NotifyChange(final CoachDetailDataStruct coachDetail, 
			 final int retCode);
}

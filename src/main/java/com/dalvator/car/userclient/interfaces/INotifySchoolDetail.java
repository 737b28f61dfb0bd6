/*
 * Callback that receives a school detail result together with the server return code.
 */
package com.dalvator.car.userclient.interfaces;

import com.dalvator.car.userclient.datastruct.SchoolDetailDataStruct;

public interface INotifySchoolDetail 
{
	 public abstract void NotifyChange(final SchoolDetailDataStruct schoolDetail, 
			 final int retCode);
}

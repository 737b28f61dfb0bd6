/*
 * Callback that receives a list of school entries together with the server return code.
 */
package com.dalvator.car.userclient.interfaces;

import com.dalvator.car.userclient.datastruct.SchoolListDataStruct;

import java.util.List;

public interface INotifySchoolList 
{
	 public abstract void NotifyChange(final List<SchoolListDataStruct> lSchoolInfo, 
			 final int retCode);
}

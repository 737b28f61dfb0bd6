/*
 * Callback through which a branch-list request hands back its data and return code.
 */
package com.dalvator.car.userclient.interfaces;

public interface INotifyBranchList 
{
	public abstract void NotifyChange(final Object lData, final int retCode);
}

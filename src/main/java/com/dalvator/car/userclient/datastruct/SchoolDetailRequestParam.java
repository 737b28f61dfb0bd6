/*
 * Carries the id of the school to fetch details for; the one-argument constructor leaves bIsBranch
 * false.
 */
package com.dalvator.car.userclient.datastruct;

public class SchoolDetailRequestParam {
	public long lId;
	public boolean bIsBranch;
	
	public SchoolDetailRequestParam(long lId) {
		this.lId = lId;
	} 
	
	public SchoolDetailRequestParam(long lId, boolean bIsBranch) {
		this.lId = lId;
		this.bIsBranch = bIsBranch;
	}
}

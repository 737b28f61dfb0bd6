package com.dalvator.car.userclient.datastruct;

import java.util.Map;

import org.json.JSONObject;

/**
 * Paging and location filter for the school list request.
 */
public class SchoolListRequestParam {
	
	public long lOffset; //the offset of list to request
	public int  iLimit;  //the size of list wanted to get
	public double dLongitude; //site location
	public double dLatitude;  //site location 
	public long   lRange;     //distance range
	public JSONObject  sort;
	
	public SchoolListRequestParam(long offset, int limit, double longitude, double latitude, long range, Map<String, String> sortMap) 
	{
		this.lOffset = offset;
		this.iLimit  = limit;
		this.dLongitude = longitude;
		this.dLatitude  = latitude;
		this.lRange     = range;
		// The sort options are held as a JSONObject built from sortMap, one string value per key.
		this.sort = new JSONObject(sortMap);
	}
}

// Stand-in for the AMap location SDK's fix; LocationManagerProxy fills it from the amap.location.* settings.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {
    String strCity, strDistrict, strStreet, strRoad, strAdCode, strAddress;

    AMapLocation(String provider) {
        super(provider);
    }

    public String getCity() { return strCity; }
    public String getDistrict() { return strDistrict; }
    public String getStreet() { return strStreet; }
    public String getRoad() { return strRoad; }
    public String getAdCode() { return strAdCode; }
    public String getAddress() { return strAddress; }

    /**
     * Returns a new error holder on every call rather than the error from this fix.
     */
    public AMapLocException getAMapException() {
        return new AMapLocException();
    }
}

// Stand-in for the AMap search coordinate.
package com.amap.api.services.core;

public class LatLonPoint {
    private final double dLatitude;
    private final double dLongitude;

    /**
     * No setters here, unlike AMap's LatLonPoint.
     */
    public LatLonPoint(double latitude, double longitude) {
        dLatitude = latitude;
        dLongitude = longitude;
    }

    public double getLatitude() { return dLatitude; }
    public double getLongitude() { return dLongitude; }
}

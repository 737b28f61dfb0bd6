// Stand-in for an AMap marker: keeps its position, icon and visibility.
package com.amap.api.maps.model;

public class Marker {
    private LatLng position;
    private final BitmapDescriptor icon;
    private boolean bVisible = true;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
    }

    /**
     * Only stored here; AMap moves the drawn marker.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setVisible(boolean bVisible) {
        this.bVisible = bVisible;
    }
}

// Stand-in for the AMap marker options.
package com.amap.api.maps.model;

public class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    boolean bDraggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Marker ignores this; AMap makes the marker draggable.
     */
    public MarkerOptions draggable(boolean bDraggable) {
        this.bDraggable = bDraggable;
        return this;
    }
}

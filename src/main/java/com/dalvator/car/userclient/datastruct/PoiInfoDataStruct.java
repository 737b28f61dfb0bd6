package com.dalvator.car.userclient.datastruct;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * Holds a place shown in a location picker: title, address, map position and whether it is
 * selected.
 */
public class PoiInfoDataStruct {
    public String strTitle;
    public String strAddress;
    public LatLng position;
    public boolean bIsSelected;

    /**
     * Leaves every field at its default, with null strings and position and bIsSelected false.
     */
    public PoiInfoDataStruct() {

    }

    /**
     * Copies the search-side LatLonPoint into a map-side LatLng. A null position throws here.
     */
    public PoiInfoDataStruct(String title, String address, LatLonPoint position, boolean isSelected) {
        this.strTitle = title;
        this.strAddress = address;
        this.position = new LatLng(position.getLatitude(), position.getLongitude());
        this.bIsSelected = isSelected;
    }
}

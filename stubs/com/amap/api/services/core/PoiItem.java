// Stand-in for an AMap search POI, as read from the POI data file.
package com.amap.api.services.core;

public class PoiItem {
    private final String strId, strTitle, strSnippet, strProvince, strCity, strAdName;
    private final LatLonPoint point;

    /**
     * AMap's PoiItem constructor takes only id, point, title and snippet; province, city and area
     * name are set through setters.
     */
    public PoiItem(String id, LatLonPoint point, String title, String snippet,
            String province, String city, String adName) {
        strId = id;
        this.point = point;
        strTitle = title;
        strSnippet = snippet;
        strProvince = province;
        strCity = city;
        strAdName = adName;
    }

    public String getPoiId() { return strId; }
    public LatLonPoint getLatLonPoint() { return point; }
    public String getTitle() { return strTitle; }
    public String getSnippet() { return strSnippet; }
    public String getProvinceName() { return strProvince; }
    public String getCityName() { return strCity; }
    public String getAdName() { return strAdName; }
}

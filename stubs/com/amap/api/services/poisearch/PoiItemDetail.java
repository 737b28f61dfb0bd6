// Stand-in for the AMap POI detail (what the detail search by id returns).
package com.amap.api.services.poisearch;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiItemDetail extends PoiItem {
    PoiItemDetail(String id, LatLonPoint point, String title, String snippet,
            String province, String city, String adName) {
        super(id, point, title, snippet, province, city, adName);
    }
}

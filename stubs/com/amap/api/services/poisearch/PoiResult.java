// Stand-in for the AMap POI search result: one page of POIs for the query that asked.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiResult {
    private final PoiSearch.Query query;
    private final ArrayList<PoiItem> lPois;

    PoiResult(PoiSearch.Query query, ArrayList<PoiItem> pois) {
        this.query = query;
        lPois = pois;
    }

    public PoiSearch.Query getQuery() { return query; }
    public ArrayList<PoiItem> getPois() { return lPois; }

    /**
     * Always empty here; AMap lists suggested cities for the keyword.
     */
    public List<String> getSearchSuggestionCitys() {
        return new ArrayList<String>();
    }
}

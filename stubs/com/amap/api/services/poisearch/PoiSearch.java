// Stand-in for the AMap POI search server: searches the POI data file (setting amap.pois, default
// stubs/amap/pois.json) by keyword (title or snippet) and city, or around a point within a radius
// (nearest first); the category is not applied. Pages from 0. Reports on the main thread, rCode 0
// (1 when the file can't be read).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);
        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    public static class Query {
        private final String strKeyword, strCity;
        private int iPageSize = 20, iPageNum;

        public Query(String keyword, String category, String city) {
            strKeyword = keyword;
            strCity = city;
        }

        public void setPageSize(int size) { iPageSize = size; }
        public void setPageNum(int num) { iPageNum = num; }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int iRadius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            iRadius = radiusInMeters;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /**
     * Reading and filtering run on the calling thread, and only the callback is posted; AMap runs
     * the search off that thread.
     */
    public void searchPOIAsyn() {
        final List<PoiItemDetail> lAll = readPois();
        final ArrayList<PoiItem> lPage = new ArrayList<PoiItem>();
        if (lAll != null) {
            List<PoiItem> lFound = new ArrayList<PoiItem>();
            for (PoiItem poi : lAll) {
                if ((TextUtils.isEmpty(query.strKeyword) || poi.getTitle().contains(query.strKeyword)
                        || poi.getSnippet().contains(query.strKeyword))
                        && (TextUtils.isEmpty(query.strCity) || poi.getCityName().startsWith(query.strCity))
                        && (bound == null || distance(bound.center, poi.getLatLonPoint()) <= bound.iRadius)) {
                    lFound.add(poi);
                }
            }
            if (bound != null) {
                Collections.sort(lFound, new Comparator<PoiItem>() {
                    @Override
                    public int compare(PoiItem a, PoiItem b) {
                        return Double.compare(distance(bound.center, a.getLatLonPoint()),
                                distance(bound.center, b.getLatLonPoint()));
                    }
                });
            }
            int iFrom = Math.min(query.iPageNum * query.iPageSize, lFound.size());
            lPage.addAll(lFound.subList(iFrom, Math.min(iFrom + query.iPageSize, lFound.size())));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPoiSearched(new PoiResult(query, lPage), lAll == null ? 1 : 0);
            }
        });
    }

    public void searchPOIDetailAsyn(String id) {
        final List<PoiItemDetail> lAll = readPois();
        PoiItemDetail found = null;
        for (int i = 0; lAll != null && i < lAll.size(); i++) {
            if (lAll.get(i).getPoiId().equals(id)) {
                found = lAll.get(i);
            }
        }
        final PoiItemDetail detail = found;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPoiItemDetailSearched(detail, lAll == null ? 1 : 0);
            }
        });
    }

    private static List<PoiItemDetail> readPois() {
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("amap.pois", "stubs/amap/pois.json"))), StandardCharsets.UTF_8));
            List<PoiItemDetail> lPois = new ArrayList<PoiItemDetail>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                lPois.add(new PoiItemDetail(o.getString("id"),
                        new LatLonPoint(o.getDouble("lat"), o.getDouble("lon")), o.getString("title"),
                        o.getString("snippet"), o.getString("province"), o.getString("city"),
                        o.getString("district")));
            }
            return lPois;
        } catch (Exception e) {
            return null;
        }
    }

    private static double distance(LatLonPoint a, LatLonPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}

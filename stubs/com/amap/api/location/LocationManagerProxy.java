// Stand-in for the AMap location SDK (a device): the position is read from the amap.location.* settings
// (default in 邵阳) and delivered once per request, on the main thread, to the listener that asked.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationManagerProxy {
    private static LocationManagerProxy instance;
    private final List<AMapLocationListener> lListeners = new ArrayList<AMapLocationListener>();

    public static LocationManagerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManagerProxy();
        }
        return instance;
    }

    /**
     * minTime and minDistance are ignored: one fix is sent and the listener is dropped, whereas
     * the AMap SDK keeps sending fixes at the given interval.
     */
    public void requestLocationData(final String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        lListeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (lListeners.remove(listener)) {
                    listener.onLocationChanged(readLocation(provider));
                }
            }
        });
    }

    /**
     * This does nothing in this stub, whereas the AMap SDK turns GPS use on or off.
     */
    public void setGpsEnable(boolean bEnable) {
    }

    public void removeUpdates(AMapLocationListener listener) {
        lListeners.removeAll(Collections.singleton(listener));
    }

    public void destory() {
        lListeners.clear();
        if (instance == this) {
            instance = null;
        }
    }

    private static AMapLocation readLocation(String provider) {
        AMapLocation location = new AMapLocation(provider);
        location.setLatitude(Double.parseDouble(System.getProperty("amap.location.latitude", "27.2394")));
        location.setLongitude(Double.parseDouble(System.getProperty("amap.location.longitude", "111.4679")));
        location.strCity = System.getProperty("amap.location.city", "邵阳");
        location.strDistrict = System.getProperty("amap.location.district", "双清区");
        location.strStreet = System.getProperty("amap.location.street", "学院路");
        location.strRoad = System.getProperty("amap.location.road", "迎宾路");
        location.strAdCode = System.getProperty("amap.location.adcode", "422000");
        location.strAddress = System.getProperty("amap.location.address", "湖南省邵阳市双清区学院路18号");
        return location;
    }
}

// Stand-in for the AMap map view (a renderer): a plain View holding an AMap; touches go to its touch listener.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    private final AMap aMap = new AMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty, like the other lifecycle calls; AMap's MapView needs them to run the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public AMap getMap() {
        return aMap;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        aMap.touch(event);
        return true;
    }
}

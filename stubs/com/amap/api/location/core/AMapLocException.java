// Stand-in for the AMap location SDK's error holder: the stand-in's fixes always succeed (code 0).
package com.amap.api.location.core;

public class AMapLocException {
    /**
     * Always 0 here, which means no error.
     */
    public int getErrorCode() {
        return 0;
    }
}

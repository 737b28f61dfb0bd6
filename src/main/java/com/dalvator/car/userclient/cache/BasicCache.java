/*
 * Stores string values in a single private SharedPreferences file through one lazily created
 * instance; reads and writes open that file by name each time, so a written value is seen by later
 * reads.
 */
package com.dalvator.car.userclient.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvator.car.userclient.CarApplication;

public class BasicCache {
    private static BasicCache bc = null;
    /**
     * Taken from CarApplication.mContext, which must be set before first use.
     */
    Context mContext = CarApplication.mContext;
    public BasicCache(Context context) {
        mContext = CarApplication.mContext;
    }

    public static BasicCache getInstance(Context context) {
        if( bc == null) {
            bc = new BasicCache(context);
        }

        return bc;
    }

    public String ReadSharedPreferences(String strKey){
        SharedPreferences prefs = mContext.getSharedPreferences("Car360_Cache", Context.MODE_PRIVATE);
        // Keys never written read back as an empty string.
        return prefs.getString(strKey, "");
    }

    public void WriteSharedPreferences(String strKey,String strValue){
        SharedPreferences prefs = mContext.getSharedPreferences("Car360_Cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(strKey, strValue);
        editor.commit();
    }
}

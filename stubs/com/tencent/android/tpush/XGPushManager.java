// Stand-in for the XG push SDK: registering answers, on the main thread, with a device token made from
// the account.
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
    public static void registerPush(Context context, String account, final XGIOperateCallback callback) {
        final String strToken = UUID.nameUUIDFromBytes(account.getBytes()).toString().replace("-", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(strToken, 0);
            }
        });
    }

    /**
     * Does nothing here; XG stops push delivery for the device.
     */
    public static void unregisterPush(Context context) {
    }
}

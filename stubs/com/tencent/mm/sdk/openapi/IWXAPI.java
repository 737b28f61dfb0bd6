// Stand-in for the WeChat SDK's API interface.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    boolean registerApp(String appId);
    boolean isWXAppInstalled();
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

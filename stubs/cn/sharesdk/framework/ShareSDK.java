// Stand-in for ShareSDK (a sign-in service): hands out one Platform per name.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
    private static final HashMap<String, Platform> mapPlatforms = new HashMap<String, Platform>();

    /**
     * This does nothing in this stub, whereas ShareSDK's initSDK sets up the SDK.
     */
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        Platform platform = mapPlatforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            mapPlatforms.put(name, platform);
        }
        platform.mContext = context.getApplicationContext();
        return platform;
    }
}

// Stand-in for a ShareSDK platform: authorize() opens the authorisation page (action 1 follows);
// showUser() reports action 8 with the account of the settings sharesdk.user.id/name/icon and keeps it
// in the platform's db (shared preferences), which makes the platform valid.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.sharesdk.framework.authorize.AuthorizeActivity;

import java.util.HashMap;

public class Platform {
    public static class ShareParams {
    }

    private final String strName;
    Context mContext;
    private PlatformActionListener listener;

    Platform(String name) {
        strName = name;
    }

    public String getName() {
        return strName;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformActionListener getPlatformActionListener() {
        return listener;
    }

    public PlatformDb getDb() {
        return new PlatformDb(mContext.getSharedPreferences("sharesdk_" + strName, Context.MODE_PRIVATE));
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(getDb().getUserId());
    }

    public void authorize() {
        mContext.startActivity(new Intent(mContext, AuthorizeActivity.class)
                .putExtra("platform", strName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The account argument is ignored and nothing is fetched: the user comes from the
     * sharesdk.user.* system properties, whereas ShareSDK asks the platform's servers for the
     * profile.
     */
    public void showUser(String account) {
        final HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", System.getProperty("sharesdk.user.id", "1860001"));
        res.put("name", System.getProperty("sharesdk.user.name", "宝庆学员"));
        res.put("profile_image_url", System.getProperty("sharesdk.user.icon", "http://sns.example/avatar/1860001.png"));
        getDb().put(res);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Platform.this, 8, res);
            }
        });
    }
}

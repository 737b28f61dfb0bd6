// Stand-in for a ShareSDK platform's db: the signed-in account, kept in shared preferences.
package cn.sharesdk.framework;

import android.content.SharedPreferences;

import java.util.HashMap;

public class PlatformDb {
    private final SharedPreferences prefs;

    PlatformDb(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    void put(HashMap<String, Object> user) {
        prefs.edit().putString("id", user.get("id").toString()).putString("name", user.get("name").toString())
                .putString("icon", user.get("profile_image_url").toString()).commit();
    }

    public String getUserId() { return prefs.getString("id", null); }
    public String getUserName() { return prefs.getString("name", null); }
    public String getUserIcon() { return prefs.getString("icon", null); }
}

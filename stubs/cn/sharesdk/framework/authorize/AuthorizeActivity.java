// Stand-in for ShareSDK's authorisation page: builds the title bar and logo, runs the AuthorizeAdapter
// named in this activity's manifest meta-data, reports action 1 (authorised) and closes.
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.TitleLayout;

import java.util.HashMap;

public class AuthorizeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TitleLayout title = new TitleLayout(this);
        TextView tvLogo = new TextView(this);
        tvLogo.setText("ShareSDK");
        root.addView(title);
        root.addView(tvLogo);
        setContentView(root);
        try {
            Bundle meta = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.getString("AuthorizeAdapter") != null) {
                AuthorizeAdapter adapter = (AuthorizeAdapter) Class.forName(meta.getString("AuthorizeAdapter")).newInstance();
                adapter.title = title;
                adapter.vLogo = tvLogo;
                adapter.onCreate();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Reports success at once, with no sign-in page and no user input, whereas ShareSDK's page
        // waits for the user to sign in before calling onComplete.
        Platform platform = ShareSDK.getPlatform(this, getIntent().getStringExtra("platform"));
        platform.getPlatformActionListener().onComplete(platform, 1, new HashMap<String, Object>());
        finish();
    }
}

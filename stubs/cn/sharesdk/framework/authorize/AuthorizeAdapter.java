// Stand-in for ShareSDK's hook into the authorisation page (subclass named by the manifest meta-data
// "AuthorizeAdapter" of AuthorizeActivity).
package cn.sharesdk.framework.authorize;

import android.view.View;

import cn.sharesdk.framework.TitleLayout;

public class AuthorizeAdapter {
    TitleLayout title;
    View vLogo;

    public void onCreate() {
    }

    public TitleLayout getTitleLayout() {
        return title;
    }

    public void hideShareSDKLogo() {
        vLogo.setVisibility(View.GONE);
    }
}

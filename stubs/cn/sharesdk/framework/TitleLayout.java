// Stand-in for ShareSDK's authorisation page title bar: back button, divider, title.
package cn.sharesdk.framework;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TitleLayout extends LinearLayout {
    private final ImageView btnBack;

    public TitleLayout(Context context) {
        super(context);
        btnBack = new ImageView(context);
        addView(btnBack);
        addView(new View(context), new LayoutParams(1, LayoutParams.MATCH_PARENT));
        TextView tvTitle = new TextView(context);
        tvTitle.setText("授权");
        addView(tvTitle);
    }

    public ImageView getBtnBack() {
        return btnBack;
    }
}

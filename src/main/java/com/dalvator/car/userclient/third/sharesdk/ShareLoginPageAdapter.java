/*
 * Restyles ShareSDK's authorization page when it is created. It swaps the back icon, hides the
 * title bar's second child, paints the bar in the app's main color and fixes its height at 50 dp,
 * then calls hideShareSDKLogo.
 */
package com.dalvator.car.userclient.third.sharesdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sharesdk.framework.TitleLayout;
import cn.sharesdk.framework.authorize.AuthorizeAdapter;

import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;

public class ShareLoginPageAdapter extends AuthorizeAdapter {
    @Override
    public void onCreate() {
        super.onCreate();
        TitleLayout title = getTitleLayout();

        updateTitleStyle(title);

        hideShareSDKLogo();
    }

    private void updateTitleStyle(TitleLayout title) {
        // update the back icon
        ImageView imgBack = title.getBtnBack();
        imgBack.setImageResource(R.drawable.back_icon);

        // Hides whichever child sits at index 1. getChildAt returns null when the title has fewer
        // than two children.
        title.getChildAt(1).setVisibility(View.GONE);

        int titleBgColor = CarApplication.mContext.getResources().getColor(R.color.car_main_color);
        title.setBackgroundColor(titleBgColor);

        // The title fills the width and is 50 dp tall, converted to pixels by dip2px.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(CarApplication.mContext, 50));
        title.setLayoutParams(params);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: density 1.33 gives 50 * 1.33 =
        // 66.5, then 67.0, then 67, and density 2.0 gives 100.
        return (int) (dpValue * scale + 0.5f);
    }
}

/*
 * Wraps an activity's shared title bar. The constructor looks up the bar and its left image,
 * center text, right text and right image in the activity's layout. The other methods toggle
 * visibility, set content and wire the left image as a back button. Hidden views use GONE, so they
 * take no layout space.
 */
package com.dalvator.car.userclient.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvator.car.userclient.AppManager;
import com.dalvator.car.userclient.CarApplication;
import com.dalvator.car.userclient.R;

public class TitleUtils {
	private RelativeLayout titleLayout;
	private ImageView imgLeft; 
	private TextView tvCenter;
	private TextView tvRight;
	private ImageView imgRight;

	private Activity activity;
	
	@SuppressWarnings({ "static-access" })
	public TitleUtils(Activity activity) {
		// Views are looked up in the activity's current layout, so construct this after
		// setContentView. If the layout lacks these ids, the fields are null and the methods below
		// throw NullPointerException.
		titleLayout = (RelativeLayout) activity.findViewById(R.id.main_index_title);
		imgLeft = (ImageView) activity.findViewById(R.id.car_title_left_img);
		tvCenter = (TextView) activity.findViewById(R.id.car_title_center_text);
		tvRight = (TextView) activity.findViewById(R.id.car_title_right_text);
		imgRight = (ImageView) activity.findViewById(R.id.car_title_right_img);//找到控件

		this.activity = activity;
	}

	public void showTitle(boolean bShow) {
		if (bShow) {
			titleLayout.setVisibility(View.VISIBLE);
		} else {
			titleLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hides the four child views but leaves the bar itself visible; use showTitle(false) to hide
	 * the whole bar.
	 */
	public void hideAll() {
		showLeftImage(false);
		showCenterText(false);
		showRightImage(false);
		showRightText(false);
	}

	private void showView(boolean bIsVisible, View view) {
		if (bIsVisible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}
	
	public void showLeftImage(boolean bIsVisible) {
		showView(bIsVisible, imgLeft);
	}

	public void showCenterText(boolean bIsVisible) {
		showView(bIsVisible, tvCenter);
	}

	public void showRightText(boolean bIsVisible) {
		showView(bIsVisible, tvRight);
	}
	
	public void showRightImage(boolean bIsVisible) {
		showView(bIsVisible, imgRight);
	}

	private void setImageSrc(ImageView view, int resId) {
		// Drawables are resolved through the application context, not the activity's.
		view.setImageDrawable(CarApplication.mContext.getResources().getDrawable(resId));
	}
	
	public void setLeftImageSrc(int resId) {
		setImageSrc(imgLeft, resId);
	}
	
	public void setRightImageSrc(int resId) {
		setImageSrc(imgRight, resId);
	}
	
	public void setRightText(String text) {
		tvRight.setText(text);
	}
	
	public void setCenterText(String text) {
		tvCenter.setText(text);
	}
	
	public void setOnClickBack() {
		imgLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps that ButtonClickUtils treats as a fast double click are ignored. After
				// finishing, the exit animation is applied to whatever AppManager reports as the
				// current activity.
				if (!ButtonClickUtils.isFastDoubleClick()) {
					activity.finish();
					CarApplication.animExitRightToLeft(AppManager.getAppManager().currentActivity());
				}
			}
		});
	}
	
}

/*
 * Plain holder for a custom share-panel button: its label, enabled and disabled bitmaps, and click
 * handler.
 */
package com.dalvator.car.userclient.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/**
 *  在分享面板上添加自定义的按钮
 */
public class CustomerLogo {
	public String label;
	public Bitmap enableLogo;
	public Bitmap disableLogo;
	public View.OnClickListener listener;
}

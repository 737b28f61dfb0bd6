/*
 * Holds an app's display name, package name, entry name and icon in public mutable fields, all set
 * by the constructor.
 */
package com.dalvator.car.userclient.ui;

import android.graphics.drawable.Drawable;

public class AppInfo {
	public String strAppName;
	public String strAppPackageName;
	public String strAppEnterName;
	public Drawable bmpIcon;

	public AppInfo(String strAppName, String strAppPackageName, String strAppEnterName, Drawable bmpIcon) {
		this.strAppName = strAppName;
		this.strAppPackageName = strAppPackageName;
		this.strAppEnterName = strAppEnterName;
		this.bmpIcon = bmpIcon;
	}
}

/*
 * Keeps one static time of the last accepted click for the whole app.
 */
package com.dalvator.car.userclient.utils;

/**
 * 防止按钮被快速重复点击
 */
public class ButtonClickUtils {
	/**
	 * Shared by every button; a refused click does not move it, so with clicks at 0, 300 and 600
	 * ms only the one at 300 is refused.
	 */
	private static long lLastClickTime = 0;

	/** 距上次点击不足500毫秒时返回true */
	public static boolean isFastDoubleClick() {
		long lTime = System.currentTimeMillis();
		if (lTime - lLastClickTime < 500) {
			return true;
		}
		lLastClickTime = lTime;
		return false;
	}
}

/*
 * Hook that receives share data keyed by ShareSDK platform, each holding its own parameter map.
 */
package com.dalvator.car.userclient.onekeyshare;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public interface ThemeShareCallback {
	public void doShare(HashMap<Platform, HashMap<String, Object>> shareData);
}

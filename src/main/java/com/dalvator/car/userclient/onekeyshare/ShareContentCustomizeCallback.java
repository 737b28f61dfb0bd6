/*
 * Hook called per ShareSDK platform so the caller can adjust that platform's share parameters
 * before sending.
 */
package com.dalvator.car.userclient.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 *  自定义不同平台分享时的内容的接口
 *  不同的社交平台需要的分享内容的格式不同，当需要对不同的社交平台分享不同的内容时，需要调用此接口
 */
public interface ShareContentCustomizeCallback {
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}

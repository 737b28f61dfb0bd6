/*
 * Two share-panel themes to choose from: the classic look or the sky-blue one.
 */
package com.dalvator.car.userclient.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC, // 传统主题
	SKYBLUE // 蓝天主题
}

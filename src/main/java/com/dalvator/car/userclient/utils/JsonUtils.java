/*
 * Reads JSON fields with fallbacks instead of exceptions.
 */
package com.dalvator.car.userclient.utils;

import org.json.JSONObject;

/**
 * 宽松的JSON取值：键不存在或为null时返回""或0，不抛出异常
 */
public class JsonUtils {

	public static String getString(JSONObject jsonObject, String strKey) {
		// isNull is checked first because optString turns a JSON null into the text "null"; here
		// it gives "" instead.
		return jsonObject.isNull(strKey) ? "" : jsonObject.optString(strKey, "");
	}

	public static int getInt(JSONObject jsonObject, String strKey) {
		// optInt also converts numeric strings, and returns 0 when the value is missing or is not
		// a number.
		return jsonObject.optInt(strKey, 0);
	}

	public static long getLong(JSONObject jsonObject, String strKey) {
		return jsonObject.optLong(strKey, 0);
	}

	public static double getDouble(JSONObject jsonObject, String strKey) {
		return jsonObject.optDouble(strKey, 0);
	}
}

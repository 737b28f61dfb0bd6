/*
 * Static helpers for string checks, order-status mapping, distance from the current position,
 * number formatting, URL decoding and drawable-to-bitmap conversion. getDistanceString and
 * getStringFromId read shared state on CarApplication, so its position and context must be set
 * before they are called.
 */
package com.dalvator.car.userclient.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dalvator.car.userclient.CarApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class MathUtils {

	/** null、空串及只含空白的串都不合法 */
	public static boolean isStringLegal(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * The argument order is the reverse of JsonUtils.getString; the result is the same.
	 */
	public static String getString(String strKey, JSONObject jsonObject) {
		return JsonUtils.getString(jsonObject, strKey);
	}

	/** 当前位置到给定坐标的距离，如 "850m"、"3.2km" */
	public static String getDistanceString(double dLatitude, double dLongitude) {
		// Haversine formula on a sphere of radius 6371000 m, measured from the position last
		// stored on CarApplication.
		double dLat1 = Math.toRadians(CarApplication.dCurrentLatitude);
		double dLat2 = Math.toRadians(dLatitude);
		double dLatDelta = dLat2 - dLat1;
		double dLonDelta = Math.toRadians(dLongitude - CarApplication.dCurrentLongitude);
		double a = Math.sin(dLatDelta / 2) * Math.sin(dLatDelta / 2)
				+ Math.cos(dLat1) * Math.cos(dLat2) * Math.sin(dLonDelta / 2) * Math.sin(dLonDelta / 2);
		double dMeters = 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		// Below 1 km the metres are truncated, so 999.9 gives "999m"; from 1000 m it is km with
		// one decimal, so 3240 gives "3.2km".
		if (dMeters < 1000) {
			return (int) dMeters + "m";
		}
		return String.format("%.1fkm", dMeters / 1000);
	}

	/** 订单状态串转为Constants.INT_*，未知状态返回-1 */
	public static int getStatusInt(String strStatus) {
		// Each constant is on the left of equals, so a null status matches nothing and gives -1.
		if (Constants.STR_NEW.equals(strStatus)) {
			return Constants.INT_NEW;
		} else if (Constants.STR_PUSHING.equals(strStatus)) {
			return Constants.INT_PUSHING;
		} else if (Constants.STR_ACCEPTED.equals(strStatus)) {
			return Constants.INT_ACCEPTED;
		} else if (Constants.STR_FINISHED_BY_STU.equals(strStatus) || Constants.STR_FINISHED_BY_COACH.equals(strStatus)) {
			return Constants.INT_FINISHED_BY_STU;
		} else if (Constants.STR_CANCELED_BY_STU.equals(strStatus)) {
			return Constants.INT_STU_CANCEL;
		} else if (Constants.STR_COMMENTED.equals(strStatus)) {
			return Constants.INT_COMMENTED;
		} else if (Constants.STR_PUSHED.equals(strStatus)) {
			return Constants.INT_PUSHED;
		} else if (Constants.STR_CANCELED_BY_COACH.equals(strStatus)) {
			return Constants.INT_COACH_CANCEL;
		}
		return -1;
	}

	/** 通过率（百分数）保留一位小数，如 92.5 得 "92.5%" */
	public static String convertFormat(double dRate) {
		// The rate is already a percentage and "%%" writes the sign, so 92.46 gives "92.5%".
		return String.format("%.1f%%", dRate);
	}

	public static String getStringFromId(int resId) {
		return CarApplication.mContext.getString(resId);
	}

	public static String urlDecode(String str) {
		try {
			// A "+" decodes to a space; a malformed escape such as a lone "%" makes decode throw
			// IllegalArgumentException, and the input comes back unchanged.
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		} catch (IllegalArgumentException e) {
			return str;
		}
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no intrinsic size, such as a plain colour, report -1, so the bitmap is
		// clamped to at least 1 by 1 px.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// setBounds changes the drawable passed in, which then stays sized to the bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}

/*
 * Shows toasts whose text is looked up by string resource name rather than by id, optionally
 * filling #d# placeholders. It also shows server messages that arrive as plain objects.
 */
package com.dalvator.car.userclient.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class ToastUtils {

	public static void showToast(Context context, String strSourceString, int iDuration) {
		Resources res = context.getResources();
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException.
		int iStringId = res.getIdentifier(strSourceString, "string", context.getPackageName() );
		String strString = res.getString(iStringId);
		
		Toast.makeText(context, strString, iDuration).show();
		
		return;
	}
	
	public static void showToast(Context context, String strSourceString, int iDuration, String ... strArgs) {
		// Only this overload returns quietly on a null context.
		if (context == null) {
			return;
		}
		
		Resources res = context.getResources();
		int iStringId = res.getIdentifier(strSourceString, "string", context.getPackageName() );
		String strString = res.getString(iStringId);
		
		// Each argument replaces the next #d# in order. For example, the template #d# of #d# with
		// 1 and 5 gives 1 of 5, and surplus arguments change nothing.
		for (int i = 0; i < strArgs.length; i++) {
			strString = strString.replaceFirst("#d#", strArgs[i]);
		}
		
		Toast.makeText(context, strString, iDuration).show();
		return;
	}	
	
	public static void showRetInfo(Context context, Object object) {
		// object must be a String or null. Null, or text that MathUtils.isStringLegal rejects,
		// shows nothing.
		String strObject = (String)object;
        if (MathUtils.isStringLegal(strObject)) {
        	Toast.makeText(context, strObject, Toast.LENGTH_SHORT).show();
        }
	}

}

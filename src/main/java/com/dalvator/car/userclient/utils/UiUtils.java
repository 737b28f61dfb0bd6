/*
 * Small UI helpers: recolouring a NumberPicker divider through reflection, hiding the soft
 * keyboard for an input field, and loading a remote image into an ImageView with a fallback
 * resource.
 */
package com.dalvator.car.userclient.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.dalvator.car.userclient.CarApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;

public class UiUtils {
    
	// 通过反射设置NumberPicker分隔线
	public static void setDividerColor(Context context, NumberPicker picker, Object res) {
	    // The private field mSelectionDivider is found by name among NumberPicker's declared
	    // fields and overwritten with res, which should therefore be a Drawable. If no such field
	    // exists nothing changes, and failures from set are only printed.
	    Field[] pickerFields = NumberPicker.class.getDeclaredFields();
	    for (Field pf : pickerFields) {
	       if (pf.getName().equals("mSelectionDivider")) {
	             pf.setAccessible(true);
	             try {
	                   pf.set(picker, res);
	             } catch (IllegalArgumentException e) {
	                   e.printStackTrace();
	             } catch (Resources.NotFoundException e) {
	                   e.printStackTrace();
	             } catch (IllegalAccessException e) {
	                   e.printStackTrace();
	             }
	             // Stops after the first matching field.
	             break;
	       }
	    }
	}
	
	public static void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) CarApplication.mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the field's window token, so this only has an effect while the field is attached to
		// a window.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
    /**
     * Rebuilt on every setImageSrc call and shared by all calls. The default resource is shown
     * while loading, on failure and for an empty URI.
     */
    private static DisplayImageOptions options;
	public static void setImageSrc(String strUrl, int defaultResId, ImageView imgView) {
		// An unusable URL shows the default resource directly, and a null view is ignored in both
		// branches.
		if (MathUtils.isStringLegal(strUrl) && imgView != null) {
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(defaultResId)
			.showImageForEmptyUri(defaultResId)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.showImageForEmptyUri(defaultResId)
			.showImageOnFail(defaultResId)
			.build();
			
			ImageLoader.getInstance().displayImage(strUrl, imgView, options);
		} else if (imgView != null) {
			imgView.setImageResource(defaultResId);
		}
	}
}

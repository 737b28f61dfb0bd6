/*
 * A TimePicker subclass with only the layout-inflation constructor, so it is created from XML and
 * adds no behaviour of its own.
 */
package com.dalvator.car.userclient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * Time picker of the start-time dialog; callers use only the inherited TimePicker API.
 */
public class CustomTimePicker extends TimePicker {

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

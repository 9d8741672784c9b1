/*
 * Base class for message rows in a list: each subclass is a LinearLayout that fills itself from
 * one WellMessage and its list position through messageProcessing.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.velvitia.wellappmessenger.classes.WellMessage;

public abstract class BaseMessageLinearLayout extends LinearLayout {

    public abstract void messageProcessing(WellMessage message, int position);

    public BaseMessageLinearLayout(Context context) {
        super(context);
    }

    public BaseMessageLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

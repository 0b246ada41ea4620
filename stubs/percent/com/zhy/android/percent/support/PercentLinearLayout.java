/*
 * Stand-in for PercentLinearLayout of the percent-support-extends library (com.zhy), which no registry
 * reachable here serves. This app's layouts give it no percent sizes, so it lays out as a plain
 * LinearLayout.
 */
package com.zhy.android.percent.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PercentLinearLayout extends LinearLayout {

    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

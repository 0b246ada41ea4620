/*
 * Stand-in for PercentRelativeLayout of the percent-support-extends library (com.zhy), which no registry
 * reachable here serves. This app's layouts give it no percent sizes, so it lays out as a plain
 * RelativeLayout.
 */
package com.zhy.android.percent.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

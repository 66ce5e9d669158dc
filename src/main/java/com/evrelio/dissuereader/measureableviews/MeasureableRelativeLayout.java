/*
 * Extends RelativeLayout to expose its size. Every size change stores the new width and height, in
 * pixels, in public fields, which read 0 until the view is first laid out.
 */
package com.evrelio.dissuereader.measureableviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MeasureableRelativeLayout extends RelativeLayout {

    public MeasureableRelativeLayout(Context context) {
        super(context);
    }

    public MeasureableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int width;
    public int height;
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

}

/*
 * A FrameLayout that keeps its latest laid-out size in two public fields, updated each time its
 * size changes.
 */
package com.evrelio.nativeapp.tdiflipbook.views.measureableViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MeasureableFrameLayout extends FrameLayout {

    public MeasureableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both stay 0 until the first size change, which comes with the first layout.
     */
    public int viewWidth;
    public int viewHeight;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }
}

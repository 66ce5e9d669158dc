/*
 * Extends TextView to expose its size in two public fields, updated after each measure pass and
 * again on each size change. Measuring runs before layout, so the fields can hold a measured size
 * that the final layout later replaces.
 */
package com.evrelio.dissuereader.measureableviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MeasureableTextView extends TextView {
    public MeasureableTextView(Context context) {
        super(context);
    }

    public MeasureableTextView(Context context, AttributeSet attrs) {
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.width = getMeasuredWidth();
        this.height = getMeasuredHeight();
    }
}

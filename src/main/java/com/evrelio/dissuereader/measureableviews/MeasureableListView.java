/*
 * Extends ListView so its laid-out size can be read directly. Each size change copies the new
 * width and height, in pixels, into two public fields, which stay 0 until the first layout.
 */
package com.evrelio.dissuereader.measureableviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MeasureableListView extends ListView {
    public MeasureableListView(Context context) {
        super(context);
    }

    public MeasureableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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

/*
 * Sits between ZoomLayout and the page content and forwards zoom start, change, end and pan
 * callbacks to its first child when that child implements ZoomLayoutInsertEventHandler. On zoom
 * start it records the content's unscaled size from the handler, and on each zoom change it
 * resizes the child's layout params to that size times the scale, so the content is laid out at
 * the zoomed size. The last scale is kept so that size capture and initial sizing happen only
 * while unzoomed.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ZoomLayoutInsert extends FrameLayout {
    private static final String TAG = "ZoomLayoutInsert";
    private int viewHeight;
    private int viewWidth;
    private int baseViewWidth;
    private int baseViewHeight;
    private float currentScale = 1;

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public ZoomLayoutInsert(@NonNull Context context) {
        super(context);
        initCommon(context);
    }

    public ZoomLayoutInsert(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public ZoomLayoutInsert(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon(context);
    }

    private void initCommon(Context context) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // A child that has not been measured yet is stretched to fill this view, but only while
        // unzoomed, so a resize during zoom does not undo the scaled size.
        if (child() != null && child().getHeight() == 0 && child().getWidth() == 0 && currentScale == 1) {
            ViewGroup.LayoutParams lp = child().getLayoutParams();
            lp.width = viewWidth;
            lp.height = viewHeight;
            child().setLayoutParams(lp);
        }
    }

    private View child() {
        return getChildAt(0);
    }

    void wrapperDidPan() {
        if (child() instanceof ZoomLayoutInsertEventHandler) {
            ((ZoomLayoutInsertEventHandler) child()).wrapperDidPan();
        }
    }

    void zoomingEnded(float scale) {
        this.currentScale = scale;
        if (child() instanceof ZoomLayoutInsertEventHandler) {
            Log.d("", "2Passing zoom level: " + scale);
            ((ZoomLayoutInsertEventHandler) child()).zoomingEnded(scale);
        }
    }

    void zoomingLevelChanged(float scale) {
        this.currentScale = scale;
        if (child() instanceof ZoomLayoutInsertEventHandler) {
            ZoomLayoutInsertEventHandler child = ((ZoomLayoutInsertEventHandler) child());

            ViewGroup.LayoutParams params = child().getLayoutParams();
            // Scales the size captured in zoomingBegan: a base of 800×1200 at scale 1.5 becomes
            // 1200×1800.
            params.width = Math.round(baseViewWidth * scale);
            params.height = Math.round(baseViewHeight * scale);
            child().setLayoutParams(params);

            Log.d(TAG, "Passing zoom level: " + scale);

            child.zoomingLevelChanged(scale);
        }
    }

    void zoomChangeLite(float scale) {
        ZoomLayoutInsertEventHandler child = ((ZoomLayoutInsertEventHandler) child());
    }

    void zoomingBegan(float scale) {
        if (child() instanceof ZoomLayoutInsertEventHandler) {
            Log.d("", "3Passing zoom level: " + scale);
            ZoomLayoutInsertEventHandler child = ((ZoomLayoutInsertEventHandler) child());

            child.zoomingBegan(scale);
            // The base size is read only when neither the last reported scale nor this view's own
            // scale differs from 1, so it reflects the unzoomed content; it is read after the
            // handler's zoomingBegan has run.
            if (currentScale == 1 && getScaleX() == 1) {
                baseViewHeight = child.insertViewHeight();
                baseViewWidth = child.insertViewWidth();
            }
        }
    }

    /**
     * Implemented by the content view; the two size methods supply the unscaled size that zoom
     * changes multiply.
     */
    public interface ZoomLayoutInsertEventHandler {
        void wrapperDidPan();
        void zoomingEnded(float scale);
        void zoomingLevelChanged(float scale);
        void zoomingBegan(float scale);
        int insertViewHeight();
        int insertViewWidth();
    }
}

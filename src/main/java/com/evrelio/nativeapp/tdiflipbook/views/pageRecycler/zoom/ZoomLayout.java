/*
 * Pinch-zooms and pans a single child view by setting its scale and translation properties from
 * touch input. Touch events pass through onInterceptTouchEvent and onTouchEvent, which track a
 * drag offset, while a ScaleGestureDetector calls back into onScale to change the scale, capped by
 * a limit read from the hosting context's book info. Every event ends in applyScaleAndTranslation,
 * and the child, which must be a ZoomLayoutInsert, is told of each zoom start, change, end and
 * pan. Ending a gesture at a low enough scale animates the child back to scale 1 and clears the
 * pan.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookDataProvider;

public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = "ZoomLayout";
    private FlipbookDataProvider dataSource;

    private enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    /**
     * Stays NONE until a drag starts on a zoomed view or a second finger goes down; it decides
     * whether moves update the offset and whether clamping runs.
     */
    private Mode mode = Mode.NONE;

    private static final float MIN_ZOOM = 1f;
    private float scale = 1f;
    private static final float startScale = 1f;
    /**
     * Zero means no previous step is recorded, so the next onScale step is always applied.
     */
    private float lastScaleFactor = 0f;

    // Where the finger first  touches the screen
    private float startX = 0f;
    private float startY = 0f;

    // How much to translate the canvas
    private float dx = 0f;
    private float dy = 0f;
    /**
     * Offset at the end of the last gesture; a new drag starts from here, so panning continues
     * instead of jumping back to the centre.
     */
    private float prevDx = 0f;
    private float prevDy = 0f;

    private ScaleGestureDetector scaleDetector;

    // At or below this zoom level, ending a gesture animates back to 1
    private float bounceZoomLevel = 1.2f;

    public ZoomLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Returns 4 unless the context supplied a data source; then the book's max zoom is used, and a
     * missing book info (caught as NullPointerException) or a stored value of 0 both fall back to
     * 4. It is read again on every onScale step, so a changed limit applies at once.
     */
    private float maxZoom() {
        float zoomLimit = 4f;
        if (dataSource != null) {
            try {
                zoomLimit = dataSource.getBookInfo().getMaxZoomLevel();
            } catch (NullPointerException e) {
                Log.w(TAG, "Could not get correct max zoom level.", e);
            }
            if (zoomLimit == 0) {
                zoomLimit = 4;
            }
        }
        Log.v(TAG, "Using max zoom level of " + zoomLimit );
        return zoomLimit;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A second finger makes this layout take the gesture from its children. With one finger on
        // a zoomed page the event still goes to the children, but it is also fed to onTouchEvent
        // here so the drag offset follows the finger.
        boolean handled = ev.getPointerCount() > 1 || super.onInterceptTouchEvent(ev);
        if (this.scale > 1.0f && !handled) {
            onTouchEvent(ev);
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "Action Down");

                if (this.scale > 1.0f) {
                    this.mode = Mode.DRAG;

                    // Storing the finger position minus the previous offset makes the later dx
                    // equal the old offset plus the movement: with prevDx 30 and a touch at x 100,
                    // startX is 70, and a move to x 150 gives dx 80.
                    this.startX = event.getX() - prevDx;
                    this.startY = event.getY() - prevDy;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Log.i(TAG, "Action Move");
                if (this.mode == Mode.DRAG) {
                    dx = event.getX() - startX;
                    dy = event.getY() - startY;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Log.i(TAG, "Pointer Up");
                // Lifting one of two fingers ends the zoom and keeps the current offset as the
                // base for the next drag.
                this.mode = Mode.NONE;
                this.prevDx = this.dx;
                this.prevDy = this.dy;
                break;
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "Up");
                this.mode = Mode.NONE;
                this.prevDx = this.dx;
                this.prevDy = this.dy;

                // A bounce level of 0 turns bouncing off; otherwise releasing at or below it, for
                // example at scale 1.15 with the default 1.2, animates back to unzoomed.
                if(bounceZoomLevel != 0 && this.scale <= bounceZoomLevel) {
                    bounceBack();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.i(TAG, "Pointer Down");
                this.mode = Mode.ZOOM;
                break;
        }

        // The detector sees every event, including those handled above, so it can follow pinches
        // from start to end.
        scaleDetector.onTouchEvent(event);

        // While dragging or zooming, keep the translation inside the scaled bounds
        if ((this.mode == Mode.DRAG && this.scale >= startScale) || this.mode == Mode.ZOOM) {
            // Stops parents, such as a scrolling pager, from taking over the gesture while it is a
            // drag or pinch.
            getParent().requestDisallowInterceptTouchEvent(true);
            // The child scales about its centre, so each side overhangs by width × (scale − 1) /
            // 2; for width 1000 at scale 2 this is 500, and dx is clamped to −500..500. At scale 1
            // the limit is 0, so no pan is possible.
            float maxDx = (child().getWidth() - (child().getWidth() / this.scale)) / 2 * this.scale;
            float maxDy = (child().getHeight() - (child().getHeight() / this.scale)) / 2 * this.scale;
            dx = Math.min(Math.max(dx, -maxDx), maxDx);
            dy = Math.min(Math.max(dy, -maxDy), maxDy);
            Log.i(TAG, "Width: " + child().getWidth() + ", scale " + this.scale + ", dx " + dx + ", max " + maxDx);
        }

        applyScaleAndTranslation();

        return true;
    }

    private void init(Context context) {

        // The data source is set only when the context implements FlipbookDataProvider; otherwise
        // maxZoom always returns 4.
        if (context instanceof FlipbookDataProvider) {
            dataSource = (FlipbookDataProvider) context;
        }
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.i(TAG, "onScaleBegin");
        // Passes the scale from before the pinch, so the insert can record the unzoomed content
        // size first.
        child().zoomingBegan(this.scale);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        Log.i(TAG, "onScale " + scaleFactor);
        // A step whose sign differs from the last one is skipped and the memory cleared, so the
        // step after it is applied again.
        if (this.lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(this.lastScaleFactor))) {
            this.scale *= scaleFactor;
            this.scale = this.scale * 100 / 100;
            // Clamps to 1..maxZoom(): from 3.5 a factor of 1.5 gives 5.25, which becomes 4 with
            // the default limit.
            this.scale = Math.max(MIN_ZOOM, Math.min(this.scale, maxZoom()));
            this.lastScaleFactor = scaleFactor;
        } else {
            this.lastScaleFactor = 0;
        }

        child().zoomingLevelChanged(this.scale);

        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.i(TAG, "onScaleEnd");

        child().zoomingEnded(this.scale);

        // Same bounce rule as on ACTION_UP, so a pinch that ends near 1 snaps back even while a
        // finger is still down.
        if (bounceZoomLevel != 0 && this.scale <= bounceZoomLevel) {
            bounceBack();
        }
    }

    private void applyScaleAndTranslation() {
        View child = child();
        child.setScaleX(this.scale);
        child.setScaleY(this.scale);
        child.setTranslationX(this.dx);
        child.setTranslationY(this.dy);

        child().wrapperDidPan();
    }

    /**
     * Assumes the first child is a ZoomLayoutInsert; any other view throws ClassCastException, and
     * with no child the callers fail on null.
     */
    private ZoomLayoutInsert child() {
        return (ZoomLayoutInsert)getChildAt(0);
    }

    /**
     * Animates the child back to scale 1 and zero translation over 200 ms. The scale and pan
     * fields are reset only when the animation ends, so getZoomLevel reports the old value until
     * then.
     */
    private void bounceBack() {
        PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0);
        PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0);
        PropertyValuesHolder holderScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
        PropertyValuesHolder holderScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);

        ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(child(), holderX, holderY, holderScaleX, holderScaleY);
        animation.setDuration(200);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                scale = startScale;
                // The pan offsets go back with the scale, so the next touch starts centred.
                dx = dy = prevDx = prevDy = 0f;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.start();
    }

    /**
     * A value of 0 disables bouncing in both onTouchEvent and onScaleEnd.
     */
    public void setBounceZoomLevel(float bounceZoomLevel) {
        this.bounceZoomLevel = bounceZoomLevel;
    }

    public float getZoomLevel() {
        return this.scale;
    }

    /**
     * Runs the same animation as a release at low zoom, whatever the bounce level is.
     */
    public void resetZoom() {
        bounceBack();
    }
}

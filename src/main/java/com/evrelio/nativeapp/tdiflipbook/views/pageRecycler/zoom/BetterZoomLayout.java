/*
 * Hosts one ZoomLayoutInsert child and lets the user pinch it larger, then drag it around while
 * zoomed. Two-finger events go to a ScaleGestureDetector whose listener updates currentZoomLevel
 * and keeps the pinch focus in place. While the pinch lasts, the listener resizes the child
 * cheaply through its scale properties; when the last finger lifts, completeZoom turns that scale
 * into real layout params. One-finger moves while zoomed shift the child, clamped so that its
 * edges never come inside the frame. adjustViewSizeToScale is the shared step that positions and
 * sizes the child on both paths, and the child is told about each stage through its zooming and
 * pan callbacks.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookDataProvider;

/**
 * Enables pinch to zoom of the single ZoomLayoutInsert that is placed beneath it inside its tags
 */
public class BetterZoomLayout extends FrameLayout {

    private static final String TAG ="BetterZoomLayout" ;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Starts at MIN_SCALE; onScale keeps it between MIN_SCALE and maxZoom().
     */
    private float currentZoomLevel ;

    public static final float MIN_SCALE=1f;
    /**
     * The child's last applied position and target size; completeZoom commits these when a pinch
     * ends.
     */
    private float lastViewX=0,lastViewY=0,lastCalculatedWidth=0, lastCalculatedHeight=0;

    /**
     * Set by onScaleBegin and cleared only on ACTION_UP, so it stays true after onScaleEnd until
     * the last finger lifts; while it is true, size changes are applied as view scale rather than
     * as layout.
     */
    private boolean zoomInProgress;

    /**
     * startX and startY hold the previous pointer position during a pan, and translateX and
     * translateY hold an offset that the pan adds to imageView's position.
     */
    private float startX = 0, startY = 0,translateX=0,translateY=0;
    /**
     * Set on each move of at least 2 px in either axis, and kept until the next move.
     */
    private boolean dragged = false;
    private ImageView imageView;
    private FlipbookDataProvider dataSource;
    /**
     * The frame size, taken from onMeasure and then from onSizeChanged; it is the child's size at
     * zoom level 1.
     */
    private int viewWidth;
    private int viewHeight;

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public BetterZoomLayout(Context context) {
        super(context);
        initCommon(context);
    }

    public BetterZoomLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public BetterZoomLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon(context);
    }

    /**
     * 7000 is a marker meaning the limits have not yet been read from a canvas; the first
     * dispatchDraw replaces both with the canvas's maximum bitmap size less 150.
     */
    private int maxCanvasWidth = 7000, maxCanvasHeight = 7000;
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if(maxCanvasWidth == 7000){
            maxCanvasWidth = canvas.getMaximumBitmapWidth() - 150;
            maxCanvasHeight = canvas.getMaximumBitmapHeight() - 150;
        }
        super.dispatchDraw(canvas);
    }

    private float maxZoom(){
        // This uses integer division, so a 7000 px limit over a 1080 px frame gives 6, not 6.48.
        float maxZoom = Math.min(maxCanvasWidth/viewWidth, maxCanvasHeight/viewHeight);
        if(dataSource != null){
            try {
                // A missing book info object raises NullPointerException here; it is logged and
                // the canvas limit is kept.
                maxZoom = Math.min(dataSource.getBookInfo().getMaxZoomLevel(), maxZoom);
            }catch (NullPointerException e){
                Log.w(TAG, "Could not get correct max zoom level.", e);
            }
            // The book sets no max zoom level
            if(maxZoom == 0){
                // A book zoom of 0 would have capped the zoom at 0, so the canvas limit is used
                // instead.
                maxZoom = Math.min(maxCanvasWidth/viewWidth, maxCanvasHeight/viewHeight);
            }
        }

        Log.v(TAG, "Using max zoom level of " + maxZoom);
        return  maxZoom;
    }

    private void initCommon(Context context) {
        zoomInProgress = false;
        currentZoomLevel = MIN_SCALE;
        scaleGestureDetector = new ScaleGestureDetector(context, new OnPinchListener());

        if(context instanceof FlipbookDataProvider){
            dataSource = (FlipbookDataProvider) context;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Draws this layout and its children through a hardware layer with an anti-aliased paint.
        setLayerType(View.LAYER_TYPE_HARDWARE, paint);

        // The extra ImageView stretches its image to its bounds, starts hidden and sits above the
        // other children; onSizeChanged gives it the child's layout params.
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView);

        imageView.setVisibility(GONE);
        imageView.bringToFront();
    }

    public float getCurrentZoomLevel(){
        return currentZoomLevel;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int pointerCount = ev.getPointerCount();
        // Any multi-touch event is intercepted so the pinch reaches onTouchEvent. While zoomed,
        // single-finger events that are not intercepted are still passed to onTouchEvent so the
        // pan start point stays current, and the children receive them as well.
        boolean handled = pointerCount > 1 || super.onInterceptTouchEvent(ev);
        if(currentZoomLevel > MIN_SCALE && !handled){
            onTouchEvent(ev);
        }
        return handled;
    }

    public void resetZoom(){
        currentZoomLevel = MIN_SCALE;
        // Puts the child back at the origin at the frame's own size; resetZoom also tells the
        // child the level changed, which snapBackZoom does not.
        adjustViewSizeToScale(0, 0, viewWidth, viewHeight);
        child().zoomingLevelChanged(currentZoomLevel);
    }
    /**
     * Called from onScaleEnd while zoomInProgress is still set, so the reset is drawn as a scale;
     * completeZoom commits it on ACTION_UP using the frame size stored here.
     */
    public void snapBackZoom(){
        currentZoomLevel = MIN_SCALE;
        adjustViewSizeToScale(0, 0, viewWidth, viewHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        if (motionEvent.getPointerCount() > 2) {
            //More than two pointers: fall back to the default touch handling.
            return super.onTouchEvent(motionEvent);
        }
        boolean handled = false;

        // Only events with exactly two pointers reach the detector.
        if (motionEvent.getPointerCount() == 2) {
            handled = scaleGestureDetector.onTouchEvent(motionEvent);
        }
        // Panning runs only when no pinch is active and the view is zoomed in.
        if(!scaleGestureDetector.isInProgress() && !zoomInProgress) {
            if (currentZoomLevel > MIN_SCALE) {
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        startX = motionEvent.getX() ;
                        startY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveX = motionEvent.getX();
                        float moveY = motionEvent.getY();

                        dragged = false;

                        // The change since the last event is added to the running offset, and the
                        // start point moves forward so that each move counts once.
                        float dx = moveX - startX;
                        float dy = moveY - startY;
                        translateX += dx;
                        translateY += dy;
                        startX = moveX;
                        startY = moveY;

                        if (dx <= -2 || dx>= 2 || dy <= -2 || dy >= 2) {
                            dragged = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }

                if(dragged) {
                    handled = true;
                    // Example of the clamp: a 1000 px wide frame at zoom 2 has a 2000 px child, so
                    // its x is kept between -1000 and 0 and the frame stays covered.
                    float destinationX = imageView.getX() + translateX;
                    float destinationY = imageView.getY() + translateY;

                    float scaledChildWidth = viewWidth * currentZoomLevel;
                    float scaledChildHeight = viewHeight * currentZoomLevel;

                    int maxCornerDistance = 0;
                    destinationX = destinationX > 0 ? 0 : destinationX;
                    destinationY = destinationY > 0 ? 0 : destinationY;

                    destinationX = (destinationX < (viewWidth - scaledChildWidth - maxCornerDistance)) ? (viewWidth - scaledChildWidth - maxCornerDistance) : destinationX;
                    destinationY = (destinationY < (viewHeight - scaledChildHeight - maxCornerDistance)) ? (viewHeight - scaledChildHeight - maxCornerDistance) : destinationY;
                    // The translation keeps the clamped position, so a drag back moves at once.
                    translateX = destinationX - imageView.getX();
                    translateY = destinationY - imageView.getY();

                    adjustViewSizeToScale(destinationX, destinationY, scaledChildWidth, scaledChildHeight);

                    child().wrapperDidPan();
                }else{
                    handled = false;
                }

            }
        }else if(zoomInProgress){
            // The pinch is committed only when the last finger lifts: the scaled child gets real
            // layout params at the last computed size.
            if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                zoomInProgress = false;
                completeZoom(lastCalculatedWidth, lastCalculatedHeight);
                handled = true;
                child().zoomingEnded(currentZoomLevel);
            }
        }
        // The event is consumed here only for a handled move; every other event also goes to
        // FrameLayout's handling, whose result is returned.
        return (handled && motionEvent.getAction() == MotionEvent.ACTION_MOVE) || super.onTouchEvent(motionEvent);
    }

    private void adjustViewSizeToScale(float x, float y, float calculatedWidth, float calculatedHeight) {
        // Comparing against the previous position means wrapperDidPan fires only on real movement.
        boolean panned = lastViewX != x || lastViewY != y;
        lastViewX = x;
        lastViewY = y;
        int currentWidth = child().getViewWidth();
        int currentHeight = child().getViewHeight();
        lastCalculatedWidth = calculatedWidth;
        lastCalculatedHeight = calculatedHeight;
        // The rounded target size is compared with the child's current size to decide whether any
        // resizing is needed.
        boolean sizeChanged = (currentWidth != Math.round(calculatedWidth) || currentHeight != Math.round(calculatedHeight));
        child().setX(x);
        child().setY(y);
        if(panned){
            child().wrapperDidPan();

        }
        Log.v(TAG, "Panning to: " +x+","+y);

        if(zoomInProgress){
            if(sizeChanged) {
                // During a pinch the child keeps its layout size and is scaled about its top-left
                // corner, so no layout pass is needed on each step; for example, a 1000 px child
                // with a 1500 px target gets scaleX 1.5.
                child().setPivotX(0);
                child().setPivotY(0);
                float scaleX = calculatedWidth / child().getViewWidth();
                float scaleY = calculatedHeight / child().getViewHeight();

                child().setScaleX(scaleX);
                child().setScaleY(scaleY);
                child().zoomChangeLite(currentZoomLevel);
                Log.w(TAG, "Scaling to virtual size: " + (viewWidth*currentZoomLevel) + "x" + (viewHeight*currentZoomLevel));
            }

        }else {
            if(sizeChanged){
                // Outside a pinch the size is applied as layout params, and any leftover scale is
                // reset to 1.
                ViewGroup.LayoutParams params = child().getLayoutParams();
                params.width = Math.round(calculatedWidth);
                params.height = Math.round(calculatedHeight);
                child().setLayoutParams(params);
                child().setPivotX(lastViewX);
                child().setPivotY(lastViewY);
                child().setScaleX(1);
                child().setScaleY(1);
                child().invalidate();
            }
        }

    }

    private void completeZoom(final float calculatedWidth, final float calculatedHeight) {
        Log.v(TAG, "Completing zoom with last coords: " + lastViewX +"," + lastViewY);
        // Turns the pinch's view scale into layout: scale goes back to 1 as the layout size takes
        // over, and the last position is applied again.
        ViewGroup.LayoutParams params = child().getLayoutParams();
        params.width = Math.round(calculatedWidth);
        params.height = Math.round(calculatedHeight);
        Log.w(TAG, "Scaling to actual size: " + calculatedWidth + "x" + calculatedHeight);
        child().setScaleX(1);
        child().setScaleY(1);
        child().setLayoutParams(params);
        child().setX(lastViewX);
        child().setY(lastViewY);

        child().zoomingLevelChanged(currentZoomLevel);
    }

    public int getChildWidth(){
        return child().getViewWidth();
    }
    public int getChildHeight(){
        return child().getViewHeight();
    }

    /**
     * Returns the first ZoomLayoutInsert among the children and throws if there is none, so every
     * method that touches the child needs one to be present.
     */
    private ZoomLayoutInsert child(){
        for(int i = 0; i < getChildCount(); i += 1){
            if(getChildAt(i) instanceof ZoomLayoutInsert){
                return (ZoomLayoutInsert) getChildAt(i);
            }
        }
        throw new RuntimeException("Missing insert view");
    }

    public float getZoomLevel() {
        return currentZoomLevel;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These are the spec sizes; onSizeChanged later replaces them with the final size.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // This needs the ZoomLayoutInsert child, since child() throws otherwise.
        imageView.setLayoutParams(child().getLayoutParams());
    }

    private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // Pinches that end below 1.21x return to 1x.
            if(currentZoomLevel<1.21){
                snapBackZoom();
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // The child is told first; then the flag switches adjustViewSizeToScale into scale
            // mode.
            child().zoomingBegan(currentZoomLevel);
            zoomInProgress = true;
            return super.onScaleBegin(scaleGestureDetector);
        }
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float previousScale = currentZoomLevel;
            currentZoomLevel *= scaleFactor;
            // The level cannot drop below 1, and it is then capped by maxZoom(), which is
            // recomputed on every step.
            currentZoomLevel = (currentZoomLevel < MIN_SCALE) ? MIN_SCALE : currentZoomLevel;
            currentZoomLevel = (currentZoomLevel * 100) / 100;
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            currentZoomLevel = Math.max(MIN_SCALE, Math.min(currentZoomLevel, maxZoom()));
            boolean scaleChanged = previousScale!=currentZoomLevel;


            if (scaleChanged) {
                float oldViewX = lastViewX;
                float oldViewY = lastViewY;
                float scaledChildWidth = viewWidth * currentZoomLevel;
                float scaledChildHeight = viewHeight * currentZoomLevel;

                // Shifts the child so the point under the focus stays put: with the child at 0,
                // the focus at 500 and a factor of 1.2, that point would move to 600, so x becomes
                // -100.
                float viewX = oldViewX - (((focusX - oldViewX) * scaleFactor) - (focusX - oldViewX));
                float viewY = oldViewY - (((focusY - oldViewY) * scaleFactor) - (focusY - oldViewY));

                int maxCornerDistance = 0;
                viewX = viewX > 0 ? 0 : viewX;
                viewY = viewY > 0 ? 0 : viewY;

                viewX = (viewX < (viewWidth - scaledChildWidth - maxCornerDistance)) ? (viewWidth - scaledChildWidth - maxCornerDistance) : viewX;
                viewY = (viewY<(viewHeight - scaledChildHeight - maxCornerDistance)) ? (viewHeight - scaledChildHeight - maxCornerDistance) : viewY;

                // Here the translation holds the absolute child position.
                translateY = viewY;
                translateX = viewX;

                adjustViewSizeToScale(viewX, viewY, scaledChildWidth, scaledChildHeight);
                long startTime = System.currentTimeMillis();

                long estimatedTime = System.currentTimeMillis() - startTime;
                Log.i("TIME", "time taken " + estimatedTime);
            }
            return true;
        }

    }
}

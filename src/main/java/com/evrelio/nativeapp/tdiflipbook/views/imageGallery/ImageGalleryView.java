package com.evrelio.nativeapp.tdiflipbook.views.imageGallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.ImageGalleryItem;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;

import java.util.List;

/**
 * An image gallery: the master recycler shows one image at a time and moves by swipes, thumbnail
 * taps and the slideshow; the thumbnail strip along the bottom follows it. A tap on an image title
 * opens its description under the title.
 */
public class ImageGalleryView extends FrameLayout implements ImageGalleryRecycler.ImageGalleryRecyclerMasterCallback, ImageGalleryRecycler.ImageGalleryRecyclerThumbnailCallback {

    /**
     * Shows an image's description somewhere else than under its title.
     */
    public interface ImageGalleryDescriptionHandler {
        void openDescription(String title, String description);
    }

    private static final int THUMBNAIL_STRIP_HEIGHT_DP = 72;

    private ImageGalleryRecycler master;
    private ImageGalleryRecycler thumbnails;
    private boolean slideshowEnabled;
    private int slideshowDuration;
    private ImageGalleryDescriptionHandler descriptionHandler;

    /**
     * Moves the master on every slideshowDuration seconds; next() wraps from the last image to the
     * first.
     */
    private final Runnable slideshowRunnable = new Runnable() {
        @Override
        public void run() {
            master.next();
            postDelayed(this, slideshowDuration * 1000L);
        }
    };

    public ImageGalleryView(Context context) {
        super(context);
        initCommon(context);
    }

    public ImageGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    private void initCommon(Context context) {
        master = new ImageGalleryRecycler(context);
        thumbnails = new ImageGalleryRecycler(context);
        addView(master, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(thumbnails, new LayoutParams(LayoutParams.MATCH_PARENT,
                FlipbookUtils.densityPixelsToWholePixels(context, THUMBNAIL_STRIP_HEIGHT_DP), Gravity.BOTTOM));

        // The master's layout manager refuses drags, so a fling over it steps one image instead.
        final GestureDetector swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                if (velocityX < 0) {
                    master.next();
                } else {
                    master.back();
                }
                return true;
            }
        });
        master.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                swipeDetector.onTouchEvent(e);
                return false;
            }
        });
    }

    public void setHandler(WebLinkHandler handler) {
        master.setHandler(handler);
    }

    /**
     * With a handler, descriptions open through it instead of under the image.
     */
    public void setDescriptionHandler(ImageGalleryDescriptionHandler descriptionHandler) {
        this.descriptionHandler = descriptionHandler;
    }

    public void setSlideshowEnabled(boolean slideshowEnabled) {
        this.slideshowEnabled = slideshowEnabled;
    }

    /**
     * @param slideshowDuration Seconds each image stays in the slideshow.
     */
    public void setSlideshowDuration(int slideshowDuration) {
        this.slideshowDuration = slideshowDuration;
    }

    /**
     * Loads the images. An embedded gallery (on a page) has no thumbnail strip. The slideshow, when
     * enabled, starts here.
     */
    public void setUp(String flipbookFilesUrl, List<ImageGalleryItem> items, boolean embedded) {
        master.setUpAsMaster(items, flipbookFilesUrl, this, descriptionHandler);
        if (embedded) {
            thumbnails.setVisibility(View.GONE);
        } else {
            ((LayoutParams) master.getLayoutParams()).bottomMargin = thumbnails.getLayoutParams().height;
            thumbnails.setUpAsThumbnail(items, flipbookFilesUrl, this);
        }
        removeCallbacks(slideshowRunnable);
        if (slideshowEnabled && slideshowDuration > 0) {
            postDelayed(slideshowRunnable, slideshowDuration * 1000L);
        }
    }

    @Override
    public void movedToPosition(int position) {
        thumbnails.scrollToPosition(position);
    }

    /**
     * An open description stops the slideshow, so the image stays while it is read.
     */
    @Override
    public void openedDescription() {
        removeCallbacks(slideshowRunnable);
    }

    @Override
    public void selectedItemAtPosition(int position) {
        master.scrollToPosition(position);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(slideshowRunnable);
    }
}

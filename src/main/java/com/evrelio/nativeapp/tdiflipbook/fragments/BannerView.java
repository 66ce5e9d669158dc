/*
 * A FrameLayout that fills itself with one stretched image and cycles through an array of banner
 * items, loading each picture with Picasso and keeping the shown item's link for clicks.
 * initBanners resets the position and calls setNextImage, which advances the index, loads the
 * image and posts itself again through a Handler, so rotation runs on its own once started. A tick
 * that finds the view not visible loads nothing and schedules nothing, which ends the cycle until
 * initBanners is called again. Clicks go to the WebLinkHandler taken from the context on attach;
 * detaching clears it and drops pending ticks.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BannerItem;
import com.evrelio.nativeapp.tdiflipbook.utils.BookInfoProvider;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.squareup.picasso.Picasso;

/**
 * Banner view to be used for banner advertisements
 */

public class BannerView extends FrameLayout {
    /**
     * Link of the banner now on show; clicks do nothing while it is null, which holds until the
     * first image is set.
     */
    private String currentUrl;
    /**
     * Seconds between rotations, stored as the interval passed to initBanners plus one.
     */
    private Integer bannerInterval;
    private BannerItem[] banners;
    private Handler bannerRotateHandler;
    private WebLinkHandler handler;

    /**
     * Index into banners of the image shown; -1 means none yet, so the first increment lands on 0.
     */
    private Integer currentItem;

    private AppCompatImageView imageView;

    //Connect the handler when added
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A context that does not implement WebLinkHandler leaves handler null and every click is
        // ignored.
        if (getContext() instanceof WebLinkHandler) {
            this.handler = ((WebLinkHandler) getContext());
        }
    }

    //Disconnect and cleanup: the rotation stops with the screen
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.handler = null;
        // Passing null removes every callback and message posted to this Handler, so no further
        // setNextImage runs after detach; the Handler is null only if no tick was ever scheduled.
        if (bannerRotateHandler != null) bannerRotateHandler.removeCallbacksAndMessages(null);
    }

    public BannerView(Context context) {
        super(context);
        initCommon(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon(context);
    }

    private void initCommon(Context context) {
        // In edit mode nothing is set up, so imageView stays null and no click listener is
        // attached.
        if (!isInEditMode()) {
            setOnClickListener(onClickListener);
            currentUrl = null;
            bannerInterval = 0;
            currentItem = -1;

            //Setup the inner ImageView if not in edit mode
            imageView = new AppCompatImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(imageView);
            // addView has already given the child layout params, so they can be changed in place
            // to fill the frame.
            imageView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            imageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Initialises the banner view with the given list of banners and interval between rotations
     */
    public void initBanners(BannerItem[] banners, Integer bannerInterval) {
        // A null or empty array returns at once and leaves any earlier banners and rotation as
        // they were.
        if (banners != null && banners.length > 0) {

            if (getContext() instanceof BookInfoProvider) {
                BookInfo bookInfo = ((BookInfoProvider)getContext()).getBookInfo();
                if (bookInfo != null) {
                    if(imageView != null) {
                        // The book's background colour shows behind the image, for example while a
                        // picture is still loading.
                        imageView.setBackgroundColor(bookInfo.getBackgroundColor());
                    }
                }
            }

            currentUrl = null;
            currentItem = -1;
            this.banners = banners;
            // The interval is unboxed here, so it must not be null; an interval of 4 gives 5
            // seconds per banner.
            this.bannerInterval = bannerInterval + 1;
            setNextImage();
        }
    }

    private void setNextImage() {
        // When the view is not VISIBLE the index does not move and no next tick is posted.
        if (this.getVisibility() == View.VISIBLE) {
            currentItem++;
            // Wraps the index: with three banners the order is 0, 1, 2, 0, and so on.
            if (currentItem >= banners.length) {
                currentItem = 0;
            }
            String location = banners[currentItem].image;
            currentUrl = banners[currentItem].link;
            Picasso.with(getContext())
                    .load(Uri.parse(location))
                    .into(imageView);
            scheduleNextImage();
        }
    }

    /**
     * Delay by bannerInterval seconds then change image
     */
    private void scheduleNextImage() {
        // Created on first use; the no-argument constructor binds it to the looper of the calling
        // thread.
        if (bannerRotateHandler == null) bannerRotateHandler = new Handler();

        // The delay is in milliseconds, so an interval of 5 posts the next change 5000 ms later.
        bannerRotateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setNextImage();
            }
        }, this.bannerInterval * 1000);

    }

    /**
     * Bannerview click listener - open the current banner's link through the handler, if there is one
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both the link and the handler must be present for a click to open anything.
            if (currentUrl != null && handler != null) {
                handler.openUrl(currentUrl);
            }
        }
    };

}

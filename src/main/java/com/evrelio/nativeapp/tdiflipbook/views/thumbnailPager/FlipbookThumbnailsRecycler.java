package com.evrelio.nativeapp.tdiflipbook.views.thumbnailPager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;

import java.util.List;

/**
 * Horizontal thumbnail strip that snaps to one item and reports a chosen thumbnail to the hosting
 * activity as a page number.
 */
public class FlipbookThumbnailsRecycler extends RecyclerView implements FlipbookThumbnailsRecyclerAdapter.FlipbookThumbnailsRecyclerAdapterCallback {

    private FlipbookThumbnailsRecyclerCallback callback;

    public interface FlipbookThumbnailsRecyclerCallback {
        void goToPage(int page);
    }

    // Required constructors
    public FlipbookThumbnailsRecycler(Context context) {
        super(context);
        // Only call the common init if the view is not in the preview
        if (!isInEditMode()) {
            initCommon(context,false);
        }
    }

    public FlipbookThumbnailsRecycler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Only call the common init if the view is not in the preview
        if (!isInEditMode()) {
            initCommon(context,false);
        }
    }

    private void initCommon(Context context, boolean isReversed) {

        // Manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(HORIZONTAL);

        layoutManager.setReverseLayout(isReversed);

        setLayoutManager(layoutManager);

        try {
            // Snap helper
            LinearSnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(this);
        }
        catch (IllegalStateException ise){
            // The snap helper can only be attached once to a recycler view,
            // so a repeated attach is ignored
        }
    }

    /**
     * Loads the thumbnail recycler view with data
     */
    public void load() {
        if(getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Set the pages and create an adapter with the views filled out
     *
     * @param pages the page objects used to manage the page
     */
    public void setPages(List<Page> pages, String filesUrl, float aspectRatio) {

        // A new adapter is built on each call. Its onAttachedToRecyclerView requires this class to
        // implement the adapter callback.
        setAdapter(new FlipbookThumbnailsRecyclerAdapter(pages, filesUrl, aspectRatio));
    }

    public void setPage(int pageIdx) {

        scrollToPosition(pageIdx);
    }

    //region INTERFACE FlipbookThumbnailsRecyclerAdapterCallback
    @Override
    public void itemSelected(int position) {

        if(callback != null) {

            // The adapter position is passed on directly as the page number.
            callback.goToPage(position);
        }
    }
    //endregion

    public void setRightToLeft(boolean isRightToLeft) {

        // Installs a new layout manager with the requested direction. The snap helper from the
        // first init stays attached, and the repeated attach is swallowed in initCommon.
        initCommon(getContext(), isRightToLeft);
    }

    //region LIFECYCLE
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final Context context = getContext();

        if (!isInEditMode()) {
            if (context instanceof FlipbookThumbnailsRecyclerCallback) {
                // Set on attach and cleared on detach, so selections made while detached are
                // dropped.
                callback = (FlipbookThumbnailsRecyclerCallback) context;
            } else {
                throw new RuntimeException("Activity should implement FlipbookThumbnailsRecyclerCallback");
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        callback = null;
    }
    //endregion
}

/*
 * A horizontal RecyclerView that serves either as the gallery's master view of full-size pages or
 * as its thumbnail strip, depending on which setUp method is called. In the master role it swaps
 * in a layout manager that blocks swiping and adds a LinearSnapHelper. It is then moved by next,
 * back and scrollToPosition, and it reports positions and description openings to the master
 * callback. In the thumbnail role it relays taps on thumbnails to the thumbnail callback. In both
 * roles it acts as the adapter's callback and routes link taps to a WebLinkHandler.
 */
package com.evrelio.nativeapp.tdiflipbook.views.imageGallery;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.ImageGalleryItem;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;

import java.util.List;

/**
 * Implements both adapter callbacks, so either adapter accepts it in onAttachedToRecyclerView.
 */
public class ImageGalleryRecycler extends RecyclerView implements ImageGalleryThumbnailAdapter.ImageGalleryThumbnailAdapterCallback, ImageGalleryMasterAdapter.ImageGalleryMasterAdapterCallback {

    interface ImageGalleryRecyclerMasterCallback {

        public void movedToPosition(int position);

        public void openedDescription();

    }

    interface ImageGalleryRecyclerThumbnailCallback {

        public void selectedItemAtPosition(int position);

    }

    private ImageGalleryRecyclerMasterCallback masterCallback;
    private ImageGalleryRecyclerThumbnailCallback thumbnailCallback;
    private WebLinkHandler handler;

    /**
     * False until setUpAsMaster runs; while it is false, next, back and both position reports do
     * nothing.
     */
    private boolean roleIsMaster;
    private Adapter adapter;
    private List<ImageGalleryItem> items;

    private LinearLayoutManager layoutManager;
    private ImageGalleryView.ImageGalleryDescriptionHandler descriptionHandler;

    public ImageGalleryRecycler(Context context) {
        super(context);
        initCommon();
    }

    public ImageGalleryRecycler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initCommon();
    }

    public void setHandler(WebLinkHandler handler) {
        this.handler = handler;
    }

    private void initCommon() {
        // Default horizontal list used by the thumbnail role; setUpAsMaster replaces it.
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        setLayoutManager(layoutManager);
        roleIsMaster = false;
    }

    public void setUpAsMaster(@NonNull List<ImageGalleryItem> items, @NonNull String flipbookFilesUrl, @NonNull ImageGalleryRecyclerMasterCallback masterCallback, ImageGalleryView.ImageGalleryDescriptionHandler descriptionHandler) {
        layoutManager = new MasterLayoutManger(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        setLayoutManager(layoutManager);
        // Snaps the list so one item settles in place after a scroll.
        new LinearSnapHelper().attachToRecyclerView(this);
        this.descriptionHandler = descriptionHandler;
        roleIsMaster = true;
        this.masterCallback = masterCallback;
        this.items = items;
        // The description handler goes to the adapter before setAdapter, so every holder the
        // adapter creates receives it.
        this.adapter = new ImageGalleryMasterAdapter(items, flipbookFilesUrl);
        ((ImageGalleryMasterAdapter) adapter).setDescriptionHandler(descriptionHandler);
        setAdapter(adapter);
    }

    /**
     * Keeps the layout manager from initCommon and leaves roleIsMaster false, so next and back
     * have no effect on a thumbnail strip.
     */
    public void setUpAsThumbnail(@NonNull List<ImageGalleryItem> items, @NonNull String flipbookFilesUrl, @NonNull ImageGalleryRecyclerThumbnailCallback thumbnailCallback) {
        this.items = items;
        this.thumbnailCallback = thumbnailCallback;
        this.adapter = new ImageGalleryThumbnailAdapter(items, flipbookFilesUrl);
        setAdapter(adapter);
    }

    /**
     * With 5 items, next moves from position 2 to 3, and from the last position 4 it wraps to 0.
     */
    void next() {
        if (roleIsMaster) {
            int position = layoutManager.findFirstVisibleItemPosition();
            if (position < items.size() - 1) {
                position += 1;
                scrollToPosition(position);
            } else {
                scrollToPosition(0);
            }
        }
    }

    void back() {
        if (roleIsMaster) {
            int position = layoutManager.findFirstVisibleItemPosition();
            // At position 0 back does nothing; unlike next, it does not wrap.
            if (position > 0) {
                position -= 1;
                scrollToPosition(position);
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Reports the first visible position once scrolling has settled.
        if (state == RecyclerView.SCROLL_STATE_IDLE && roleIsMaster && masterCallback != null) {
            masterCallback.movedToPosition(layoutManager.findFirstVisibleItemPosition());
        }
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        // Every programmatic jump in the master role is reported at once with the requested
        // position.
        if (roleIsMaster && masterCallback != null) {
            masterCallback.movedToPosition(position);
        }
    }

    @Override
    public void selectedItem(int position) {
        if (thumbnailCallback != null) {
            thumbnailCallback.selectedItemAtPosition(position);
        }
    }

    @Override
    public void openUri(Uri uri) {
        // The context takes precedence. The handler from setHandler is used only when the context
        // is not a WebLinkHandler, and the link is dropped if neither applies.
        if (this.getContext() instanceof  WebLinkHandler) {
            ((WebLinkHandler) this.getContext()).openUri(uri);
        } else if (this.handler != null) {
            handler.openUri(uri);
        }
    }

    @Override
    public void openedDescription() {
        if (masterCallback != null) {
            masterCallback.openedDescription();
        }
    }

    // Blocks horizontal swiping so the master view only moves through next() and back().
    private class MasterLayoutManger extends LinearLayoutManager {

        MasterLayoutManger(Context context) {
            super(context);
        }

        @Override
        public boolean canScrollHorizontally() {
            return false;
        }
    }

}

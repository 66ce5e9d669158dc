package com.evrelio.nativeapp.tdiflipbook.views.thumbnailPager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;

import java.util.List;

/**
 * Binds each Page to a thumbnail holder and forwards clicks to the RecyclerView it is attached to.
 */
public class FlipbookThumbnailsRecyclerAdapter extends RecyclerView.Adapter<FlipbookThumbnailsRecyclerViewHolder> {

    // Callback to implement so we can pass clicks on views to the recycler
    interface FlipbookThumbnailsRecyclerAdapterCallback {
        void itemSelected(int position);
    }

    // Pointer to the interfacing class
    private FlipbookThumbnailsRecyclerAdapterCallback callback;

    // Array holding all page info in the flipbook
    private final List<Page> pages;

    // Click listener shared by all thumbnail views
    private final ThumbOnClick clickListener;

    // Page aspect ratio
    private final float pageAspectRatio;

    // Base url of the flipbook (for loading remote images)
    private final String flipbookFilesUrl;

    /**
     * Nested class: ThumbOnClick
     * Handles when a user selects a thumbnail.
     */
    private class ThumbOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Request the view's holder
            FlipbookThumbnailsRecyclerViewHolder vh = (FlipbookThumbnailsRecyclerViewHolder) v.getTag();

            // Notify the callback that an item was selected
            if (callback != null) {
                callback.itemSelected(vh.getAdapterPosition());
            }
        }
    }

    /**
     * Constructor
     * Create a new instance of the thumbnail pager
     *
     * @param pages     Array containing all page info in the flipbook
     * @param flipbookFilesUrl
     */
    FlipbookThumbnailsRecyclerAdapter(List<Page> pages, String flipbookFilesUrl, float aspectRatio) {

        // The list is kept by reference, so load() shows changes made to it afterwards.
        this.pages = pages;
        this.pageAspectRatio = aspectRatio;
        this.flipbookFilesUrl = flipbookFilesUrl;
        this.clickListener = new ThumbOnClick();

    }

    //region RecyclerAdapter Overrides.
    @Override
    public FlipbookThumbnailsRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout_* attributes on the item's root are not applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.flipbook_thumbnail_recycler_view_holder, null);
        view.setOnClickListener(clickListener);

        return new FlipbookThumbnailsRecyclerViewHolder(view, flipbookFilesUrl, pageAspectRatio);
    }

    @Override
    public void onBindViewHolder(FlipbookThumbnailsRecyclerViewHolder viewHolder, int position) {

        // Get the page for this element
        Page thumbPage = pages.get(position);
        // Bind it to the holder
        viewHolder.setPage(thumbPage);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // This adapter only works with a RecyclerView that implements the callback. Any other one
        // throws on attach.
        if(recyclerView instanceof FlipbookThumbnailsRecyclerAdapterCallback) {

            this.callback = (FlipbookThumbnailsRecyclerAdapterCallback)recyclerView;
        } else {
            throw new RuntimeException("RecyclerView should implement FlipbookThumbnailsRecyclerAdapterCallback");
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Cleared so that clicks after detach are not delivered.
        this.callback = null;
    }
    //endregion
}

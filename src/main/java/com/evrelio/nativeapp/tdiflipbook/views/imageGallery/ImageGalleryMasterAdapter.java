/*
 * Feeds the gallery's full-size pages to a RecyclerView, binding each ImageGalleryItem in the list
 * to one ImageGalleryMasterViewHolder. The holders report link taps and description openings back
 * to this adapter. The adapter forwards those events to the RecyclerView it is attached to, which
 * must implement ImageGalleryMasterAdapterCallback, and drops them while detached. The description
 * handler must be set before view holders are created, because it is copied into each holder only
 * when onCreateViewHolder runs.
 */
package com.evrelio.nativeapp.tdiflipbook.views.imageGallery;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.ImageGalleryItem;

import java.util.List;

class ImageGalleryMasterAdapter extends RecyclerView.Adapter<ImageGalleryMasterViewHolder> implements ImageGalleryMasterViewHolder.ImageGallerMasterViewHolderCallback {

    /**
     * Events passed up from the holders; onAttachedToRecyclerView requires the host RecyclerView
     * to implement this.
     */
    interface ImageGalleryMasterAdapterCallback {

        void openUri(Uri uri);

        void openedDescription();
    }

    private final List<ImageGalleryItem> items;
    private final String flipbookFilesUrl;
    private ImageGalleryMasterAdapterCallback callback;
    private ImageGalleryView.ImageGalleryDescriptionHandler descriptionHandler;

    ImageGalleryMasterAdapter(List<ImageGalleryItem> items, String flipbookFilesUrl) {
        this.items = items;
        this.flipbookFilesUrl = flipbookFilesUrl;
    }

    @NonNull
    @Override
    public ImageGalleryMasterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_gallery_master_view_holder, null);
        // Each page fills the RecyclerView in both directions, so one item takes up the whole
        // visible area at a time.
        view.setLayoutParams(
                new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.MATCH_PARENT
                )
        );
        ImageGalleryMasterViewHolder holder = new ImageGalleryMasterViewHolder(view, flipbookFilesUrl, this);
        // Holders keep the handler they were built with, so calling setDescriptionHandler later
        // does not reach holders already created.
        holder.setDescriptionHandler(descriptionHandler);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageGalleryMasterViewHolder holder, int position) {
        holder.configure(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void openUri(Uri uri) {
        // The callback is null while the adapter is detached, and the event is then dropped.
        if (callback != null) {
            callback.openUri(uri);
        }
    }

    @Override
    public void openedDescription() {
        if (callback != null) {
            callback.openedDescription();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Attaching to any other RecyclerView type fails at once instead of leaving the holders'
        // events with nowhere to go.
        if (recyclerView instanceof ImageGalleryMasterAdapterCallback) {
            this.callback = (ImageGalleryMasterAdapterCallback) recyclerView;
        } else {
            throw new RuntimeException("Recycler view should implement ImageGalleryMasterAdapterCallback");
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.callback = null;
    }

    public void setDescriptionHandler(ImageGalleryView.ImageGalleryDescriptionHandler descriptionHandler) {
        this.descriptionHandler = descriptionHandler;
    }

}

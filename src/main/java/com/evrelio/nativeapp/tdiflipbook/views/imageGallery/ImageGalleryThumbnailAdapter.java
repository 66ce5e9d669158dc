/*
 * Binds each ImageGalleryItem to a thumbnail holder and reports a tapped thumbnail's position to
 * the RecyclerView it is attached to, which must implement ImageGalleryThumbnailAdapterCallback.
 * The callback is set on attach and cleared on detach, so taps while detached are ignored.
 */
package com.evrelio.nativeapp.tdiflipbook.views.imageGallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.ImageGalleryItem;

import java.util.List;

class ImageGalleryThumbnailAdapter extends RecyclerView.Adapter<ImageGalleryThumbnailViewHolder> {

    interface ImageGalleryThumbnailAdapterCallback {

        void selectedItem(int position);

    }

    private final List<ImageGalleryItem> items;
    private final String flipbookFilesUrl;
    private ImageGalleryThumbnailAdapterCallback callback;

    ImageGalleryThumbnailAdapter(List<ImageGalleryItem> items, String flipbookFilesUrl) {
        this.items = items;
        this.flipbookFilesUrl = flipbookFilesUrl;
    }

    @NonNull
    @Override
    public ImageGalleryThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_gallery_thumbnail_view_holder, null);
        return new ImageGalleryThumbnailViewHolder(view, flipbookFilesUrl);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageGalleryThumbnailViewHolder holder, int position) {
        holder.configure(items.get(position));
        // The holder is stored in the view's tag so the click listener can look up the holder, and
        // its current adapter position, at tap time rather than using the position it was bound
        // at.
        holder.itemView.setTag(holder);
        // A new listener is set on every bind, replacing the one from the holder's previous item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    ImageGalleryThumbnailViewHolder holder = (ImageGalleryThumbnailViewHolder) v.getTag();
                    callback.selectedItem(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Attaching to a RecyclerView without this callback throws at once.
        if (recyclerView instanceof ImageGalleryThumbnailAdapterCallback) {
            this.callback = (ImageGalleryThumbnailAdapterCallback) recyclerView;
        } else {
            throw new RuntimeException("RecyclerView should implement ImageGalleryThumbnailAdapterCallback");
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.callback = null;
    }
}

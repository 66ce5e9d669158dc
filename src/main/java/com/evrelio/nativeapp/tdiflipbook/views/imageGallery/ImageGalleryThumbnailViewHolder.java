/*
 * Shows one thumbnail image for an ImageGalleryItem, loaded with Picasso from the local thumbnail
 * file when it exists, and otherwise from a remote URI with a placeholder shown while loading.
 */
package com.evrelio.nativeapp.tdiflipbook.views.imageGallery;

import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.ImageGalleryItem;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageGalleryThumbnailViewHolder extends RecyclerView.ViewHolder {

    private static final int IMAGE_VIEW_ID = R.id.thumbnailImage;

    private final String flipbookfilesUrl;
    private final AppCompatImageView imageView;
    private ImageGalleryItem item;

    public ImageGalleryThumbnailViewHolder(View view, String flipbookfilesUrl) {
        super(view);
        this.flipbookfilesUrl = flipbookfilesUrl;
        this.imageView = view.findViewById(IMAGE_VIEW_ID);
    }

    void configure(ImageGalleryItem item) {
        this.item = item;
        File file = new File(item.localThumbnail);
        if (file.exists()) {
            Picasso.with(itemView.getContext()).load(file).into(imageView);
        } else {
            Uri uri;
            // Absolute items supply thumbnailUri directly. Otherwise a remoteThumbnail with its
            // own scheme is used as is, and a scheme-less path such as thumbs/a.jpg is appended to
            // flipbookfilesUrl.
            if (item.urlsAreAbsolute) {
                uri = item.thumbnailUri;
            } else {
                Uri parsedUri = null;
                try {
                    parsedUri = Uri.parse(item.remoteThumbnail);
                } catch (Exception ignore) {}

                if (parsedUri != null && parsedUri.getScheme() != null) {
                    uri = parsedUri;
                } else {
                    uri = Uri.parse(flipbookfilesUrl + item.remoteThumbnail);
                }
            }
            Picasso.with(itemView.getContext()).load(uri).placeholder(R.drawable.thumb_placeholder).into(imageView);
        }
    }

    /**
     * Returns the item from the last configure call, or null before the first.
     */
    ImageGalleryItem getItem() {
        return item;
    }
}

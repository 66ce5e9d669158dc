/*
 * Holds one image gallery entry: local and remote paths for the image and its thumbnail, with an
 * optional title, description and link, where the remote values become Uri objects only when the
 * image URL is absolute.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ImageGalleryItem {

    @NonNull
    public final String localImage;

    @NonNull
    public final String remoteImage;

    @NonNull
    public final String remoteThumbnail;

    @NonNull
    public final String localThumbnail;

    @Nullable
    public final Uri imageUri;

    @Nullable
    public final Uri thumbnailUri;

    @Nullable
    public final String title;

    /**
     * The only non-final field, so a description can be replaced after construction.
     */
    @Nullable
    public String description;

    @Nullable
    public final Uri link;

    public final boolean urlsAreAbsolute;

    ImageGalleryItem(@NonNull String localImage, @NonNull String url, @NonNull String thumbUri, @NonNull String localThumbnail, @Nullable String title, @Nullable String description, @Nullable String link) {
        urlsAreAbsolute = url.contains("https://") ||  url.contains("http://");
        if (urlsAreAbsolute) {
            imageUri = Uri.parse(url);
            thumbnailUri = Uri.parse(thumbUri);
        } else {
            imageUri = null;
            thumbnailUri = null;
        }

        this.localImage = localImage;
        this.remoteImage = url;
        this.remoteThumbnail = thumbUri;
        this.localThumbnail = localThumbnail;
        this.title = title;
        this.description = description;
        if (link != null ) {
            this.link = Uri.parse(link);
        } else {
            this.link = null;
        }
    }
}

package com.evrelio.nativeapp.tdiflipbook.utils;

import android.net.Uri;

/**
 * Opens links from the book's views (banners, adverts, galleries, info panels).
 */
public interface WebLinkHandler {
    void openUri(Uri uri);
    void openUrl(String url);
}

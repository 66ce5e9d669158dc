package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.content.Context;

/**
 * Receives the progress of a book downloaded for offline reading. BookInfo calls it on the main
 * thread.
 */
public interface BookInfoDownloadDelegate {
    void bookInfoUpdatingProgress(float progress, BookInfo book);

    void bookInfoDownloadCompleted(BookInfo book);

    void bookInfoDownloadFailedNetwork(BookInfo book);

    void bookInfoDownloadFailedDiskSpace(BookInfo book);

    boolean networkAvailable();

    Context getContext();
}

package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.net.Uri;

import org.json.JSONObject;

import java.io.File;

/**
 * A task that reads a bookinfo into its BookInfo and downloads the book's files.
 */
public interface BookInfoDownloadTask {
    /**
     * Starts the task; it may be called from any thread.
     */
    void run();

    void cancel();

    void addItemToDownloadQueue(Uri url, File copyToFile, boolean isUrgent, boolean needsNotification, int pageIndex);

    /**
     * @param path       URL, or a path relative to the book's files URL
     * @param pageIndex  0-based page told when the file arrives, if needsNotification
     */
    void addItemToDownloadQueue(String path, boolean isUrgent, boolean needsNotification, int pageIndex);

    /**
     * @return items still waiting in the normal queue
     */
    int getRemainingItems();

    /**
     * Turns a bookinfo's tiler data into the tile layers of the book.
     */
    class TilerLayerCalculator {

        /**
         * The layout of the tiler data is nowhere in the app, so no tile layers are made and the
         * book is shown from its page images.
         *
         * @return whether tile layers were set on the book
         */
        public static boolean calculateLayerSizes(JSONObject tiler, BookInfo bookInfo) {
            return false;
        }
    }
}

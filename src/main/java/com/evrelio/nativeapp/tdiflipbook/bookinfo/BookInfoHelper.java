package com.evrelio.nativeapp.tdiflipbook.bookinfo;

/**
 * Settings shared by the download tasks.
 */
public class BookInfoHelper {

    /**
     * One download chain per processor core.
     */
    public static int numberOfDownloadThreads() {
        return Runtime.getRuntime().availableProcessors();
    }
}

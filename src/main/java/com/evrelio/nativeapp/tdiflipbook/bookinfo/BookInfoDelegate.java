package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.content.Context;

/**
 * Receives the loading steps of a book opened in the reader. BookInfo calls the Bookinfo... and
 * magazine... methods on the main thread.
 */
public interface BookInfoDelegate {
    Context getBookContext(BookInfo bookInfo);

    String getFilesDirectoryForFlipbook(String flipbook);

    boolean networkAvailable();

    void BookinfoDidStartReadingXml(BookInfo bookInfo);

    void bookinfoRetrievedBackgroundImageWithLocalPath(String localPath, BookInfo bookInfo);

    void BookinfoRetrievedBackgroundColor(int color, BookInfo bookInfo);

    void BookinfoRetrievedPreloaderImageWithLocalPath(String localPath, BookInfo bookInfo);

    void BookinfoRetrievedPreloaderTextColor(int color, BookInfo bookInfo);

    /**
     * Called once, when the book is ready to be shown.
     */
    void BookinfoFinishedPreloadingPages(int preCacheAmount, BookInfo bookInfo);

    void BookinfoDidFinishReadingXml(BookInfo bookInfo);

    void BookinfoFailedToReadXml(BookInfo bookInfo, String message);

    void magazineIsNotValidForBookinfo(BookInfo bookInfo);

    void BookinfoFinishedDownloadingPage(int index, BookInfo bookInfo);
}

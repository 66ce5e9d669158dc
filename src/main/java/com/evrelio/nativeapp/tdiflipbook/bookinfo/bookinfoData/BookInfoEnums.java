package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

/**
 * Result and progress types of the bookinfo download tasks.
 */
public class BookInfoEnums {

    public enum ExecuteResult {
        SUCCESS, BAD_URL, NET_FAIL, BAD_INFO, BAD_TEMPLATE
    }

    /**
     * Progress type of the download tasks; they publish no progress events.
     */
    public enum ProgressEvent {
    }
}

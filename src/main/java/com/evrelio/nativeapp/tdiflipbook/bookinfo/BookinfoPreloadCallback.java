package com.evrelio.nativeapp.tdiflipbook.bookinfo;

/**
 * Answer of BookInfo.preloadBookInfo.
 */
public interface BookinfoPreloadCallback {
    /**
     * @param url        the book URL the BookInfo was made with
     * @param localPath  local copy of the bookinfo file
     * @param baseUrl    the book's files URL
     * @param version    template version of the bookinfo
     */
    void success(String url, String localPath, String baseUrl, int version);

    void fail();
}

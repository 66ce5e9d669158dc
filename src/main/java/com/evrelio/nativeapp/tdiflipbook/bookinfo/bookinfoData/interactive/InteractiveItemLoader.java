package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;

/**
 * Reads a page's interactive item file into the page. Runs off the main thread.
 */
public interface InteractiveItemLoader {
    /**
     * @return false if the items could not be read
     */
    Boolean loadInteractiveItemsWithCallBack(BookInfo bookInfo, Page page);
}

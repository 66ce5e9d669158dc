package com.evrelio.nativeapp.tdiflipbook.utils;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

/**
 * Implemented by a Context that holds the open book, so views can read its settings.
 */
public interface BookInfoProvider {
    BookInfo getBookInfo();
}

package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

/**
 * Implemented by the Context hosting the page views. Page cells and zoom layouts read the book,
 * the maximum zoom and the number of pages per screen from it.
 */
public interface FlipbookDataProvider {
    BookInfo getBookInfo();
    float maxScale();
    int numberOfPagesToDisplay(Object pager);
}

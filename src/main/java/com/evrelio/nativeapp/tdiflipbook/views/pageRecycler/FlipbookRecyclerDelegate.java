/*
 * Callbacks that a FlipbookPageRecycler's Context must supply. They give layout choices such as
 * scroll axis, reading direction, pages per screen and page count, plus the book data. They also
 * receive notices of movement, idling, page display, size changes and zoom. The recycler checks
 * for this interface when it is created and attached.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler;

import android.view.View;

import androidx.annotation.Nullable;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

public interface FlipbookRecyclerDelegate {
    boolean verticalScrolling();
    void closeOpenPanels();
    void pagerMoving();
    void pagerIsIdle();
    BookInfo getBookinfo();
    void flipbookPagerWillFinishDisplayingPageWithIndex(int index, View layoutHolder, Object recycler);
    void flipbookPagerDidDisplayPageWithIndex(int index, Object flipbook);
    boolean rightToLeft();
    int numberOfPagesToDisplay(Object recycler);
    int numberOfPagesForFlipbookPager(Object recycler);
    void pagerSizeChanged(@Nullable String reason);
    void pagerDidZoomWithLevel(Object recycler, float level);
    FlipbookReadDirection readDirectionForFlipbookRecycler(Object recycler);
    boolean flipbookPagerSupportsGestures(Object recycler);

    public static enum FlipbookReadDirection {
        READ_LEFT_RIGHT,
        READ_RIGHT_LEFT;
    }

}

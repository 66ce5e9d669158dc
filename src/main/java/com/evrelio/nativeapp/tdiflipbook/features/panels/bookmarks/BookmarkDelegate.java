package com.evrelio.nativeapp.tdiflipbook.features.panels.bookmarks;

/**
 * Implemented by the reader for the bookmarks panel: the current page, page thumbnails, the book's
 * files url that bookmarks are kept under, and the jump to a bookmarked page.
 */
public interface BookmarkDelegate {
    void bookmarkPanelSelectedPageAtIndex(int index);
    String imagePathForPageThumbnailAtIndex(int index);
    int indexOfCurrentPage();
    String filesUrlOfCurrentFlipbook();
}

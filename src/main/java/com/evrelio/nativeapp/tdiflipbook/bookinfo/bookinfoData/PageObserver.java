package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;

/**
 * Told on the main thread when a page's interactive items change.
 */
public interface PageObserver {
    void interactiveItemsChanged();

    void interactiveItemsChanged(InteractiveItem item);
}

package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Linear layout for the page recycler whose scrolling can be switched off, for example while a
 * page is zoomed. Cell sizes come from the adapter, so twoPageSpread needs no work here.
 */
class FlipbookLayoutManager extends LinearLayoutManager {

    private boolean scrollingEnabled = true;

    FlipbookLayoutManager(Context context, boolean twoPageSpread, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    void setScrollingEnabled(boolean enabled) {
        this.scrollingEnabled = enabled;
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollingEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollingEnabled && super.canScrollVertically();
    }
}

/*
 * Wraps one flipbook page row for a RecyclerView, turning on the view's drawing cache and keeping
 * the view as a PageCell when it is one; getPage returns null for any other view.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;

/**
 * Recyclerview view holder for flipbook pages.
 */
public class FlipbookPageViewHolder extends RecyclerView.ViewHolder {
    private PageCell page;

    public FlipbookPageViewHolder(View itemView) {
        super(itemView);
        itemView.setDrawingCacheEnabled(true);
        if (itemView instanceof PageCell) page = (PageCell) itemView;
    }

    public PageCell getPage() {
        return page;
    }
}

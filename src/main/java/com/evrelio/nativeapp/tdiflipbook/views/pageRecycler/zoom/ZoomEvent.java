package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom;

/**
 * Zoom events the page recycler passes on to its visible page cells.
 */
public enum ZoomEvent {
    zoomingBegan,
    zoomingEnded,
    zoomingCancelled,
    levelChanged
}

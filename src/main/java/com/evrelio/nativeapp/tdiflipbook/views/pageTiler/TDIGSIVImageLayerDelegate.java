package com.evrelio.nativeapp.tdiflipbook.views.pageTiler;

/**
 * Implemented by the parent of the tile layers to tell each layer how wide its tiles are drawn.
 */
public interface TDIGSIVImageLayerDelegate {
    float tileWidthForLayer(TDIGSIVImageLayerType layer);
}

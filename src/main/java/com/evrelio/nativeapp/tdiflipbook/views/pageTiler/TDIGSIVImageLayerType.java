package com.evrelio.nativeapp.tdiflipbook.views.pageTiler;

import android.graphics.Rect;

/**
 * One zoom layer of a tiled page image, as TDIGSIVImage drives it.
 */
public interface TDIGSIVImageLayerType {
    boolean isBaseLayer();
    void setBaseLayer(boolean baseLayer);
    Integer getLayerWidth();
    Integer getLayerIndex();
    void loadImagesInRect(Rect rect);
    void updatePageIndex(Integer pageIndex);
    void clearImages();
}

package com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool;

import android.graphics.Bitmap;

/**
 * Told when the clipping tool is cancelled or has cut its image.
 */
public interface ClippingToolViewDelegate {
    void closeClippingTool(ClippingToolView clippingToolView);
    void clippingToolGotBitmap(ClippingToolView clippingToolView, Bitmap clipped);
}

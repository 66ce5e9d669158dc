/*
 * Callbacks for an image view: loading started, downloaded size known, image set.
 */
package com.evrelio.dissuereader;

public interface TdiImageViewDelegate {
    void startedLoadingImage();
    void imageDownloadedWithWidth(float width, float height);
    void imageSet();
}

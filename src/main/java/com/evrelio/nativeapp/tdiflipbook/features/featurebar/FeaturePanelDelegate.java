package com.evrelio.nativeapp.tdiflipbook.features.featurebar;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

/**
 * Receives the taps on the feature panel's buttons.
 */
public interface FeaturePanelDelegate {

    void featureButtonPressed(BookInfo.Feature feature);
}

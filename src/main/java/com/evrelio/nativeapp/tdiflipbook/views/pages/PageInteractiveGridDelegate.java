package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.view.View;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;

/**
 * Implemented by the Context hosting the pages. PageInteractiveGrid hands the actions of its
 * interactive items to it. Page numbers passed as sourcePage are 1-based.
 */
public interface PageInteractiveGridDelegate {
    boolean autoPlaysAllowed();
    boolean isAudioPopUpOpen();
    void openCommentDialogWith(String email);
    void startPageTurnDelayTimer(int time, int sourcePage);
    void openWebPanel(String url);
    void openInfoPanel(InteractiveItem item);
    void openVideoPanel(InteractiveItem item);
    void openImageGallery(InteractiveItem item);
    void openInteractivePopUpDialogFragment(InteractiveItem item);
    void openAnimationPanelWithUrl(String url);
    void openAdPanel(InteractiveItem item);
    void openAudioPanel(String pathLocal, String pathRemote, int indexOfSourcePage, boolean hidden, boolean isTrack);
    void goToPage(String page);
    boolean gesturesEnabled(View view);
    boolean isDeviceSmartphone();
}

package com.evrelio.nativeapp;

import com.evrelio.nativeapp.tdiflipbook.fragments.WebPageDialogFragment;

/**
 * Small helper owned by one FlipbookActivity: it shows the in-app web panel and records when the
 * activity has been torn down.
 */
class FlipbookActivityHelper {

    private final FlipbookActivity activity;
    private boolean trashed;

    FlipbookActivityHelper(FlipbookActivity activity) {
        this.activity = activity;
    }

    /**
     * Called from onDestroy. After this isTrashed answers true.
     */
    void trash() {
        trashed = true;
    }

    boolean isTrashed() {
        return trashed;
    }

    /**
     * Shows the url in a WebPageDialogFragment.
     */
    void openWebPanel(String url) {
        WebPageDialogFragment.newInstance(url).show(activity.getSupportFragmentManager(), "webPageDialog");
    }
}

package com.evrelio.nativeapp.tdiflipbook.bookinfo.translations;

import android.content.Context;

/**
 * The reader's texts. The app reads no text from it, so the defaults need nothing loaded:
 * initialising only needs the app's context.
 */
public class FlipbookTranslations {
    private static FlipbookTranslations instance;
    private boolean initialised;

    /**
     * @param version version of the text set, always 91
     */
    public FlipbookTranslations(int version) {
    }

    public static FlipbookTranslations getInstance() {
        if (instance == null) {
            instance = new FlipbookTranslations(91);
        }
        return instance;
    }

    public boolean isInitialised() {
        return initialised;
    }

    /**
     * Answers success(), or failed() when there is no context to load the defaults from.
     */
    public void initialiseUsingDefaultsWithCallback(Context context, FlipbookTranslationCallack callback) {
        initialised = context != null;
        if (initialised) {
            callback.success();
        } else {
            callback.failed();
        }
    }

    public interface FlipbookTranslationCallack {
        void success();

        void failed();
    }
}

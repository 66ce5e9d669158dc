package com.evrelio.nativeapp.tdiflipbook.views.videoEnabledWebView;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView set up for web video players (YouTube, Vimeo, HTML5 video): JavaScript and DOM storage
 * are on. Paired with a VideoEnabledWebChromeClient, its videos can go full screen.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }
}

// Stand-in for Fast Android Networking, which no registry serves: the entry points the app calls,
// handing the HTTP work on to okhttp3.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Static entry points that start request builders.
 */
public class AndroidNetworking {

    /**
     * Starts a GET request.
     */
    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    /**
     * Starts a download of url into dirPath/fileName.
     */
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /**
     * Cancels the running requests with this tag.
     */
    public static void cancel(Object tag) {
        ANRequest.cancel(tag);
    }
}

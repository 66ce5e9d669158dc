// Stand-in for Fast Android Networking's DownloadListener, which no registry serves.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Receives the outcome of a download.
 */
public interface DownloadListener {

    void onDownloadComplete();

    void onError(ANError anError);
}

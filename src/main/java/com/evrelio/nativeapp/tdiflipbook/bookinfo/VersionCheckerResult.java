package com.evrelio.nativeapp.tdiflipbook.bookinfo;

/**
 * What BookinfoVersionChecker found: the local copy of the bookinfo, the remote URL it came from,
 * the book's files URL and the template version.
 */
class VersionCheckerResult {
    final String localPath;
    final String url;
    final String baseUrl;
    final int version;

    VersionCheckerResult(String localPath, String url, String baseUrl, int version) {
        this.localPath = localPath;
        this.url = url;
        this.baseUrl = baseUrl;
        this.version = version;
    }
}

/*
 * Finds the first usable flipbook data file for a URL and reports it with a version number.
 * runWithCallback derives a base URL from the given one and queues three candidates in order:
 * issue.json, bookinfo.json, then bookinfo.xml. It keeps them in parallel URL and local-path lists
 * and posts the first check on a shared handler. performCheck takes the head of both lists and
 * hands it to checkUrl, which reports a local copy at once or downloads it. A download error or
 * unparsable JSON calls performCheck again with a message, and empty lists end in the callback's
 * failed.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.utils.JoinableArrayList;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class BookinfoVersionChecker {
    private static final String TAG = "BookinfoVersionChecker";
    /**
     * Shared by all instances; created on first use, or again once the thread owning its looper
     * has ended, so later calls from other threads still post to the first live looper.
     */
    private static Handler callbackHandler;
    private VersionCheckerCallback callback;
    /**
     * urlsToCheck and pathsToCheck are kept index-aligned: entry i of one is the download source
     * for entry i of the other, and performCheck removes their heads together.
     */
    private ArrayList<String> urlsToCheck;
    private ArrayList<String> pathsToCheck;

    /**
     * localPath is joined to relative file paths with no separator added, so it must end with a
     * path separator. A second call on the same instance replaces the callback and both queues.
     */
    void runWithCallback(String url, String localPath, VersionCheckerCallback callback) {
        this.callback = callback;

        Uri issueUri = Uri.parse(url);
        String fileName = issueUri.getLastPathSegment();
        JoinableArrayList pathSegments = new JoinableArrayList();
        pathSegments.addAll(issueUri.getPathSegments());
        // Starts as scheme plus authority plus "/"; the branches below append the remaining path
        // segments once the known file part has been dropped.
        String baseUrl = issueUri.getScheme() + "://" + issueUri.getEncodedAuthority() + "/";

        if ((fileName.equalsIgnoreCase("bookinfo.json")) ||
                (fileName.equalsIgnoreCase("bookinfo.xml"))) {

            pathSegments.remove(pathSegments.size() - 1);
            pathSegments.remove(pathSegments.size() - 1);
            pathSegments.remove(pathSegments.size() - 1);
            baseUrl += pathSegments.stringWithSeperatingString("/");
        } else if (fileName.equalsIgnoreCase("index.html")) {
            // Drops only the file name, so the folder holding index.html is the base.
            pathSegments.remove(pathSegments.size() - 1);
            baseUrl += pathSegments.stringWithSeperatingString("/");
        } else if (fileName.equalsIgnoreCase("issue.json")) {
            pathSegments.remove(pathSegments.size() - 1);
            pathSegments.remove(pathSegments.size() - 1);
            baseUrl += pathSegments.stringWithSeperatingString("/");
        } else if (url.endsWith("/")) {
            // A URL ending in "/" is already a folder, so all of its segments are kept. A URL
            // matching none of these branches keeps just scheme, authority and "/".
            baseUrl += pathSegments.stringWithSeperatingString("/");
        }
        // all possible scenarios are dealt with at that point

        // assemble urls
        String issueJsonUrl = baseUrl + "data/issue.json";
        // The list order below is the order of attempts, so issue.json is always tried before
        // either bookinfo file.
        String bookinfoJsonUrl = baseUrl + "files/data/bookinfo.json";
        String bookinfoXmlUrl = baseUrl + "files/data/bookinfo.xml";

        // assemble paths
        String issueJsonPath = localPath + "data/issue.json";
        String bookinfoJsonPath = localPath + "files/data/bookinfo.json";
        String bookinfoXmlPath = localPath + "files/data/bookinfo.xml";

        urlsToCheck = new ArrayList<>();
        urlsToCheck.add(issueJsonUrl);
        urlsToCheck.add(bookinfoJsonUrl);
        urlsToCheck.add(bookinfoXmlUrl);

        pathsToCheck = new ArrayList<>();
        pathsToCheck.add(issueJsonPath);
        pathsToCheck.add(bookinfoJsonPath);
        pathsToCheck.add(bookinfoXmlPath);

        // initialize handler if needed
        if ((callbackHandler == null) || (!callbackHandler.getLooper().getThread().isAlive())) {
            callbackHandler = new Handler(Looper.myLooper());
        }

        // Posting defers the first check until the handler's looper runs it, so runWithCallback
        // returns before any callback fires.
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                performCheck(null);
            }
        });
    }

    /**
     * failedMessage is the reason the previous candidate failed. It is reported only when no
     * candidates remain; otherwise it is dropped and the next one is tried.
     */
    private void performCheck(@Nullable String failedMessage) {
        if (!(urlsToCheck.size() > 0)) {
            if (failedMessage != null) {
                callback.failed(failedMessage, null);
            } else {
                callback.failed("All known urls failed", null);
            }
            return;
        }

        String url = urlsToCheck.get(0);
        String localPath = pathsToCheck.get(0);
        urlsToCheck.remove(url);
        pathsToCheck.remove(localPath);

        String fileName = new File(localPath).getName();
        localPath = localPath.replace(fileName, "");
        String baseUrl = url.replace("data/" + fileName, "");

        checkUrl(url, localPath, fileName, baseUrl);
    }

    private void checkUrl(final String url, final String dir, final String fileName, final String baseUrl) {
        final File localFile = new File(dir + fileName);
        // An existing local copy is reported without any network request, and its version is read
        // from that copy.
        if (localFile.exists()) {
            success(new VersionCheckerResult(localFile.getAbsolutePath(), url, baseUrl, versionOfFile(url, localFile)));
        } else {
            // check local directory exists
            File directory = new File(dir);
            if (!directory.exists()) {
                // The download writes into dir, so the folder chain is created first.
                directory.mkdirs();
            }

            // download the file
            AndroidNetworking.download(url, dir, fileName)
                    .setPriority(Priority.HIGH)
                    .setTag(url)
                    .build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            File file = new File(dir + fileName);
                            if (file.exists()) {
                                // Only URLs containing "json" are parsed; bookinfo.xml is accepted
                                // as soon as the file exists.
                                if (url.contains("json")) {
                                    try {
                                        String jsonString = null;
                                        try (FileInputStream stream = new FileInputStream(file)) {
                                            try {
                                                FileChannel fc = stream.getChannel();
                                                // Maps the whole file read-only and decodes it with
                                                // the platform default charset. A read error is only
                                                // printed, leaving jsonString null for the parse
                                                // below.
                                                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                                                jsonString = Charset.defaultCharset().decode(bb).toString();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // The parsed object is discarded; the constructor runs
                                        // only to reject content that is not a JSON object.
                                        new JSONObject(jsonString);
                                    } catch (Exception e) {
                                        Log.e(TAG, "JSON validation failed", e);

                                        if (file.exists()) {
                                            // Deleting the bad file keeps the local-copy check in
                                            // checkUrl from reporting it on a later run.
                                            file.delete();
                                            performCheck("File received but not valid json");
                                            return;
                                        }
                                        performCheck("File received but not valid json");
                                        return;
                                    }
                                }
                                success(new VersionCheckerResult(file.getAbsolutePath(), url, baseUrl, versionOfFile(url, file)));
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // delete file
                            if (localFile.exists()) {
                                // Removes any partial file so a later run does not mistake it for
                                // a cached copy, then moves on to the next candidate.
                                localFile.delete();
                            }
                            performCheck(anError.getLocalizedMessage());
                        }
                    });
        }
    }

    /**
     * Picks the version from the file path: issue.json gives 100 and bookinfo.xml gives 70.
     * bookinfo.json reads value000.value030.value310, or v000.v030.v310 when value000 is absent,
     * so {"value000":{"value030":{"value310":5}}} yields 5. A missing key or a null object from
     * getUriJsonObject leaves 70.
     */
    private int versionOfFile(String url, File file) {
        int version = 100;
        if (file.getAbsolutePath().contains("issue.json")) {
            // nothing to do here
        } else if (file.getAbsolutePath().contains("bookinfo.xml")) {
            version = 70;
        } else {
            version = 70;
            JSONObject bookInfo = FlipbookUtils.getUriJsonObject(url, file.getAbsolutePath());
            if (bookInfo != null) {
                try {
                    if (bookInfo.has("value000")) {
                        JSONObject info = bookInfo.getJSONObject("value000");
                        JSONObject template = info.getJSONObject("value030");

                        Integer templateId = template.getInt("value310");
                        version = templateId;
                    } else {
                        JSONObject info = bookInfo.getJSONObject("v000");
                        JSONObject template = info.getJSONObject("v030");

                        Integer templateId = template.getInt("v310");
                        version = templateId;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Could not determine the bookinfo version", e);
                }
            }

        }
        return version;
    }

    private void success(VersionCheckerResult result) {
        callback.versionFound(result);
    }

    interface VersionCheckerCallback {
        void versionFound(VersionCheckerResult result);

        /**
         * Both calls in performCheck pass null for error, so only the message carries the reason.
         */
        void failed(String message, @Nullable Throwable error);
    }
}

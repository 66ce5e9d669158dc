/*
 * Background service that goes through every issue of every publication in the library controller
 * and caches colours and local image paths for each issue that has no saved quick-state entry.
 * onHandleIntent fills a queue shared by all methods, and next pops one issue at a time; every
 * path that finishes an issue calls next again, so book infos are read one issue after another.
 * The book info version picks one of three readers. Each reader parses its own JSON layout, starts
 * image downloads into the flipbook's files directory and saves a FlipbookQuickStateData to the
 * "flipbookquickstate" preferences.
 */
package com.evrelio.dissuereader.services.preloader;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.evrelio.dissuereader.LibraryController.TdiController;
import com.evrelio.dissuereader.LibraryController.TdiIssue;
import com.evrelio.dissuereader.LibraryController.TdiPublication;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookinfoPreloadCallback;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.FlipbookQuickStateData;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class DataPreloader extends IntentService {

    private final static String TAG = "DataPreloaderService";

    /**
     * Filled by onHandleIntent and drained from the head by next. It is never cleared, so entries
     * left over from an earlier intent stay ahead of newly added ones.
     */
    private ArrayList<TdiIssue> issuesToPreload = new ArrayList<>();

    public DataPreloader() {
        super("DataPreloaderService");
    }

    public DataPreloader(String name) {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Appends a shallow copy of each publication's issue list, so the queue follows
        // publication order and then each list's own order.
        for (TdiPublication pub : TdiController.getInstance().getPublications()) {
            ArrayList<TdiIssue> issueCopy = (ArrayList<TdiIssue>) pub.getIssueList().clone();
            issuesToPreload.addAll(issueCopy);
        }

        next();
    }

    /**
     * Takes the head issue and starts its preload, and does nothing once the queue is empty. An
     * exception while starting an issue is only logged, and this catch does not call next again.
     */
    private void next () {
        if (issuesToPreload.size() > 0) {
            try {
                TdiIssue nextIssue = issuesToPreload.remove(0);
                preloadFlipbookData(nextIssue);
            } catch (Exception e) {
                Log.e(TAG, "Failed to pull next issue from queue",e);
            }
        }
    }

    /**
     * Skips any issue whose URL already has quick-state data stored. Every branch ends in next, so
     * the queue advances whether the issue is skipped, read or fails.
     */
    private void preloadFlipbookData (final TdiIssue issue) {
        if (FlipbookQuickStateData.dataFromPreferencesForUrl(issue.url, this.getSharedPreferences("flipbookquickstate", Context.MODE_PRIVATE)) == null) {
            BookInfo bookinfo = new BookInfo(issue.url, BookInfo.getFilesDirectoryForFlipbook(issue.url, this), false);
            bookinfo.preloadBookInfo(new BookinfoPreloadCallback() {
                @Override
                public void success(String url, String localPath, String uriBase, int version) {
                    // Picks a reader by version: 100 and above, 91 to 99, or exactly 90. For
                    // example, version 95 goes to readV91Bookinfo, while anything below 90 saves
                    // nothing and the issue is passed over.
                    if (version >= 100) {
                        readV100Bookinfo(issue, url, uriBase, localPath);
                    } else if (version >= 91) {
                        readV91Bookinfo(issue, url, uriBase, localPath);
                    } else if (version >= 90) {
                        readV90Bookinfo(issue, url, uriBase, localPath);
                    }

                    // The readers catch their own exceptions, so this call is reached after every
                    // success callback.
                    next();
                }

                @Override
                public void fail() {
                    // A failed load saves no quick-state entry, so a later run will try this issue
                    // again.
                    next();
                }
            });
        } else {
            next();
        }
    }

    /**
     * Reads the object nested under v000 and then v030. Colour strings lose 0x and gain #, so
     * 0xFF3366 becomes #FF3366 before parsing. Images go flat into the files directory under their
     * last path segment. The stored paths are built at once, without waiting for the downloads to
     * finish.
     */
    private void readV91Bookinfo (TdiIssue issue, String bkiUrl, String uriBase, String localPath) {
        try {
            JSONObject jsonObj = FlipbookUtils.getUriJsonObject(localPath, localPath);

            JSONObject dataRaw = jsonObj.getJSONObject("v000");
            JSONObject data = dataRaw.getJSONObject("v030");

            String thumbBgColourHex = "#" + data.getString("v052d").replace("0x","");
            int thumbBgColour = Color.parseColor(thumbBgColourHex);

            String filesDir = BookInfo.getFilesDirectoryForFlipbook(bkiUrl, this);
            File outDir = new File(filesDir);
            // The result is ignored, because mkdirs also returns false when the directory already
            // exists.
            outDir.mkdirs();
            String background = null;
            // The flag is a string that is parsed here. Only 1 gives a background image; any other
            // number leaves background null. A non-numeric value throws, and the catch then skips
            // saving.
            if (Integer.parseInt(data.getString("v213b")) == 1) {
                String thumbFileStr = data.getString("v213c");
                String thumbUrlStr = uriBase + thumbFileStr;
                Uri thumbUri = Uri.parse(thumbUrlStr);

                // The download is asynchronous and tagged with the book info URL. Its callbacks
                // are empty, so the outcome is not checked.
                AndroidNetworking.download(thumbUri.toString(), filesDir,thumbUri.getLastPathSegment()).setPriority(Priority.HIGH)
                        .setTag(bkiUrl)
                        .build()
                        .startDownload(new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {

                            }

                            @Override
                            public void onError(ANError anError) {

                            }
                        });

                // The file name is appended directly to the directory string, with no separator
                // added here.
                background = filesDir + thumbUri.getLastPathSegment();
            }

            String preloadBgColourHex = "#" + data.getString("v213d").replace("0x","");
            int preloadBgColour = Color.parseColor(preloadBgColourHex);

            String preloaderUrlStr = uriBase + "assets/preloader/pl.png";
            Uri preloadUri = Uri.parse(preloaderUrlStr);

            AndroidNetworking.download(preloadUri.toString(), filesDir,preloadUri.getLastPathSegment()).setPriority(Priority.HIGH)
                    .setTag(bkiUrl)
                    .build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {

                        }

                        @Override
                        public void onError(ANError anError) {

                        }
                    });

            String preloadImg = filesDir + preloadUri.getLastPathSegment();

            // Built with issue.url, the same URL preloadFlipbookData looks up, so a saved issue is
            // skipped on later runs.
            FlipbookQuickStateData qData = new FlipbookQuickStateData(issue.url, background, preloadImg, preloadBgColour, thumbBgColour);

            SharedPreferences sharedPref = this.getSharedPreferences("flipbookquickstate", Context.MODE_PRIVATE);
            qData.saveWithPreferences(sharedPref);

            Log.i(TAG, "Issue:" + issue.title + " preloaded");
        } catch (Exception e) {
            Log.e(TAG, "Issue:" + issue.title + " failed to preloaded", e);
        }
    }

    /**
     * Reads the flat version 100 layout. Here the colours are complete colour strings and the
     * image entries are full URLs, so no base URI is prepended. Unlike the other readers, its
     * download callbacks log the outcome.
     */
    private void readV100Bookinfo (TdiIssue issue, String url, String uriBase, String localPath) {
        try {
            JSONObject jsonObj = FlipbookUtils.getUriJsonObject(localPath, localPath);
            // preloaderColour, backgroundColour and preloader are required: a missing key makes
            // getString throw, and the catch then skips saving.
            String thumbBgColourHex = jsonObj.getString("preloaderColour");
            int thumbBgColour = Color.parseColor(thumbBgColourHex);

            String filesDir = BookInfo.getFilesDirectoryForFlipbook(url, this);
            File outDir = new File(filesDir);
            outDir.mkdirs();
            String background = null;
            // backgroundImage is optional. Without it, background stays null and no download
            // starts.
            if (jsonObj.has("backgroundImage")) {
                background = jsonObj.getString("backgroundImage");
            }

            if (background != null) {
                Uri bgUri = Uri.parse(background);

                AndroidNetworking.download(background, filesDir,bgUri.getLastPathSegment()).setPriority(Priority.HIGH)
                        .setTag(url)
                        .build()
                        .startDownload(new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                Log.i(TAG, "Background image success: " + url);
                            }

                            @Override
                            public void onError(ANError anError) {
                                Log.e(TAG, "Background image failed: " + anError.getErrorDetail() + ". " + url);
                            }
                        });

                // background changes from the remote URL to the local file path that goes into the
                // quick-state data.
                background = filesDir + bgUri.getLastPathSegment();
            }



            String preloadBgColourHex = jsonObj.getString("backgroundColour");
            int preloadBgColour = Color.parseColor(preloadBgColourHex);

            String preloaderUrlStr = jsonObj.getString("preloader");
            Uri preloadUri = Uri.parse(preloaderUrlStr);

            AndroidNetworking.download(preloaderUrlStr, filesDir, preloadUri.getLastPathSegment())
                    .setPriority(Priority.HIGH)
                    .setTag(url)
                    .build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            Log.i(TAG, "Preloader image success: " + url);
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.e(TAG, "Preloader image failed: " + anError.getErrorDetail() + ". " + url);
                        }
                    });

            String preloadImg = filesDir + preloadUri.getLastPathSegment();

            FlipbookQuickStateData qData = new FlipbookQuickStateData(issue.url, background, preloadImg, preloadBgColour, thumbBgColour);

            SharedPreferences sharedPref = this.getSharedPreferences("flipbookquickstate", Context.MODE_PRIVATE);
            qData.saveWithPreferences(sharedPref);

            Log.i(TAG, "Issue:" + issue.title + " preloaded");
        } catch (Exception e) {
            Log.e(TAG, "Issue:" + issue.title + " failed to preloaded", e);
        }
    }

    /**
     * Same flow as readV91Bookinfo but with value-prefixed keys. Images keep their relative folder
     * structure under the files directory instead of being stored flat.
     */
    private void readV90Bookinfo (TdiIssue issue, String bkiUrl, String uriBase, String localPath) {
        try {
            JSONObject jsonObj = FlipbookUtils.getUriJsonObject(localPath, localPath);

            JSONObject dataRaw = jsonObj.getJSONObject("value000");
            JSONObject data = dataRaw.getJSONObject("value030");

            String thumbBgColourHex = "#" + data.getString("value052d").replace("0x","");
            int thumbBgColour = Color.parseColor(thumbBgColourHex);

            String filesDir = BookInfo.getFilesDirectoryForFlipbook(bkiUrl, this);
            File outDir = new File(filesDir);
            outDir.mkdirs();
            String background = null;
            if (Integer.parseInt(data.getString("value213b")) == 1) {
                String thumbFileStr = data.getString("value213c");
                String thumbUrlStr = uriBase + thumbFileStr;
                Uri thumbUri = Uri.parse(thumbUrlStr);
                // Mirrors the relative path locally by removing the file name from filesDir plus
                // the relative name. With filesDir /d/ and img/bg.jpg, this gives /d/img/.
                String thumbDir = (filesDir + thumbFileStr).replace(thumbUri.getLastPathSegment(), "");
                AndroidNetworking.download(thumbUri.toString(), thumbDir,thumbUri.getLastPathSegment()).setPriority(Priority.HIGH)
                        .setTag(bkiUrl)
                        .build()
                        .startDownload(new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {

                            }

                            @Override
                            public void onError(ANError anError) {

                            }
                        });

                background = thumbDir + thumbUri.getLastPathSegment();
            }

            String preloadBgColourHex = "#" + data.getString("value213d").replace("0x","");
            int preloadBgColour = Color.parseColor(preloadBgColourHex);

            String preloaderUrlStr = uriBase + "assets/preloader/pl.png";
            Uri preloadUri = Uri.parse(preloaderUrlStr);
            // filesDir is reassigned to the preloader's own folder, so /d/ becomes
            // /d/assets/preloader/. Both the download and the stored path use that folder.
            filesDir = (filesDir + "assets/preloader/pl.png").replace(preloadUri.getLastPathSegment(), "");


            AndroidNetworking.download(preloadUri.toString(), filesDir,preloadUri.getLastPathSegment()).setPriority(Priority.HIGH)
                    .setTag(bkiUrl)
                    .build()
                    .startDownload(new DownloadListener() {
                        @Override
                        public void onDownloadComplete() {

                        }

                        @Override
                        public void onError(ANError anError) {

                        }
                    });

            String preloadImg = filesDir + "pl.png";

            FlipbookQuickStateData qData = new FlipbookQuickStateData(issue.url, background, preloadImg, preloadBgColour, thumbBgColour);

            SharedPreferences sharedPref = this.getSharedPreferences("flipbookquickstate", Context.MODE_PRIVATE);
            qData.saveWithPreferences(sharedPref);

            Log.i(TAG, "Issue:" + issue.title + " preloaded");
        } catch (Exception e) {
            Log.e(TAG, "Issue:" + issue.title + " failed to preloaded", e);
        }
    }
}

package com.evrelio.nativeapp.tdiflipbook.bookinfo.V100;

import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDownloadTask;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoHelper;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoEnums;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.ExecuteResultBundle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItemLoaderV100;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a template 100 book's data/issue.json into its BookInfo, builds the pages and downloads
 * the book's files. issue.json holds "pageCount", "pageWidth", "pageHeight", "backgroundColour",
 * "preloaderColour" ("#RRGGBB"), "preloader" and optionally "backgroundImage" (absolute URLs),
 * and optionally "features" (BookInfo.Feature names in camelCase, such as "search", "contents",
 * "clippingTool"). A file at the book URL plus a path is stored at the book's folder plus "files/"
 * and the same path, as Page expects; the preloader and background image are stored in the book's
 * folder under their own names, as DataPreloader stores them.
 */
public class BookinfoDownloadTaskV100 extends AsyncTask<Void, BookInfoEnums.ProgressEvent, ExecuteResultBundle> implements BookInfoDownloadTask {
    private static final String TAG = "BookinfoDownloadTaskV100";

    private final BookInfo bookInfo;
    private final String flipbookUrl;
    /**
     * Shared by every template 100 book.
     */
    private static final ExecutorService downloads = Executors.newFixedThreadPool(BookInfoHelper.numberOfDownloadThreads());
    private final AtomicInteger totalFiles = new AtomicInteger();
    private final AtomicInteger filesDownloaded = new AtomicInteger();
    /**
     * Set once every file of the book is queued; progress and completion are reported from then.
     */
    private volatile boolean allQueued;

    public BookinfoDownloadTaskV100(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
        this.flipbookUrl = bookInfo.getFlipbookFilesUrl();
    }

    @Override
    public void run() {
        // AsyncTask.execute must be called on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> execute());
    }

    @Override
    public void cancel() {
        cancel(true);
    }

    @Override
    protected void onPreExecute() {
        bookInfo.bookinfoParsingBegan();
    }

    @Override
    protected void onPostExecute(ExecuteResultBundle result) {
        if (result.getResult() != BookInfoEnums.ExecuteResult.SUCCESS) {
            bookInfo.bookinfoFailedToReadXml(result);
        }
    }

    /**
     * Online the issue.json is fetched again; offline its local copy is read.
     */
    @Override
    protected ExecuteResultBundle doInBackground(Void... voids) {
        String localPath = bookInfo.getLocalFilesDirectory() + "data/issue.json";
        if (bookInfo.isNetworkAvailable()) {
            new File(localPath).delete();
        }
        JSONObject issue = FlipbookUtils.getUriJsonObject(bookInfo.getBookinfoUrl(), localPath);
        if (issue == null) {
            return new ExecuteResultBundle(BookInfoEnums.ExecuteResult.BAD_URL, null);
        }
        try {
            bookInfo.setNumPages(issue.getInt("pageCount"));
            bookInfo.setOrgPageWidth(issue.getInt("pageWidth"));
            bookInfo.setOrgPageHeight(issue.getInt("pageHeight"));
            bookInfo.setBackgroundColor(Color.parseColor(issue.getString("backgroundColour")));
            bookInfo.setPreLoaderColor(Color.parseColor(issue.getString("preloaderColour")));
            bookInfo.preloaderIconDownloadedWithLocalPath(downloadNow(issue.getString("preloader")));
            if (issue.has("backgroundImage")) {
                bookInfo.backgroundImageDownloadedWithLocalPath(downloadNow(issue.getString("backgroundImage")));
            }

            ArrayList<BookInfo.Feature> features = new ArrayList<>();
            JSONArray featureNames = issue.optJSONArray("features");
            for (int i = 0; featureNames != null && i < featureNames.length(); i++) {
                features.add(BookInfo.Feature.valueOf(featureNames.getString(i).replaceAll("([A-Z])", "_$1").toUpperCase()));
            }
            bookInfo.setEnabledFeatures(features);
            bookInfo.setFeaturesEnabled(features.size() > 0);
            bookInfo.setContentsMenuEnabled(features.contains(BookInfo.Feature.CONTENTS));
            bookInfo.setSearchEnabled(features.contains(BookInfo.Feature.SEARCH));
            bookInfo.calcMaxZoomLevel();

            // Outside the reader the items are read now, so their files are downloaded too.
            for (int i = 1; i <= bookInfo.getNumPages(); i++) {
                Page page = new Page(i, flipbookUrl, bookInfo.getLocalFilesDirectory(), bookInfo.getOrgPageWidth(), bookInfo.getOrgPageHeight(), 100);
                page.setDynamicInteractiveItems(true, flipbookUrl, bookInfo.getLocalFilesDirectory());
                bookInfo.addPage(page);
                addItemToDownloadQueue(page.getRemoteLargeImagePath(), false, true, i - 1);
                addItemToDownloadQueue(page.getRemoteSmallImagePath(), false, true, i - 1);
                if (!bookInfo.isLiveView()) {
                    new InteractiveItemLoaderV100().loadInteractiveItemsWithCallBack(bookInfo, page);
                }
            }
            if (bookInfo.isSearchEnabled()) {
                addItemToDownloadQueue("data/search.json", false, false, -1);
            }
            bookInfo.bookinfoParsingEnded();
        } catch (Exception e) {
            Log.e(TAG, "Problem parsing the issue file", e);
            return new ExecuteResultBundle(BookInfoEnums.ExecuteResult.BAD_INFO, e);
        }

        allQueued = true;
        if (filesDownloaded.get() == totalFiles.get()) {
            bookInfo.downloadCompleted();
        }
        bookInfo.translations = new FlipbookTranslations(91);
        bookInfo.translations.initialiseUsingDefaultsWithCallback(bookInfo.getContext(), new FlipbookTranslations.FlipbookTranslationCallack() {
            @Override
            public void success() {
                bookInfo.flipbookHasBecomeReadyForShow();
            }

            @Override
            public void failed() {
                bookInfo.bookinfoFailedToReadXml(new ExecuteResultBundle(BookInfoEnums.ExecuteResult.BAD_INFO, null));
            }
        });
        return new ExecuteResultBundle(BookInfoEnums.ExecuteResult.SUCCESS, null);
    }

    /**
     * Downloads a file named by an absolute URL into the book's folder, unless it is there.
     *
     * @return its local path
     */
    private String downloadNow(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (!new File(bookInfo.getLocalFilesDirectory() + name).exists()) {
            AndroidNetworking.download(url, bookInfo.getLocalFilesDirectory(), name).build().executeForDownload();
        }
        return bookInfo.getLocalFilesDirectory() + name;
    }

    @Override
    public void addItemToDownloadQueue(Uri url, File copyToFile, boolean isUrgent, boolean needsNotification, int pageIndex) {

    }

    /**
     * Files already on disk and files outside the book are skipped, and so are the downloads of a
     * cancelled task. There is no priority queue: isUrgent is not used.
     */
    @Override
    public void addItemToDownloadQueue(String path, boolean isUrgent, final boolean needsNotification, final int pageIndex) {
        final String remotePath = path.contains("://") ? path : flipbookUrl + path;
        final File localFile = new File(bookInfo.getLocalFilesDirectory() + "files/" + remotePath.replace(flipbookUrl, ""));
        if (!remotePath.startsWith(flipbookUrl) || localFile.exists()) {
            return;
        }
        totalFiles.incrementAndGet();
        downloads.execute(() -> {
            if (!isCancelled() && AndroidNetworking.download(remotePath, localFile.getParent(), localFile.getName()).build().executeForDownload().isSuccess()
                    && needsNotification) {
                bookInfo.pageWasDownloaded(pageIndex);
            }
            int done = filesDownloaded.incrementAndGet();
            if (allQueued) {
                bookInfo.updateDownloadProgress(done * 100f / totalFiles.get());
                if (done == totalFiles.get()) {
                    bookInfo.downloadCompleted();
                }
            }
        });
    }

    @Override
    public int getRemainingItems() {
        return totalFiles.get() - filesDownloaded.get();
    }
}

/*
 * Loads a flipbook's bookinfo, in JSON or XML, into a BookInfo object and downloads the files it
 * names. As an AsyncTask, onPreExecute sets up a Picasso instance backed by a disk tile cache, and
 * doInBackground picks the JSON or XML parser. The parser fetches the bookinfo file through
 * initBookInfoFile, copies its settings into BookInfo, builds pages, interactive and audio-book
 * items, and queues the files they reference through addItemToDownloadQueue. Queued items sit in a
 * priority list and a normal list; downloadAllFiles starts asynchronous OkHttp downloads, and each
 * completion calls itemComplete, which counts progress and starts the next item. A few small files
 * are instead fetched synchronously by downloadFile, and onPostExecute forwards failure results to
 * BookInfo.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.V90;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDownloadTask;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoHelper;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BannerItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoConstants;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoEnums;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.ExecuteResultBundle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteController;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Runs against one BookInfo. Progress events are declared as the progress type, but the parse
 * result reaches BookInfo through onPostExecute for failures and through the translations callback
 * for success.
 */
public class BookinfoDownloadTaskV90 extends AsyncTask<Void, BookInfoEnums.ProgressEvent, ExecuteResultBundle> implements BookInfoDownloadTask {
    private final String TAG = BookinfoDownloadTaskV90.class.getSimpleName();


    /**
     * Picks only the banner file format in parseBanners; the bookinfo format itself follows
     * isUsingJsonBookinfo, which is derived from the bookinfo URL and may change in
     * doInBackground.
     */
    private final boolean usesJson;
    private List<Uri> gsivUrls;
    /**
     * Static, so it outlives one task: each onPreExecute shuts down the downloader left by the
     * previous task before replacing it, and the Picasso instance stored in FlipbookUtils is
     * rebuilt around the new one.
     */
    public static OkHttpDownloader okHttpDownloader;
    /**
     * Client for the asynchronous queue downloads in downloadItemThreaded; the synchronous
     * downloadFile path opens HttpURLConnection instead and does not use this client.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Float, like totalFiles, so itemComplete's division yields a fractional percentage without
     * casts. It grows when a download finishes and also when addItemToDownloadQueue skips a
     * duplicate or an existing file; downloadAllFiles resets it to zero once the total is fixed.
     */
    private float filesDownloaded = 0;
    /**
     * Set in downloadAllFiles to the size of both queues, then raised by one per tile in
     * downloadGSIVImages, so it must be complete before downloads finish for the percentage to be
     * right.
     */
    private float totalFiles;


    /**
     * Percentage recomputed in itemComplete as filesDownloaded / totalFiles * 100; with 25 of 200
     * files it is 12.5.
     */
    private float progress;
    /**
     * Raised in downloadItemThreaded before each request and lowered in itemComplete when the
     * request ends, so it counts queue downloads in flight.
     */
    private float itemsInProgress = 0;
    private int currentGSIV;
    /**
     * Boxed Boolean that stays null until a parser sets it. The JSON parser sets it from whether
     * value003 exists; the XML parser turns it on at a value003 start tag and off at its end tag,
     * so value011 elements count as audio entries only inside value003.
     */
    private Boolean isParsingAudioBook;
    /**
     * Holds the last HttpURLConnection opened by getInputStreamFromUrlSynchronous; downloadFile
     * disconnects it in its finally block, so the stream it returned has to be fully read before
     * then.
     */
    private HttpURLConnection connection;

    /**
     * Starts the task from any thread by posting execute() to the main looper, because
     * AsyncTask.execute must be called on the main thread. Exceptions from posting or from
     * execute, such as executing the same task a second time, are swallowed.
     */
    @Override
    public void run() {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             try {
                                                                 execute();
                                                             } catch (Exception e) {
                                                             }
                                                         }
                                                     }
            );
        } catch (Exception e) {
        }
    }

    /**
     * Cancels with thread interruption allowed; onCancelled then empties the normal queue, and the
     * normal-queue branch of downloadNextItem and the waiting loop in downloadAllFiles both check
     * isCancelled.
     */
    @Override
    public void cancel() {
        cancel(true);
    }

    /// BookInfo class associated with this task.
    private BookInfo bookInfo;
    /**
     * Remote base for flipbook files; relative asset paths are appended to it. With 'files/'
     * removed it is the prefix that local paths swap for the local files directory, e.g. B +
     * 'files/pages/p1.jpg' with flipbookUrl B + 'files/' and local directory L becomes L +
     * 'files/pages/p1.jpg'.
     */
    private String flipbookUrl;
    /**
     * May be rewritten in doInBackground from bookinfo.json to bookinfo.xml before anything is
     * downloaded, and initBookInfoFile then fetches whichever name it holds.
     */
    private String bookinfoUrl;
    /**
     * True when bookinfoUrl contains '.json'; cleared by the fallback in doInBackground. It also
     * chooses between the .json and .xml names of the menu and search files in downloadAllFiles.
     */
    private boolean isUsingJsonBookinfo;

    /**
     * Normal queue; items are taken from the front one at a time inside synchronized methods, and
     * its size is what getRemainingItems reports.
     */
    private ArrayList<DownloadItem> downloadItems;
    /**
     * Urgent queue, filled only in live view; downloadAllFiles keeps its background thread waiting
     * until this list is empty or the task is cancelled.
     */
    private ArrayList<DownloadItem> priorityDownloads;

    /**
     * Pairs a remote URL with the local file it is saved to. The attempt count limits retries in
     * downloadFile, and notify with pageIndex makes a finished download call pageWasDownloaded for
     * that page.
     */
    private class DownloadItem {
        public String localPath;
        /// full remote url.
        public String remotePath;
        /// Number of attempts. Default to 0.
        public int attempts = 0;

        /**
         * Page index handed to pageWasDownloaded; it is read only when notify is true, which only
         * setNeedsNotify turns on. generatePages passes zero-based indexes here.
         */
        public int pageIndex;
        /// Needs notification to the bookinfo after downloaded.
        public boolean notify;

        /**
         * Starts with notify off, so an item built here reports nothing to BookInfo on completion
         * until setNeedsNotify is called.
         */
        public DownloadItem(String fileLocalPath, String remoteUrl) {
            localPath = fileLocalPath;
            remotePath = remoteUrl;
            notify = false;
        }

        public void setNeedsNotify(int pageIndex) {
            this.pageIndex = pageIndex;
            notify = true;
        }
    }

    /// Constructor
    public BookinfoDownloadTaskV90(BookInfo bookinfo, boolean usesJson) {
        super();

        // Null and any subclass of BookInfo are rejected alike, both with a NullPointerException
        // carrying the same message.
        if (bookinfo == null || bookinfo.getClass() != BookInfo.class) {
            throw new NullPointerException("Bookinfo cannot be null for BookinfoDownloadTaskV90");
        }

        // Hook this up with BookInfo
        this.usesJson = usesJson;
        bookInfo = bookinfo;
        // Both URLs are copied once here, so later changes inside BookInfo do not reach this task.
        flipbookUrl = bookInfo.getFlipbookFilesUrl();
        bookinfoUrl = bookInfo.getBookinfoUrl();
        // A plain substring test: '.json' anywhere in the URL, including a query string, makes the
        // task treat the bookinfo as JSON.
        isUsingJsonBookinfo = bookinfoUrl.contains(".json");
        downloadItems = new ArrayList<>();
        priorityDownloads = new ArrayList<>();
    }


    /**
     * Clears only the normal queue; priority items stay queued, and requests already handed to
     * OkHttp still finish and call itemComplete.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        downloadItems.clear();
    }

    /// Pre execute method.
    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so BookInfo learns that parsing began
        // before any file is fetched, and the image loader is replaced before any page image is
        // requested.
        bookInfo.bookinfoParsingBegan();
        if (okHttpDownloader != null) {
            okHttpDownloader.shutdown();
        }
        // The tiles cache lives at files/pages/tiles-cache under the local files directory and is
        // created with any missing parents; like every local path in this class it is built by
        // plain string concatenation.
        final File okHttpTilesCache = new File(bookInfo.getLocalFilesDirectory() + "files/pages/tiles-cache");
        if (!okHttpTilesCache.exists()) {
            okHttpTilesCache.mkdirs();
        }
        /// try using okhttp as downloader
        okHttpDownloader = new OkHttpDownloader(okHttpTilesCache, Integer.MAX_VALUE);
        Picasso.Builder builder = new Picasso.Builder(bookInfo.getContext());
        builder.downloader(okHttpDownloader);
        builder.indicatorsEnabled(false);
        final ActivityManager activityManager = (ActivityManager) bookInfo
                .getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // The memory cache gets a third of the app's memory class in megabytes; a memory class of
        // 192 gives 64 MB, which is 67,108,864 bytes.
        final int cacheSizeMb = activityManager.getMemoryClass() / 3;
        final int cacheSize = cacheSizeMb * 1024 * 1024;
        builder.memoryCache(new LruCache(cacheSize));
        // The built Picasso instance is stored through FlipbookUtils for use outside this task.
        FlipbookUtils.setPicasso(builder.build());
    }


    /// Post execute method. It is executed on UI Thread.
    @Override
    protected void onPostExecute(ExecuteResultBundle result) {
        // Only failure results are forwarded; SUCCESS and any other value fall to the default and
        // do nothing, since the parsers report success through the translations callback. Both
        // parsers always return a non-null bundle, so result is never null here.
        switch (result.getResult()) {
            case BAD_TEMPLATE:
                bookInfo.magazineIsNotValidForBookinfo();
                break;
            case BAD_URL:
            case NET_FAIL:
            case BAD_INFO:
                bookInfo.bookinfoFailedToReadXml(result);
                break;
            default:
                //nothing.
                break;
        }
    }

    @Override
    protected void onProgressUpdate(BookInfoEnums.ProgressEvent... values) {
        BookInfoEnums.ProgressEvent event = values[0];
        switch (event) {
            default:
                return;
        }
    }

    /// This is actually a work handler.
    @Override
    protected ExecuteResultBundle doInBackground(Void... voids) {
        // Fall back to the XML bookinfo when the JSON one is neither online nor stored locally.
        if (isUsingJsonBookinfo && !FlipbookUtils.remoteFileExists(bookinfoUrl)) {
            // Maps the remote JSON URL to its local copy the same way initBookInfoFile does: with
            // flipbookUrl B + 'files/' and local directory L, B + 'files/data/bookinfo.json'
            // becomes L + 'files/data/bookinfo.json'. A remote existence check is a network call
            // on this background thread.
            File localBookinfo = new File(bookinfoUrl.replace(flipbookUrl.replace("files/", ""), bookInfo.getLocalFilesDirectory()));
            if (!localBookinfo.exists()) {
                isUsingJsonBookinfo = false;
                // Only the file name is swapped, so the XML bookinfo is expected beside the JSON
                // one at the same remote path.
                bookinfoUrl = bookinfoUrl.replace("bookinfo.json", "bookinfo.xml");
            }
        }

        ExecuteResultBundle result;
        if (isUsingJsonBookinfo) {
            // Writes a fixed multi-line text block to the info log before parsing; it has no
            // effect on the result, and the XML branch logs its own block the same way.
            Log.i(TAG, " ____  _____    _____                     __      _____    ______ _ _       _                 _      _                 _ _             \n" +
                    " |___ \\|  __ \\  |_   _|                    \\ \\    / / _ \\  |  ____| (_)     | |               | |    | |               | (_)            \n" +
                    "   __) | |  | |   | |  ___ ___ _   _  ___   \\ \\  / / (_) | | |__  | |_ _ __ | |__   ___   ___ | | __ | | ___   __ _  __| |_ _ __   __ _ \n" +
                    "  |__ <| |  | |   | | / __/ __| | | |/ _ \\   \\ \\/ / > _ <  |  __| | | | '_ \\| '_ \\ / _ \\ / _ \\| |/ / | |/ _ \\ / _` |/ _` | | '_ \\ / _` |\n" +
                    "  ___) | |__| |  _| |_\\__ \\__ \\ |_| |  __/    \\  / | (_) | | |    | | | |_) | |_) | (_) | (_) |   <  | | (_) | (_| | (_| | | | | | (_| |\n" +
                    " |____/|_____/  |_____|___/___/\\__,_|\\___|     \\/   \\___/  |_|    |_|_| .__/|_.__/ \\___/ \\___/|_|\\_\\ |_|\\___/ \\__,_|\\__,_|_|_| |_|\\__, |\n" +
                    "                                                                      | |                                                          __/ |\n" +
                    "                                                                      |_|                                                         |___/ ");
            // Parsing runs entirely on this background thread and blocks on synchronous downloads
            // of the bookinfo and a few small files, and then on the priority queue in
            // downloadAllFiles.
            result = parseJsonBookinfo();
        } else {
            Log.i(TAG, " ____  _____    _____                     __      ________   ______ _ _       _                 _      _                 _ _             \n" +
                    " |___ \\|  __ \\  |_   _|                    \\ \\    / /____  | |  ____| (_)     | |               | |    | |               | (_)            \n" +
                    "   __) | |  | |   | |  ___ ___ _   _  ___   \\ \\  / /    / /  | |__  | |_ _ __ | |__   ___   ___ | | __ | | ___   __ _  __| |_ _ __   __ _ \n" +
                    "  |__ <| |  | |   | | / __/ __| | | |/ _ \\   \\ \\/ /    / /   |  __| | | | '_ \\| '_ \\ / _ \\ / _ \\| |/ / | |/ _ \\ / _` |/ _` | | '_ \\ / _` |\n" +
                    "  ___) | |__| |  _| |_\\__ \\__ \\ |_| |  __/    \\  /    / /    | |    | | | |_) | |_) | (_) | (_) |   <  | | (_) | (_| | (_| | | | | | (_| |\n" +
                    " |____/|_____/  |_____|___/___/\\__,_|\\___|     \\/    /_/     |_|    |_|_| .__/|_.__/ \\___/ \\___/|_|\\_\\ |_|\\___/ \\__,_|\\__,_|_|_| |_|\\__, |\n" +
                    "                                                                        | |                                                          __/ |\n" +
                    "                                                                        |_|                                                         |___/ ");

            result = parseXMLBookinfo();
        }
        return result;
    }


    /**
     * Makes sure a local copy of the bookinfo is in place and returns its local path under the key
     * 'path'. Offline, an existing copy is kept and parsed as is; online, the copy is deleted and
     * downloaded again synchronously. Callers read the file at the returned path, which may not
     * exist after a failed download or offline with no stored copy.
     */
    private Bundle initBookInfoFile() {
        Bundle bundle = new Bundle();
        BookInfoEnums.ExecuteResult result = BookInfoEnums.ExecuteResult.SUCCESS;
        // Same remote-to-local mapping as the fallback check in doInBackground, so both look at
        // the same file.
        String localBookinfoPath = bookinfoUrl.replace(flipbookUrl.replace("files/", ""), bookInfo.getLocalFilesDirectory());

        File localBookinfoFile = new File(localBookinfoPath);
        boolean localBookinfoExists = localBookinfoFile.exists();

        // Offline with no stored copy the outcome is NET_FAIL; offline with a stored copy nothing
        // is fetched and the stored file is used.
        if (!bookInfo.isNetworkAvailable()) {
            if (!localBookinfoExists) {
                result = BookInfoEnums.ExecuteResult.NET_FAIL;
            }
        } else {
            // If network is available, the bookinfo is downloaded again.
            if (localBookinfoExists && !bookInfo.isNetworkAvailable()) {
                // If local book is updated, skip downloading
            } else {
                // The old copy is deleted first because downloadFile skips any path that already
                // exists; if the new download fails, no local copy is left behind.
                if (localBookinfoFile.exists()) {
                    localBookinfoFile.delete();
                }
                // Synchronous: blocks this thread until the file is written, the stream comes back
                // null, or five attempts have thrown.
                downloadFile(new DownloadItem(localBookinfoPath, bookinfoUrl));
            }
        }

        bundle.putString("path", localBookinfoPath);
        return bundle;
    }

    /**
     * parse JsonBookinfo
     *
     * @return Json bookinfo parsed.
     */
    private ExecuteResultBundle parseJsonBookinfo() {
        // Reads the JSON bookinfo, copies its settings into BookInfo, builds pages, interactive
        // and audio-book items, queues their files, fetches menu and search data, then starts the
        // queue and loads translations. Any exception after the file is opened returns BAD_INFO,
        // except one whose message is null or mentions '.close()', which falls through to the
        // current result.
        JSONObject data = null;

        BookInfoEnums.ExecuteResult result = BookInfoEnums.ExecuteResult.SUCCESS;
        String localBookinfoPath;
        try {
            // initBookInfoFile may block on a network download here; an exception from it ends the
            // parse at once with that exception attached to the bundle.
            Bundle book = initBookInfoFile();
            // If we cannot read the bookinfo file, stop it here...
            localBookinfoPath = book.getString("path");
            result = BookInfoEnums.ExecuteResult.SUCCESS;
            if (result != BookInfoEnums.ExecuteResult.SUCCESS) {
                return new ExecuteResultBundle(result, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Problem parsing bookinfo json : " + e.getLocalizedMessage());
            e.printStackTrace();
            return new ExecuteResultBundle(result, e);
        }

        try {
            // Get data.
            data = getUriJsonObject(localBookinfoPath);
            // getUriJsonObject returns null for a missing file and for text that is not a JSON
            // object alike, and both are reported as BAD_URL.
            if (data == null) {
                Log.e(TAG, "Problem retrieving JSON bookinfo, came back null");
                result = BookInfoEnums.ExecuteResult.BAD_URL;
                return new ExecuteResultBundle(result, null);
            } else {
                // Queues the preloader, UI buttons and optional sounds only while BookInfo holds
                // no pages, so it has to run before generatePages adds them below.
                this.addAssetsToDownloadQueue();
                // value000 is the root object; if it is missing, getJSONObject throws
                // JSONException and the outer catch returns BAD_INFO.
                JSONObject vol = data.getJSONObject("value000");

                JSONArray jsonInteractives = null;
                // Interactives are read from value001.value012 only when value001 is present and
                // not JSON null; otherwise jsonInteractives stays null and the item loop is
                // skipped.
                if (vol.has("value001")) {
                    if (!vol.isNull("value001")) {
                        JSONObject interactives = vol.getJSONObject("value001");
                        if (interactives.has("value012")) {
                            // value012 may hold an array or a single object; getJSONArray throws
                            // on an object, so the object is wrapped in a one-element array and
                            // the loop treats both cases alike.
                            try {
                                jsonInteractives = interactives.getJSONArray("value012");
                            } catch (JSONException e) {
                                JSONObject singleInteractive = interactives.getJSONObject("value012");
                                jsonInteractives = new JSONArray();
                                jsonInteractives.put(singleInteractive);
                            }
                        }
                    }
                }
                // Obtain settings
                JSONObject jsonSettings = vol.getJSONObject("value030");
                // Kept for the audio-book pass after the interactive items; its presence alone
                // later enables the audio book and sets isParsingAudioBook.
                JSONObject audioBook = null;
                if (vol.has("value003")) {
                    audioBook = vol.getJSONObject("value003");
                }

                if (jsonSettings != null) {
                    boolean isTablet = false;
                    if (this.bookInfo != null && this.bookInfo.getContext() != null) {
                        // R.bool.tablet picks between value309b on tablets and value309a on phones
                        // as presentation overrides below.
                        isTablet = this.bookInfo.getContext().getResources().getBoolean(R.bool.tablet);
                    }
                    // value310 is parsed as an integer; 90 or more selects the branch that also
                    // decides whether the tile layer is used, and a non-numeric value throws and
                    // ends the parse as BAD_INFO.
                    int productVersion = Integer.parseInt(jsonSettings.getString("value310"));
                    boolean hasTileLayer = false;
                    String presentation = "";
                    // From version 90 a 'custom' value309, in any case, is replaced by the device
                    // override, or 'slide' when that key is absent, and only a result containing
                    // 'tile' keeps the tile layer; any other value309 keeps it. E.g. custom with
                    // value309a 'tile-flip' on a phone gives hasTileLayer true.
                    if (productVersion >= 90) {
                        // Work out if we need to load the tiles or not
                        presentation = jsonSettings.getString("value309");

                        boolean isCustomViewType = false;
                        if (presentation.equalsIgnoreCase("custom")) {
                            isCustomViewType = true;
                        }

                        if (isCustomViewType) {
                            if (isTablet) {
                                if (jsonSettings.has("value309b")) {
                                    presentation = jsonSettings.getString("value309b");
                                } else {
                                    presentation = "slide";
                                }
                            } else {
                                if (jsonSettings.has("value309a")) {
                                    presentation = jsonSettings.getString("value309a");
                                } else {
                                    presentation = "slide";
                                }
                            }

                            if (!presentation.contains("tile")) {
                                hasTileLayer = false;
                            } else {
                                hasTileLayer = true;
                            }
                        } else {
                            hasTileLayer = true;
                        }
                    } else {
                        // Pick the presentation for the device type
                        presentation = jsonSettings.getString("value309");
                        // Below version 90 the tablet override wins on tablets that have it;
                        // otherwise value309a applies when present, even on a tablet lacking
                        // value309b. The tile layer is off in this branch.
                        if (isTablet && jsonSettings.has("value309b")) {
                            presentation = jsonSettings.getString("value309b");
                        } else {
                            if (jsonSettings.has("value309a")) {
                                presentation = jsonSettings.getString("value309a");
                            }
                        }
                        hasTileLayer = false;
                    }
                    // Presentation view is on for any string without 'flip' or 'slide', and
                    // vertical scrolling follows 'vertical'; e.g. 'vertical-slide' turns
                    // presentation view off and vertical scrolling on.
                    bookInfo.setPresentationViewEnabled(!presentation.contains("flip") && !presentation.contains("slide"));
                    bookInfo.setVerticalScroll(presentation.contains("vertical"));

                    // Without tiles the maximum zoom comes from calcMaxZoomLevel. With tiles, the
                    // layer sizes in value004 are tried first, falling back to calcMaxZoomLevel
                    // when the calculator returns false or the JSON is malformed; malformed JSON
                    // also clears hasTileLayer.
                    if (!hasTileLayer) {
                        bookInfo.calcMaxZoomLevel();
                    } else {
                        try {

                            if (!TilerLayerCalculator.calculateLayerSizes(vol.getJSONObject("value004"), bookInfo)) {
                                // Fall back to the default max zoom level
                                bookInfo.calcMaxZoomLevel();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Json Exception while trying to read tiler data", e);
                            bookInfo.calcMaxZoomLevel();
                            hasTileLayer = false;
                        }
                    }


                    // generatePages reads the page count, the pre-cache amount and the page size,
                    // so all must be set before it runs.
                    bookInfo.setNumPages(Integer.parseInt(jsonSettings.getString("value040")));
                    // Pages 1 to preCache are queued as urgent in generatePages; a value of 3
                    // marks pages 1, 2 and 3.
                    int preCache = Integer.parseInt(jsonSettings.getString("value306"));
                    bookInfo.setPreCacheAmount(preCache);
                    bookInfo.setOrgPageWidth(Integer.parseInt(jsonSettings.getString("value031")));
                    bookInfo.setOrgPageHeight(Integer.parseInt(jsonSettings.getString("value032")));
                    // Creates one Page per page and queues their images; it must run before the
                    // interactive items below, which look up pages by index with getPage.
                    generatePages();

                    // This will check whether the book should be presented as a page curl or not.

                    if (!bookInfo.isPresentationViewEnabled() && hasTileLayer) {
                        float cropRatio = (bookInfo.getOrgPageHeight() / (bookInfo.getOrgPageWidth())) * 0 * 0 / 1000000;
                        if (cropRatio > 10.0F) {
                            bookInfo.setPresentationViewEnabled(true);
                        }
                    }



                    // value051a is an integer flag here, 1 meaning on, while the XML parser reads
                    // the same key with Boolean.parseBoolean.
                    int introEnabled = Integer.parseInt(jsonSettings.getString("value051a"));
                    bookInfo.introImageEnabled = (introEnabled == 1);
                    if (bookInfo.introImageEnabled) {
                        bookInfo.introImagename = jsonSettings.getString("value051");
                    } else {
                        // When the intro image is off the name still defaults to intro.png, and
                        // that file is queued below all the same.
                        bookInfo.introImagename = "intro.png";
                    }

                    // A relative name: addItemToDownloadQueue prefixes flipbookUrl to any path
                    // without 'http'. It is marked urgent, so in live view it goes to the priority
                    // queue.
                    addItemToDownloadQueue(bookInfo.introImagename, true, false, -1);

                    // Only an exact 'r2l' turns right-to-left on; no branch here turns it off, so
                    // BookInfo keeps its earlier value otherwise.
                    if (jsonSettings.getString("value202").contentEquals("r2l")) {
                        bookInfo.setRightToLeft(true);
                    }

                    // A value318c of 1 selects the light theme and any other integer the dark
                    // theme; a non-integer throws and ends the parse as BAD_INFO.
                    if (Integer.parseInt(jsonSettings.getString("value318c")) == 1) {
                        bookInfo.setSkinTheme(BookInfo.SkinTheme.LIGHT_THEME);
                    } else {
                        bookInfo.setSkinTheme(BookInfo.SkinTheme.DARK_THEME);
                    }

                    // Both flags need the key present and true; org.json getBoolean also accepts
                    // the strings 'true' and 'false'. The highlight duration is fixed at 1
                    // whatever the file says.
                    bookInfo.highlightHotspotsEnabled = jsonSettings.has("value203") && jsonSettings.getBoolean("value203");
                    bookInfo.highlightHotspotsDuration = 1;

                    bookInfo.centerCovers = jsonSettings.has("value207") && jsonSettings.getBoolean("value207");

                    // Colours arrive with a 0x prefix; removing '0x' and prepending '#' gives the
                    // form Color.parseColor accepts, e.g. 0xFF8800 becomes #FF8800. An unparseable
                    // colour throws IllegalArgumentException and ends the parse as BAD_INFO.
                    String featureIconColorHex = "#" + jsonSettings.getString("value325").replace("0x", "").replace("0x", "");
                    String featureBackgroundColorHex = "#" + jsonSettings.getString("value325a").replace("0x", "").replace("0x", "");

                    bookInfo.setFeaturePanelBackgroundColor(Color.parseColor(featureBackgroundColorHex));
                    bookInfo.setFeaturePanelIconColor(Color.parseColor(featureIconColorHex));


                    // Unless value400 is exactly 'true', the panel colours just set are replaced
                    // by black and white chosen by theme, so this block has to follow setSkinTheme
                    // above.
                    if (!jsonSettings.getString("value400").contentEquals("true"))
                    {
                        if (bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME)
                        {
                            bookInfo.setFeaturePanelBackgroundColor(Color.parseColor("#000000"));
                            bookInfo.setFeaturePanelIconColor(Color.parseColor("#FFFFFF"));
                        }
                        else
                        {
                            bookInfo.setFeaturePanelBackgroundColor(Color.parseColor("#FFFFFF"));
                            bookInfo.setFeaturePanelIconColor(Color.parseColor("#000000"));
                        }
                    }

                    // Background audio has a fixed remote path under assets/background; only the
                    // remote URL is queued, and addItemToDownloadQueue derives from it the same
                    // local path that setBackgroundAudioLocal receives below.
                    if (jsonSettings.getString("value190").contentEquals("true")) {
                        bookInfo.setBackgroundAudioOn(true);
                        String bgAudioTarget = flipbookUrl + "assets/background/background.mp3";
                        bookInfo.setBackgroundAudioTarget(bgAudioTarget);
                        addItemToDownloadQueue(bgAudioTarget, false, false, 0);
                        String bgAudioLocal = bookInfo.getLocalFilesDirectory() + "files/assets/background/background.mp3";
                        bookInfo.setBackgroundAudioLocal(bgAudioLocal);
                    }

                    // Boolean.parseBoolean gives false for anything but 'true' in any case, so an
                    // unexpected value turns banners off rather than throwing; a missing key still
                    // throws from getString.
                    boolean bannersEnabled = Boolean.parseBoolean(jsonSettings.getString("value210"));


                    // In live view banners also need a tablet, judged through the delegate's book
                    // context rather than BookInfo's own context.
                    if (this.bookInfo.isLiveView()) {
                        bannersEnabled = (bannersEnabled && bookInfo.getDelegate().getBookContext(bookInfo).getResources().getBoolean(R.bool.tablet));
                        bookInfo.setBannersEnabled(bannersEnabled);
                    } else {
                        bookInfo.setBannersEnabled(bannersEnabled);
                    }

                    // A bad preloader colour is only logged and leaves BookInfo's previous
                    // preloader colour in place.
                    String preLoaderColor = "#" + jsonSettings.getString("value052d").replace("0x", "");
                    try {
                        bookInfo.setPreLoaderColor(Color.parseColor(preLoaderColor));
                    } catch (Exception e) {
                        Log.e(TAG, "Failed setting color");
                        e.printStackTrace();
                    }

                    bookInfo.setGutterHeight(Integer.parseInt(jsonSettings.getString("value400a")));

                    bookInfo.setPageShadowsEnabled(Boolean.parseBoolean(jsonSettings.getString("value402")));

                    // Background image
                    int bgImageOn = Integer.parseInt(jsonSettings.getString("value213b"));
                    // A value213b of 1 downloads the background image synchronously right now, and
                    // downloadBackgroundImage passes its local path to BookInfo whether or not the
                    // file was written.
                    if (bgImageOn == 1) {
                        String bgImagePath = jsonSettings.getString("value213c");
                        downloadBackgroundImage(flipbookUrl + bgImagePath);
                    }

                    try {

                        // Inside the try, so a bad value213d is only logged and BookInfo keeps its
                        // previous background colour.
                        String bgColorHex = "#" + jsonSettings.getString("value213d").replace("0x", "");
                        int bgColor = Color.parseColor(bgColorHex);
                        bookInfo.setBackgroundColor(bgColor);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed setting color");
                        e.printStackTrace();
                    }


                    // Set the shading
                    int shading = Integer.parseInt(jsonSettings.getString("value315"));

                    bookInfo.setSpineShading(shading);
                    // Set the company ID
                    String companyId = jsonSettings.getString("value702");
                    bookInfo.setCompanyId(companyId);

                    // Bottom navigation stays on unless value318b exists and equals 'none' in any
                    // case.
                    bookInfo.bottomNavigationEnabled = !(jsonSettings.has("value318b") && jsonSettings.getString("value318b").equalsIgnoreCase("none"));

                    // Feature flags are integers, on when above zero; each enabled feature appends
                    // an entry to features in the order of the checks below, and that list is what
                    // BookInfo receives.
                    ArrayList<BookInfo.Feature> features = new ArrayList<>();
                    int shareFeature = Integer.parseInt(jsonSettings.getString("value037"));
                    int thumbnailsFeature = Integer.parseInt(jsonSettings.getString("value323"));
                    int contentsFeature = Integer.parseInt(jsonSettings.getString("value034"));
                    int printFeature = Integer.parseInt(jsonSettings.getString("value035"));
                    int searchFeature = Integer.parseInt(jsonSettings.getString("value038"));
                    int bookmarksFeature = Integer.parseInt(jsonSettings.getString("value301"));
                    int downloadFeature = Integer.parseInt(jsonSettings.getString("value322"));
                    // value206 is read with getString, which throws when the key is missing;
                    // value205 and value204 are checked with has() first and default to 0 and -1
                    // when absent.
                    int translateFeature = jsonSettings.getString("value206") != null ? Integer.parseInt(jsonSettings.getString("value206")) : 0;
                    int clippingFeature = (jsonSettings.has("value205") && jsonSettings.getString("value205") != null) ? Integer.parseInt(jsonSettings.getString("value205")) : 0;
                    int autoFlip = (jsonSettings.has("value204") && jsonSettings.getString("value204") != null) ? Integer.parseInt(jsonSettings.getString("value204")) : -1;
                    int autoFlipMethod;
                    // A positive value204 enables auto flip; value204a is divided by 1000 with
                    // integer division, so 4500 gives an interval of 4.
                    if (autoFlip > 0) {
                        autoFlipMethod = Integer.parseInt(jsonSettings.getString("value170"));
                        bookInfo.autoFlipEnabled = true;
                        bookInfo.autoFlipInterval = jsonSettings.getInt("value204a") / 1000;
                        features.add(BookInfo.Feature.AUTO_FLIP);
                    }
                    // Check to see whether to include the download feature
                    if (downloadFeature > 0) {
                        // The download feature also needs value170 to be 1 or 5; any other value
                        // leaves it out even when value322 is on.
                        int downloadMethod = Integer.parseInt(jsonSettings.getString("value170"));
                        if (downloadMethod == 1 || downloadMethod == 5) {
                            features.add(BookInfo.Feature.DOWNLOAD);
                        }

                    }
                    if (translateFeature > 0) {
                        features.add(BookInfo.Feature.TRANSLATE);
                    }
                    if (shareFeature > 0) {
                        features.add(BookInfo.Feature.SHARING);
                    }
                    if (thumbnailsFeature > 0) {
                        features.add(BookInfo.Feature.THUMBNAILS);
                    }
                    // Contents and search set BookInfo flags as well as features, because those
                    // flags later decide whether the menuinfo and search files are fetched and
                    // queued.
                    if (contentsFeature > 0) {
                        features.add(BookInfo.Feature.CONTENTS);
                        bookInfo.setContentsMenuEnabled(true);
                    } else {
                        bookInfo.setContentsMenuEnabled(false);
                    }

                    // Print needs API 19 (KITKAT) or later on this path; the XML parser adds it
                    // without that check.
                    if (printFeature > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        features.add(BookInfo.Feature.PRINT);
                    }

                    if (searchFeature > 0) {
                        features.add(BookInfo.Feature.SEARCH);
                        bookInfo.setSearchEnabled(true);
                    } else {
                        bookInfo.setSearchEnabled(false);
                    }
                    if (bookmarksFeature > 0) {
                        features.add(BookInfo.Feature.BOOKMARKS);
                    }
                    if (clippingFeature > 0) {
                        features.add(BookInfo.Feature.CLIPPING_TOOL);
                    }

                    // Determine whether to displays the feature panel
                    if (features.size() > 0) {
                        // With at least one feature the panel is enabled unless value304 is true;
                        // with none, neither the features nor the panel flag are set and BookInfo
                        // keeps what it had.
                        bookInfo.setFeaturesEnabled(!jsonSettings.getBoolean("value304"));
                        // Set the available features into bookinfo
                        bookInfo.setEnabledFeatures(features);
                    }

                    // A missing or non-numeric value307 leaves authMethod at 0, which disables
                    // login and marks the user authenticated.
                    int authMethod = 0;
                    try {
                        authMethod = Integer.parseInt(jsonSettings.getString("value307"));
                    } catch (Exception e) {
                    }
                    // -1, -2 and -3 select zoom, start and time logins with the user
                    // unauthenticated; a value from 1 to 999 becomes a LOGIN_PAGE login with that
                    // value as the page number; anything else disables login without touching the
                    // authenticated flag.
                    switch (authMethod) {
                        case 0:
                            bookInfo.setUserLoginEnabled(false);
                            bookInfo.setUserAuthenticated(true);
                            break;
                        case -1:
                            bookInfo.setUserLoginEnabled(true);
                            bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_ZOOM);
                            bookInfo.setUserAuthenticated(false);
                            break;
                        case -2:
                            bookInfo.setUserLoginEnabled(true);
                            bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_START);
                            bookInfo.setUserAuthenticated(false);
                            break;
                        case -3:
                            bookInfo.setUserLoginEnabled(true);
                            bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_TIME);
                            // Time login also reads value307e as its timeout in seconds; a missing
                            // or non-numeric value throws and ends the parse.
                            bookInfo.setUserLoginTimeoutSeconds(Integer.parseInt(jsonSettings.getString("value307e")));
                            bookInfo.setUserAuthenticated(false);
                            break;
                        default:
                            if (authMethod > 0 && authMethod < 1000) {
                                bookInfo.setUserLoginEnabled(true);
                                bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_PAGE);
                                bookInfo.setUserLoginPageNumber(authMethod);
                            } else {
                                bookInfo.setUserLoginEnabled(false);
                            }
                            break;
                    }

                    // The forgot-password link is used only when value307c is 'true' and the link
                    // is longer than four characters; otherwise the option is turned off.
                    if (bookInfo.isUserLoginEnabled()) {
                        boolean forgotPasswordEnabled = Boolean.parseBoolean(jsonSettings.getString("value307c"));
                        if (forgotPasswordEnabled) {
                            String forgotPasswordUrl = jsonSettings.getString("value307d");
                            if (forgotPasswordUrl.length() > 4) {
                                bookInfo.setUserLoginForgotLink(forgotPasswordUrl);
                                bookInfo.setUseLoginForgotEnabled(true);
                            } else {
                                bookInfo.setUseLoginForgotEnabled(false);
                            }
                        } else {
                            bookInfo.setUseLoginForgotEnabled(false);
                        }
                    }
                }
                // An absent, JSON-null or empty interactives array skips item parsing; pages then
                // carry only audio-book items, if any.
                if (jsonInteractives == null || jsonInteractives.length() <= 0) {
                    // Obtain magazines without interactives
                } else {
                    // Obtain magazines with interactives
                    String currItemTargetUrl;
                    JSONObject currItemJson;
                    Page currPage;
                    InteractiveItem currItem;
                    String currItemType;
                    // Each item has its own try, so one bad item is logged and skipped while the
                    // remaining items are still read and added.
                    for (int interactiveCounter = 0; interactiveCounter < jsonInteractives.length(); interactiveCounter++) {
                        try {
                            currItemJson = jsonInteractives.getJSONObject(interactiveCounter);
                            // Set the target to be at the right index
                            int pageIndex = Integer.parseInt(currItemJson.getString("value014")) - 1;
                            // value014 is one-based; getPage receives the zero-based index, so a
                            // value014 of 1 is the first page made by generatePages, and a value
                            // outside the pages throws and skips the item.
                            currPage = bookInfo.getPage(pageIndex);


                            // Create the InteractiveItem
                            currItem = new InteractiveItem();

                            // For hotspots ('hot') the type checked below is replaced by the
                            // value013a subtype, while the item itself keeps 'hot' as its type.
                            currItemType = currItemJson.getString("value013");
                            currItem.setType(currItemType);
                            if (currItemType.equalsIgnoreCase("hot")) {
                                currItemType = currItemJson.getString("value013a");
                                currItem.setHotspotType(currItemType);
                            }

                            // value021, when present, becomes both the text content and the
                            // target, and is kept as adUrl for advert items further down.
                            String adUrl = "";
                            if (currItemJson.has("value021")) {
                                currItem.setTextContent(currItemJson.getString("value021"));
                                adUrl = currItemJson.getString("value021");
                                currItem.setTarget(adUrl);
                            }

                            try {
                                // wpg items take target and title from value020 and value020a, and
                                // a padding from value029d on tablets or value029e on phones, but
                                // only when both padding keys exist.
                                if (currItemType.equalsIgnoreCase("wpg")) {
                                    currItem.setTarget(currItemJson.getString("value020"));
                                    currItem.setTitle(currItemJson.getString("value020a"));
                                    if (bookInfo.getContext() != null && (currItemJson.has("value029d") && currItemJson.has("value029e"))) {
                                        if (bookInfo.getContext().getResources().getBoolean(R.bool.tablet)) {
                                            currItem.setPadding(Integer.parseInt(currItemJson.getString("value029d")));
                                        } else {
                                            currItem.setPadding(Integer.parseInt(currItemJson.getString("value029e")));
                                        }


                                    }
                                } else if (currItemType.equalsIgnoreCase("vos") || currItemType.equalsIgnoreCase("pvl") || currItemType.equalsIgnoreCase("vema") || currItemType.equalsIgnoreCase("vemp") || currItemType.equalsIgnoreCase("aos") || currItemType.equalsIgnoreCase("adv") || currItemType.equalsIgnoreCase("pal") || currItemType.equalsIgnoreCase("vos")) {
                                    // Media types: value020d, when present, is the video type. A
                                    // 'relative' target gets a local path under files/ and becomes
                                    // flipbookUrl plus the relative path, queued under the item's
                                    // page number.
                                    String videoType = null;
                                    if (currItemJson.has("value020d")) {
                                        videoType = currItemJson.getString("value020d");
                                    }
                                    currItem.setVideoType(videoType);
                                    currItemTargetUrl = currItemJson.getString("value020");

                                    if (videoType != null) {
                                        if (videoType.contentEquals("relative")) {
                                            currItem.setLocalTarget(bookInfo.getLocalFilesDirectory() + "files/" + currItemTargetUrl);
                                            currItemTargetUrl = flipbookUrl + currItemTargetUrl;
                                            currItem.setTarget(currItemTargetUrl);
                                            addItemToDownloadQueue(currItemTargetUrl, false, false, currItem.getPageNo());
                                        }
                                    }

                                    // Queued again under pageIndex; addItemToDownloadQueue skips a
                                    // URL already queued, so a relative target is fetched only
                                    // once.
                                    currItem.setTarget(currItemTargetUrl);
                                    // An empty value020 makes the target equal flipbookUrl, which
                                    // is not queued. The same check on the posters below skips an empty
                                    // poster name and leaves the local poster unset.
                                    if (!currItemTargetUrl.equalsIgnoreCase(flipbookUrl)) {
                                        addItemToDownloadQueue(currItemTargetUrl, false, false, pageIndex);
                                    }
                                    if (currItemType.equalsIgnoreCase("vema") || currItemType.equalsIgnoreCase("vemp")) {
                                        // The poster name in value020a gives both the remote
                                        // poster URL and the local path under files/; the local
                                        // poster is set only when the poster is actually queued.
                                        String posterImageTarget = currItemJson.getString("value020a");
                                        posterImageTarget = flipbookUrl + posterImageTarget;
                                        String localPosterPath = bookInfo.getLocalFilesDirectory() + "files/" + currItemJson.getString("value020a");
                                        currItem.setPoster(posterImageTarget);
                                        if (!posterImageTarget.equalsIgnoreCase(flipbookUrl)) {
                                            addItemToDownloadQueue(posterImageTarget, false, false, pageIndex);
                                            currItem.setLocalPoster(localPosterPath);
                                        }
                                    }


                                    // Advert items get files/ plus the target as their local path,
                                    // the adUrl from value021 as their link, and the target joined
                                    // to flipbookUrl queued under pageIndex.
                                    if (currItemType.equalsIgnoreCase("adv")) {
                                        String localAdPath = bookInfo.getLocalFilesDirectory() + "files/" + currItemTargetUrl;
                                        currItemTargetUrl = flipbookUrl + currItemTargetUrl;
                                        currItem.setType("adv");
                                        addItemToDownloadQueue(currItemTargetUrl, false, false, pageIndex);
                                        currItem.setLocalTarget(localAdPath);
                                        currItem.setAdLink(adUrl);
                                    }

                                    // Audio items pal and aos are queued and given local and
                                    // remote paths like adverts; value020d, read above as the
                                    // video type, is read here with getBoolean to set
                                    // hidesAudioControls.
                                    if (currItemType.equalsIgnoreCase("pal") || currItemType.equalsIgnoreCase("aos")) {
                                        String localAudioPath = bookInfo.getLocalFilesDirectory() + "files/" + currItemTargetUrl;
                                        currItemTargetUrl = flipbookUrl + currItemTargetUrl;
                                        addItemToDownloadQueue(currItemTargetUrl, false, false, pageIndex);
                                        currItem.setLocalTarget(localAudioPath);
                                        currItem.setTarget(currItemTargetUrl);

                                        if (currItemJson.has("value020d")) {
                                            currItem.hidesAudioControls = currItemJson.getBoolean("value020d");
                                        }
                                    }
                                    currItem.setAnalyticsLabel(currItemJson.getString("value022"));
                                } else if (currItemType.equalsIgnoreCase("img") || currItemType.equalsIgnoreCase("iem")) {
                                    // img and iem items start a gallery; entries are read only
                                    // when both value020a and value020d exist, read into
                                    // galleryIsSlidshow and galleryDuration, and value010 may
                                    // again be a single object or an array.
                                    currItem.initGallery();
                                    if (currItemJson.has("value020a") && currItemJson.has("value020d")) {
                                        currItem.galleryIsSlidshow = currItemJson.getBoolean("value020a");
                                        currItem.galleryDuration = currItemJson.getInt("value020d");
                                        if (currItemJson.has("value010")) {
                                            JSONArray galleryItems = null;
                                            try {
                                                galleryItems = currItemJson.getJSONArray("value010");
                                            } catch (JSONException e) {
                                                galleryItems = new JSONArray();
                                                galleryItems.put(currItemJson.getJSONObject("value010"));
                                            }
                                            for (int itemIndex = 0; itemIndex < galleryItems.length(); itemIndex++) {
                                                JSONObject item = galleryItems.getJSONObject(itemIndex);
                                                // An entry without value020 or value020c passes null
                                                // to addItemToDownloadQueue, which throws
                                                // NullPointerException; the RuntimeException catch
                                                // below logs it and the remaining entries of that
                                                // gallery are not read.
                                                String target = null;
                                                if (item.has("value020")) {
                                                    target = item.getString("value020");
                                                }
                                                addItemToDownloadQueue(target, false, false, 0);
                                                String localPath = bookInfo.getLocalFilesDirectory() + "files/" + target;

                                                String largeTarget = null;
                                                if (item.has("value020a")) {
                                                    largeTarget = item.getString("value020a");
                                                }

                                                String iconPath = null;
                                                if (item.has("value020c")) {
                                                    iconPath = item.getString("value020c");
                                                }
                                                addItemToDownloadQueue(iconPath, false, false, 0);
                                                String localIconPath = bookInfo.getLocalFilesDirectory() + "files/" + iconPath;

                                                String description = null;
                                                if (item.has("data")) {
                                                    description = item.getString("data");
                                                }
                                                String title = "";
                                                if (item.has("value022")) {
                                                    title = item.getString("value022");
                                                }
                                                // Each entry stores local and remote image paths,
                                                // remote and local icon paths, the value022 title
                                                // (empty when absent), the description from data,
                                                // and value020a as the large target.
                                                currItem.addGalleryItem(localPath, target, iconPath, localIconPath, title, description, largeTarget);
                                            }
                                        }
                                    }
                                } else if (BookInfo.isHubType(currItemType)) {
                                    // Hub targets must have a 'section' path segment: the next
                                    // segment is the section id and the one before it the slug, so
                                    // a path ending in /mybook/section/42 gives id 42 and slug
                                    // mybook.
                                    currItemTargetUrl = currItemJson.getString("value020");
                                    currItem.setTarget(currItemTargetUrl);
                                    String titleCurrItem = currItemJson.getJSONObject("value021").getString("data");
                                    currItem.setTitle(titleCurrItem);
                                    List<String> pathSegments = Uri.parse(currItemTargetUrl).getPathSegments();
                                    int sectionIndex = pathSegments.indexOf("section");
                                    currItem.setHubSectionId(pathSegments.get(sectionIndex + 1));
                                    if (!bookInfo.isHubLoaded()) {
                                        String slugName = pathSegments.get(sectionIndex - 1);
                                        // The hub API base is the target up to the first
                                        // occurrence of the slug, plus 'api/'; with a target of B
                                        // + 'hub/mybook/section/42' it is B + 'hub/api/'.
                                        String baseHubApi = (currItemTargetUrl.substring(0, currItemTargetUrl.indexOf(slugName))) + "api/";
                                        HubsLiteController hubsLiteController = new HubsLiteController();
                                        // Categories load synchronously on this thread; only a
                                        // result of 0 stores the controller and marks the hub
                                        // loaded, so after a failed load the next hub item tries
                                        // again.
                                        int loadResult = hubsLiteController.loadCategoriesForPublication(slugName, baseHubApi);
                                        if (loadResult == 0) {
                                            bookInfo.setHubController(hubsLiteController);
                                            bookInfo.setHubLoaded(true);
                                        }
                                    }
                                } else if (currItemType.contentEquals("ani") || currItemType.contentEquals("aem")) {
                                    try {
                                        currItemTargetUrl = currItemJson.getString("value020");
                                        if ((currItemType.contentEquals("ani") || currItemType.contentEquals("aem")) && (!currItemTargetUrl.contains("https://") && !currItemTargetUrl.contains("http://"))) {
                                            currItemTargetUrl = flipbookUrl + currItemTargetUrl;
                                        }
                                        currItem.setTarget(currItemTargetUrl);
                                        if (currItemType.contentEquals("aem")) {
                                            String posterImageName = currItemJson.getString("value020a");
                                            String posterImageTarget = flipbookUrl + posterImageName;
                                            String localPosterPath = bookInfo.getLocalFilesDirectory() + "files/" + posterImageName;
                                            currItem.setPoster(posterImageTarget);
                                            if (!posterImageTarget.equalsIgnoreCase(flipbookUrl)) {
                                                addItemToDownloadQueue(posterImageTarget, false, false, pageIndex);
                                                currItem.setLocalPoster(localPosterPath);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed to set target for interactive item: " + e.getMessage());
                                    }
                                } else {
                                    // Any other type must be known to BookInfoConstants; an
                                    // unknown type throws here, the catch below only logs it, and
                                    // the item still gets its position and colours before the add
                                    // step.
                                    if (!BookInfoConstants.isTypeRecognised(currItemType)) {
                                        throw new RuntimeException("\"" + currItemType + "\" item is not supported by Apps");
                                    }
                                    // A recognised type takes value020 as its target only when
                                    // value021 set none; otherwise, including when value020 is
                                    // missing, only a warning is logged.
                                    if (currItem.getTarget() == null && currItemJson.has("value020")) {
                                        currItem.setTarget(currItemJson.getString("value020"));
                                    } else {
                                        Log.w(TAG, currItemType + " Type recognised but it has no explicit configuration");
                                    }
                                }
                            } catch (RuntimeException e) {
                                Log.w(TAG, "Unsupported item found", e);
                            }


                            // Auto start is decided from the effective type, which for hotspots is
                            // the value013a subtype rather than 'hot'.
                            currItem.setAutoStart(BookInfoConstants.isAutoStartType(currItemType));

                            // Position and size come from value016 to value019 as integers and
                            // rotation from value019a as a float; each key is required, and a
                            // missing one throws JSONException, which the outer catch turns into
                            // skipping the item.
                            currItem.setPosX(Integer.parseInt(currItemJson.getString("value016")));
                            currItem.setPosY(Integer.parseInt(currItemJson.getString("value017")));
                            currItem.setWidthItem(Integer.parseInt(currItemJson.getString("value018")));
                            currItem.setHeightItem(Integer.parseInt(currItemJson.getString("value019")));
                            String rotation = currItemJson.getString("value019a");
                            if (rotation != null) {
                                currItem.setRotation(Float.parseFloat(rotation));
                            }

                            // Normal and selected colours are set only when their colour keys
                            // exist, with opacity 1 unless the matching opacity key supplies
                            // another value.
                            if (currItemJson.has("value023b")) {
                                String colour = currItemJson.getString("value023b");
                                float opacity = 1;
                                if (currItemJson.has("value024b")) {
                                    String opacityStr = currItemJson.getString("value024b");
                                    if (opacityStr != null) {
                                        opacity = Float.parseFloat(opacityStr);
                                    }
                                }
                                currItem.setNormalColor(colour, opacity);
                            }

                            if (currItemJson.has("value023a")) {
                                String colour = currItemJson.getString("value023a");
                                float opacity = 1;
                                if (currItemJson.has("value024a")) {
                                    String opacityStr = currItemJson.getString("value024a");
                                    if (opacityStr != null) {
                                        opacity = Float.parseFloat(opacityStr);
                                    }
                                }
                                currItem.setSelectedColor(colour, opacity);
                            }
                            currItem.setAnalyticsLabel(currItemJson.getString("value022"));


                            // Add to page depending on whether this is generated info panel or not
                            if (!currItemType.equalsIgnoreCase("info")) {
                                // Non-info items are added only when their type is recognised.
                                // Info items are always added, with the text from value021.data
                                // replacing the raw value set near the top of the loop, and the
                                // title from value020.
                                if (BookInfoConstants.isTypeRecognised(currItemType)) {
                                    currPage.addInteractiveItem(currItem);
                                }
                            } else {
                                if (currItemJson.has("value021")) {
                                    currItem.setTextContent(currItemJson.getJSONObject("value021").getString("data"));
                                }
                                if (currItemJson.has("value020")) {
                                    currItem.setTitle(currItemJson.getString("value020"));
                                }
                                currPage.addInteractiveItem(currItem);

                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Skipped interactive item due to exception: ", e);
                        }
                    }
                }
                // Add in the audio book file (if enabled)
                this.isParsingAudioBook = (audioBook != null);
                // Each value011 entry with a non-negative value014 adds an auto-starting item to
                // page value014 minus 1: 'aud' becomes an 'aos' item with its file queued, 'del'
                // stores a delay parsed from value020, and other types keep their own type with no
                // target.
                if (isParsingAudioBook) {
                    // getJSONArray throws when value011 is a single object, so unlike the
                    // interactives and gallery lists the audio entries have to be an array;
                    // otherwise the parse ends as BAD_INFO.
                    JSONArray audioEntries = audioBook.getJSONArray("value011");
                    bookInfo.setAudioBookEnabled(true);
                    for (int audioIndex = 0; audioIndex < audioEntries.length(); audioIndex++) {
                        JSONObject audioEntry = audioEntries.getJSONObject(audioIndex);
                        int targetPage = Integer.parseInt(audioEntry.getString("value014"));
                        if (targetPage > -1) {
                            String currItemType = audioEntry.getString("value013");
                            String currItemTargetUrl = audioEntry.getString("value020");
                            if (currItemType != null && currItemTargetUrl != null) {
                                Page audioPage = bookInfo.getPage(targetPage - 1);

                                InteractiveItem audioItem;
                                if (currItemType.equalsIgnoreCase("aud")) {
                                    audioItem = new InteractiveItem(1, 1, 1, 1, "aos");
                                } else {
                                    audioItem = new InteractiveItem(1, 1, 1, 1, currItemType);
                                }

                                switch (currItemType) {
                                    case "aud":
                                        String localAudioPath = bookInfo.getLocalFilesDirectory() + "files/" + currItemTargetUrl;
                                        currItemTargetUrl = flipbookUrl + currItemTargetUrl;
                                        addItemToDownloadQueue(currItemTargetUrl, false, false, targetPage - 1);
                                        audioItem.setLocalTarget(localAudioPath);
                                        audioItem.setTarget(currItemTargetUrl);
                                        break;
                                    case "del":
                                        audioItem.setDelayDuration(Integer.parseInt(currItemTargetUrl));
                                }

                                audioItem.setAutoStart(true);
                                audioPage.addInteractiveItem(audioItem);
                            }
                        }
                    }
                }
                // Menu and search JSON are fetched synchronously into files/data/ now that the
                // contents and search flags are settled; downloadAllFiles queues them too, and the
                // queue skips them once the files exist.
                if (bookInfo.isContentsMenuEnabled()) {
                    final String menuJsonPath = "data/menuinfo.json";
                    DownloadItem menuInfoItem = new DownloadItem(bookInfo.getLocalFilesDirectory() + "files/" + menuJsonPath, flipbookUrl + menuJsonPath);
                    downloadFile(menuInfoItem);
                }
                if (bookInfo.isSearchEnabled()) {
                    // Download search file.
                    final String searchJsonPath = "data/search.json";
                    DownloadItem searchItem = new DownloadItem(bookInfo.getLocalFilesDirectory() + "files/" + searchJsonPath, flipbookUrl + searchJsonPath);
                    downloadFile(searchItem);
                }

                // Parsing is reported finished before banners are parsed and before the download
                // queue starts.
                bookInfo.bookinfoParsingEnded();

                // parseBanners may turn banners off again when it finds no usable banner image.
                if (bookInfo.isBannersEnabled()) {
                    parseBanners();
                }

                // Blocks until the priority queue is empty or the task is cancelled; normal items
                // keep downloading on OkHttp threads after this returns.
                downloadAllFiles();


                // The translations callback decides readiness: success marks the flipbook ready to
                // show, and failure reports BAD_INFO to BookInfo directly, since this method
                // itself returns SUCCESS in that case.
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
            }
        } catch (Exception e) {
            Log.e(TAG, "Problem parsing the bookinfo file: " + e.getMessage());
            e.printStackTrace();
            // An exception whose message is null or contains '.close()' is not reported as
            // BAD_INFO; it falls through to return the current result, SUCCESS unless set
            // otherwise.
            if (e.getMessage() != null && !e.getMessage().contains(".close()")) {
                return new ExecuteResultBundle(BookInfoEnums.ExecuteResult.BAD_INFO, e);
            }
        }
        return new ExecuteResultBundle(result, null);
    }

    /**
     * Runs the first-parse queueing only while BookInfo holds no pages, so parsing a BookInfo that
     * already has pages does not queue the preloader, buttons and optional files again.
     */
    private void addAssetsToDownloadQueue() {
        if (bookInfo.getPages().size() == 0) {
            downloadPreLoader();
            addButtonsToQueue();
            addOptionalsToQueue();
        }
    }

    /**
     * parse XML Bookinfo
     *
     * @return XML bookinfo parsed.
     */
    private ExecuteResultBundle parseXMLBookinfo() {
        // Walks the XML bookinfo as a pull-parser event stream: settings arrive as attributes of
        // the value030 element and items as value012 elements, while galleries and info boxes are
        // completed only at their end tags.
        BookInfoEnums.ExecuteResult result = BookInfoEnums.ExecuteResult.SUCCESS;
        // The local path is used even when initBookInfoFile could not fetch it; a missing file
        // makes getUriXmlPullParser return null, which is reported as BAD_URL below.
        String localXmlPath = initBookInfoFile().getString("path");
        result = BookInfoEnums.ExecuteResult.SUCCESS;
        if (result != BookInfoEnums.ExecuteResult.SUCCESS) {
            return new ExecuteResultBundle(result, null);
        }
        XmlPullParser bookinfo;
        try {
            // Exceptions from building the parser are reported as NET_FAIL, whereas a null parser
            // is BAD_URL.
            bookinfo = getUriXmlPullParser(localXmlPath);
        } catch (Exception e) {
            Log.e(TAG, "Problem retrieving bookinfo: " + e.getMessage());
            return new ExecuteResultBundle(BookInfoEnums.ExecuteResult.NET_FAIL, e);
        }
        try {
            if (bookinfo != null) {

                int eventType = bookinfo.getEventType();

                // Pre launch the files to be downloaded
                addAssetsToDownloadQueue();

                // Page of the gallery currently being parsed
                Page currentPage = null;
                // Page of the last info box
                Page infoboxPage = null;

                // Trackers used for galleries and infoboxes
                InteractiveItem infoboxCurrent = null;
                InteractiveItem currGallery = null;
                // True between a gallery item's start and end tags; value010 children are read as
                // gallery entries only while it is set.
                boolean isGallery = false;
                boolean isNewInfoBox = false;
                // True from a value010 start tag to its end tag, so text events in between become
                // that entry's description.
                boolean isNewGalleryItem = false;
                // Set by a value021 start tag inside an info box and cleared after the next text
                // event, whose text becomes the box's content.
                boolean valueIsInfoContent = false;
                // Number of entries added to the current gallery; descriptions go to index
                // galleryItemIndex - 1, the entry added last.
                int galleryItemIndex = 0;

                // One event per pass, advanced with next(): START_TAG reads settings and items,
                // END_TAG closes groups, and TEXT supplies gallery descriptions and info content.
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                        case XmlPullParser.START_TAG: {

                            String localName = bookinfo.getName();
                            switch (localName) {
                                // Settings come from attributes of value030; presentation is read
                                // from value309 alone, with no tablet or phone override and no
                                // tile-layer calculation.
                                case "value030": {
                                    // getAttributeValue returns null for a missing attribute, so a
                                    // missing value309 makes contains throw here.
                                    String presentation = bookinfo.getAttributeValue(null, "value309");
                                    bookInfo.setPresentationViewEnabled(!presentation.contains("flip") && !presentation.contains("slide"));
                                    bookInfo.setNumPages(Integer.parseInt(bookinfo.getAttributeValue(null, "value040")));
                                    int preCache = Integer.parseInt(bookinfo.getAttributeValue(null, "value306"));
                                    bookInfo.setPreCacheAmount(preCache);
                                    bookInfo.setOrgPageWidth(Integer.parseInt(bookinfo.getAttributeValue(null, "value031")));
                                    bookInfo.setOrgPageHeight(Integer.parseInt(bookinfo.getAttributeValue(null, "value032")));
                                    // Turns flipbook info into pages
                                    generatePages();


                                    //Intro Image scene
                                    bookInfo.introImageEnabled = Boolean.parseBoolean(bookinfo.getAttributeValue(null, "value051a"));

                                    // Here the flag is text parsed with Boolean.parseBoolean, so
                                    // only 'true' in any case turns the intro image on and '1'
                                    // counts as off.
                                    if (bookInfo.introImageEnabled) {
                                        bookInfo.introImagename = bookinfo.getAttributeValue(null, "value051");
                                    } else {
                                        bookInfo.introImagename = "intro.png";
                                    }
                                    // Add to download queue
                                    addItemToDownloadQueue(bookInfo.introImagename, true, false, -1);


                                    // RightToLeft
                                    if (bookinfo.getAttributeValue(null, "value202").contentEquals("r2l")) {
                                        bookInfo.setRightToLeft(true);
                                    }

                                    // A missing value318c, or the literal text 'null', counts as 0
                                    // and gives the dark theme.
                                    String lightThemeStr = bookinfo.getAttributeValue(null, "value318c");
                                    if (lightThemeStr == null || lightThemeStr.equalsIgnoreCase("null")) {
                                        lightThemeStr = "0";
                                    }
                                    if (Integer.parseInt(lightThemeStr) == 1) {
                                        bookInfo.setSkinTheme(BookInfo.SkinTheme.LIGHT_THEME);
                                    } else {
                                        bookInfo.setSkinTheme(BookInfo.SkinTheme.DARK_THEME);
                                    }

                                    // Icon color
                                    String iconColorStr = bookinfo.getAttributeValue(null, "value325");
                                    // Missing panel colours fall back to white icons on a black
                                    // background, before the value400 check below may replace
                                    // both.
                                    if (iconColorStr != null) {
                                        String featurePanelIconColor = "#" + iconColorStr.replace("0x", "").replace("0x", "");
                                        bookInfo.setFeaturePanelIconColor(Color.parseColor(featurePanelIconColor));
                                    } else {
                                        bookInfo.setFeaturePanelIconColor(Color.WHITE);
                                    }

                                    // Feature panel background color
                                    String backgroundColorStr = bookinfo.getAttributeValue(null, "value325a");
                                    if (backgroundColorStr != null) {
                                        String featurePanelBackgroundColor = "#" + backgroundColorStr.replace("0x", "").replace("0x", "");
                                        bookInfo.setFeaturePanelBackgroundColor(Color.parseColor(featurePanelBackgroundColor));
                                    } else {
                                        bookInfo.setFeaturePanelBackgroundColor(Color.BLACK);
                                    }

                                    // A missing value400 leaves the colours chosen above; only a
                                    // present value other than 'true' applies the theme's black
                                    // and white.
                                    String showIconsStr = bookinfo.getAttributeValue(null, "value400");
                                    if (showIconsStr != null && !showIconsStr.contentEquals("true")) {
                                        if (bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME) {
                                            bookInfo.setFeaturePanelBackgroundColor(Color.parseColor("#000000"));
                                            bookInfo.setFeaturePanelIconColor(Color.parseColor("#FFFFFF"));
                                        } else {
                                            bookInfo.setFeaturePanelBackgroundColor(Color.parseColor("#FFFFFF"));
                                            bookInfo.setFeaturePanelIconColor(Color.parseColor("#000000"));
                                        }
                                    }

                                    //setup background audio
                                    String bgAudioOnStr = bookinfo.getAttributeValue(null, "value190");
                                    // Background audio is handled as in the JSON parser, with the
                                    // same fixed remote and local paths.
                                    if (bgAudioOnStr != null && bgAudioOnStr.contentEquals("true")) {
                                        bookInfo.setBackgroundAudioOn(true);
                                        String bgAudioTarget = flipbookUrl + "assets/background/background.mp3";
                                        bookInfo.setBackgroundAudioTarget(bgAudioTarget);
                                        addItemToDownloadQueue(bgAudioTarget, false, false, 0);
                                        String bgAudioLocal = bookInfo.getLocalFilesDirectory() + "files/assets/background/background.mp3";
                                        bookInfo.setBackgroundAudioLocal(bgAudioLocal);
                                    }

                                    //setup banners
                                    boolean bannersEnabled = Boolean.parseBoolean(bookinfo.getAttributeValue(null, "value210"));
                                    bookInfo.setBannersEnabled(bannersEnabled);

                                    // A missing value052d makes replace throw before the colour
                                    // try is entered, so the outer catch handles it rather than
                                    // the log below.
                                    String preLoaderColor = "#" + bookinfo.getAttributeValue(null, "value052d").replace("0x", "");
                                    try {
                                        bookInfo.setPreLoaderColor(Color.parseColor(preLoaderColor));
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed setting color");
                                        e.printStackTrace();
                                    }


                                    // A missing gutter height and missing page-shadow setting
                                    // default to 0 and false.
                                    String gutterHeightStr = bookinfo.getAttributeValue(null, "value400a");
                                    if (gutterHeightStr != null) {
                                        int gutterHeight = Integer.parseInt(gutterHeightStr);
                                        bookInfo.setGutterHeight(gutterHeight);
                                    } else {
                                        bookInfo.setGutterHeight(0);
                                    }

                                    String pageShadowStr = bookinfo.getAttributeValue(null, "value402");
                                    if (pageShadowStr != null) {
                                        bookInfo.setPageShadowsEnabled(Boolean.parseBoolean(pageShadowStr));
                                    } else {
                                        bookInfo.setPageShadowsEnabled(false);
                                    }


                                    // value213b is required here: parseInt of a missing attribute
                                    // throws and ends the parse.
                                    int bgImageOn = Integer.parseInt(bookinfo.getAttributeValue(null, "value213b"));

                                    if (bgImageOn == 1) {
                                        String bgImagePath = bookinfo.getAttributeValue(null, "value213c");
                                        downloadBackgroundImage(flipbookUrl + bgImagePath);
                                    }

                                    try {
                                        // Inside the try, so a missing or bad value213d is only
                                        // logged and the background colour is left unchanged.
                                        String bgColorHex = "#" + bookinfo.getAttributeValue(null, "value213d").replace("0x", "");
                                        int bgColor = Color.parseColor(bgColorHex);
                                        bookInfo.setBackgroundColor(bgColor);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed setting color");
                                        e.printStackTrace();
                                    }


                                    // Set the shading
                                    int shading = Integer.parseInt(bookinfo.getAttributeValue(null, "value315"));
                                    bookInfo.setSpineShading(shading);
                                    // Set the company ID
                                    String companyId = bookinfo.getAttributeValue(null, "value702");
                                    bookInfo.setCompanyId(companyId);


                                    // Same integer feature flags as the JSON parser, without auto
                                    // flip or the clipping tool; print is added without an API
                                    // check, and the panel is always enabled when any feature
                                    // exists.
                                    ArrayList<BookInfo.Feature> features = new ArrayList<>();
                                    int shareFeature = Integer.parseInt(bookinfo.getAttributeValue(null, "value037"));
                                    int thumbnailsFeature = Integer.parseInt(bookinfo.getAttributeValue(null, "value323"));
                                    int contentsFeature = Integer.parseInt(bookinfo.getAttributeValue(null, "value034"));
                                    int printFeature = Integer.parseInt(bookinfo.getAttributeValue(null, "value035"));
                                    int searchFeature = Integer.parseInt(bookinfo.getAttributeValue(null, "value038"));
                                    int bookmarksFeature = Integer.parseInt(bookinfo.getAttributeValue(null, "value301"));
                                    int downloadFeature = Integer.parseInt(bookinfo.getAttributeValue(null, "value322"));
                                    int translateFeature = bookinfo.getAttributeValue(null, "value206") != null
                                            ? Integer.parseInt(bookinfo.getAttributeValue(null, "value206")) : 0;
                                    // Check to see whether to include the download feature
                                    if (downloadFeature > 0) {
                                        int downloadMethod = Integer.parseInt(bookinfo.getAttributeValue(null, "value170"));
                                        if (downloadMethod == 1 || downloadMethod == 5) {
                                            features.add(BookInfo.Feature.DOWNLOAD);
                                        }

                                    }
                                    if (translateFeature > 0) {
                                        features.add(BookInfo.Feature.TRANSLATE);
                                    }

                                    if (shareFeature > 0) {
                                        features.add(BookInfo.Feature.SHARING);
                                    }
                                    if (thumbnailsFeature > 0) {
                                        features.add(BookInfo.Feature.THUMBNAILS);
                                    }
                                    if (contentsFeature > 0) {
                                        features.add(BookInfo.Feature.CONTENTS);
                                        bookInfo.setContentsMenuEnabled(true);
                                    } else {
                                        bookInfo.setContentsMenuEnabled(false);
                                    }

                                    if (printFeature > 0) {
                                        features.add(BookInfo.Feature.PRINT);
                                    }
                                    if (searchFeature > 0) {
                                        features.add(BookInfo.Feature.SEARCH);
                                        bookInfo.setSearchEnabled(true);
                                    } else {
                                        bookInfo.setSearchEnabled(false);
                                    }
                                    if (bookmarksFeature > 0) {
                                        features.add(BookInfo.Feature.BOOKMARKS);
                                    }
                                    // Set the available features into bookinfo
                                    if (features.size() > 0) {
                                        bookInfo.setFeaturesEnabled(true);
                                        bookInfo.setEnabledFeatures(features);
                                    }

                                    // Same login codes as the JSON parser, except that no branch
                                    // sets the authenticated flag.
                                    int authMethod = 0;
                                    try {
                                        authMethod = Integer.parseInt(bookinfo.getAttributeValue(null, "value307"));
                                    } catch (Exception e) {
                                    }
                                    switch (authMethod) {
                                        case 0:
                                            bookInfo.setUserLoginEnabled(false);
                                            break;
                                        case -1:
                                            bookInfo.setUserLoginEnabled(true);
                                            bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_ZOOM);
                                            break;
                                        case -2:
                                            bookInfo.setUserLoginEnabled(true);
                                            bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_START);
                                            break;
                                        case -3:
                                            bookInfo.setUserLoginEnabled(true);
                                            bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_TIME);
                                            bookInfo.setUserLoginTimeoutSeconds(Integer.parseInt(bookinfo.getAttributeValue(null, "value307e")));
                                            break;
                                        default:
                                            if (authMethod > 0 && authMethod < 1000) {
                                                bookInfo.setUserLoginEnabled(true);
                                                bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_PAGE);
                                                bookInfo.setUserLoginPageNumber(authMethod);
                                            } else {
                                                bookInfo.setUserLoginEnabled(false);
                                            }
                                            break;
                                    }

                                    if (bookInfo.isUserLoginEnabled()) {
                                        boolean forgotPasswordEnabled = Boolean.parseBoolean(bookinfo.getAttributeValue(null, "value307c"));
                                        if (forgotPasswordEnabled) {
                                            String forgotPasswordUrl = bookinfo.getAttributeValue(null, "value307d");
                                            if (forgotPasswordUrl.length() > 4) {
                                                bookInfo.setUserLoginForgotLink(forgotPasswordUrl);
                                                bookInfo.setUseLoginForgotEnabled(true);
                                            } else {
                                                bookInfo.setUseLoginForgotEnabled(false);
                                            }
                                        } else {
                                            bookInfo.setUseLoginForgotEnabled(false);
                                        }
                                    }

                                    break;
                                }
                                // Audio-book entries are read only between the value003 start tag
                                // and its end tag.
                                case "value003":
                                    isParsingAudioBook = true;
                                    break;
                                // value010 outside a gallery is ignored; inside one, its
                                // attributes give the image, icon, large image and title, and the
                                // description arrives later as its text.
                                case "value010":
                                    // Item of the gallery currently being parsed
                                    if (isGallery) {
                                        String target = bookinfo.getAttributeValue(null, "value020");
                                        // A missing value020 or value020c attribute makes
                                        // addItemToDownloadQueue throw its NullPointerException,
                                        // whose message is set, so the outer catch ends the whole
                                        // parse as BAD_INFO.
                                        addItemToDownloadQueue(target, false, false, 0);
                                        String localPath = bookInfo.getLocalFilesDirectory() + "files/" + target;
                                        String largeTarget = bookinfo.getAttributeValue(null, "value020a");
                                        String iconPath = bookinfo.getAttributeValue(null, "value020c");
                                        addItemToDownloadQueue(iconPath, false, false, 0);
                                        currGallery.addGalleryItem(localPath, target, iconPath,
                                                bookInfo.getLocalFilesDirectory() + "files/" + iconPath,
                                                bookinfo.getAttributeValue(null, "value022"), "", largeTarget);
                                        // Incremented after the entry is added, so
                                        // galleryItemIndex - 1 points at that entry when its text
                                        // arrives.
                                        galleryItemIndex++;
                                        isNewGalleryItem = true;
                                    }
                                    break;

                                case "value011": {
                                    // Same audio-book rules as the JSON parser; here each value011
                                    // entry is its own element with its settings as attributes.
                                    if (isParsingAudioBook) {
                                        bookInfo.setAudioBookEnabled(true);
                                        String currItemType;
                                        String currItemTargetUrl;
                                        InteractiveItem audioItem;
                                        Page audioPage;
                                        int targetPage;
                                        targetPage = Integer.parseInt(bookinfo.getAttributeValue(null, "value014"));
                                        if (targetPage > -1) {
                                            currItemType = bookinfo.getAttributeValue(null, "value013");
                                            currItemTargetUrl = bookinfo.getAttributeValue(null, "value020");
                                            if (currItemType != null && currItemTargetUrl != null) {
                                                audioPage = bookInfo.getPage(targetPage - 1);
                                                if (currItemType.equalsIgnoreCase("aud")) {
                                                    audioItem = new InteractiveItem(1, 1, 1, 1, "aos");
                                                } else {
                                                    audioItem = new InteractiveItem(1, 1, 1, 1, currItemType);
                                                }

                                                switch (currItemType) {
                                                    case "aud":
                                                        String localAudioPath = bookInfo.getLocalFilesDirectory() + "files/" + currItemTargetUrl;
                                                        currItemTargetUrl = flipbookUrl + currItemTargetUrl;
                                                        addItemToDownloadQueue(currItemTargetUrl, false, false, targetPage - 1);
                                                        audioItem.setLocalTarget(localAudioPath);
                                                        audioItem.setTarget(currItemTargetUrl);
                                                        break;
                                                    case "del":
                                                        audioItem.setDelayDuration(Integer.parseInt(currItemTargetUrl));
                                                        break;
                                                    default:
                                                        break;
                                                }

                                                audioItem.setAutoStart(true);
                                                audioPage.addInteractiveItem(audioItem);
                                            }
                                        }
                                    }
                                    break;
                                }

                                case "value012": {
                                    // value014 is one-based as in the JSON parser; a missing
                                    // attribute throws and ends the whole parse, not just this
                                    // item.
                                    int pageIndex = Integer.parseInt(bookinfo.getAttributeValue(null, "value014")) - 1;
                                    Page itemPage = bookInfo.getPage(pageIndex);
                                    InteractiveItem interactiveItem = new InteractiveItem();
                                    String currItemType = bookinfo.getAttributeValue(null, "value013");
                                    interactiveItem.setType(currItemType);
                                    // The value021 attribute is taken as both target and ad URL
                                    // for each item before any type-specific target replaces it.
                                    String adUrl = bookinfo.getAttributeValue(null, "value021");
                                    interactiveItem.setTarget(adUrl);

                                    if (currItemType.equalsIgnoreCase("hot")) {
                                        currItemType = bookinfo.getAttributeValue(null, "value013a");
                                        interactiveItem.setHotspotType(currItemType);
                                    }
                                    // Non-media types: galleries start here and are finished at
                                    // the end tag; other types read value020 as target, prefixing
                                    // flipbookUrl to relative ani and aem targets and adding an
                                    // aem poster.
                                    if (!(currItemType.equalsIgnoreCase("vos") || currItemType.equalsIgnoreCase("pvl") || currItemType.equalsIgnoreCase("vema") || currItemType.equalsIgnoreCase("vemp") || currItemType.equalsIgnoreCase("aos") || currItemType.equalsIgnoreCase("adv") || currItemType.equalsIgnoreCase("pal") || currItemType.equalsIgnoreCase("vos"))) {
                                        if (currItemType.equalsIgnoreCase("img") || currItemType.equalsIgnoreCase("iem")) {
                                            interactiveItem.initGallery();
                                            isGallery = true;
                                        } else {
                                            try {
                                                String targetUrl = bookinfo.getAttributeValue(null, "value020");
                                                if ((currItemType.equalsIgnoreCase("ani") || currItemType.equalsIgnoreCase("aem")) && (!targetUrl.contains("http://") && !targetUrl.contains("https://"))) {
                                                    targetUrl = flipbookUrl + targetUrl;
                                                }
                                                interactiveItem.setTarget(targetUrl);
                                                if (currItemType.contentEquals("aem")) {
                                                    String posterImageName = bookinfo.getAttributeValue(null, "value020a");
                                                    String posterImageTarget = flipbookUrl + posterImageName;
                                                    String localPosterPath = bookInfo.getLocalFilesDirectory() + "files/" + posterImageName;
                                                    interactiveItem.setPoster(posterImageTarget);
                                                    if (!posterImageTarget.equalsIgnoreCase(flipbookUrl)) {
                                                        addItemToDownloadQueue(posterImageTarget, false, false, pageIndex);
                                                        interactiveItem.setLocalPoster(localPosterPath);
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Log.e(TAG, "Failed to set target for interactive item: " + ex.getMessage());
                                            }
                                        }

                                    } else {
                                        // A missing value020d is filled in: 'youtube' for the yemp
                                        // and yema types and 'relative' for the rest.
                                        String type = bookinfo.getAttributeValue(null, "value020d");
                                        if (type == null) {
                                            if (currItemType.equalsIgnoreCase("yemp") || currItemType.equalsIgnoreCase("yema")) {
                                                type = "youtube";
                                            } else {
                                                type = "relative";
                                            }
                                        }
                                        interactiveItem.setVideoType(type);
                                        String targetUrl = bookinfo.getAttributeValue(null, "value020");

                                        if (type != null) {
                                            if (type.contentEquals("relative")) {
                                                interactiveItem.setLocalTarget(bookInfo.getLocalFilesDirectory() + "files/" + targetUrl);
                                                targetUrl = flipbookUrl + targetUrl;
                                                interactiveItem.setTarget(targetUrl);
                                            }
                                        }
                                        interactiveItem.setTarget(targetUrl);
                                        if (!targetUrl.equalsIgnoreCase(flipbookUrl)) {
                                            addItemToDownloadQueue(targetUrl, false, false, pageIndex);
                                        }
                                        if (currItemType.equalsIgnoreCase("vema") || currItemType.equalsIgnoreCase("vemp")) {
                                            String posterImageName = bookinfo.getAttributeValue(null, "value020a");
                                            String posterImageTarget = flipbookUrl + posterImageName;
                                            String localPosterPath = bookInfo.getLocalFilesDirectory() + "files/" + posterImageName;
                                            interactiveItem.setPoster(posterImageTarget);
                                            if (!posterImageTarget.equalsIgnoreCase(flipbookUrl)) {
                                                addItemToDownloadQueue(posterImageTarget, false, false, pageIndex);
                                                interactiveItem.setLocalPoster(localPosterPath);
                                            }
                                        }

                                        // Advert items keep the value021 adUrl as their link and
                                        // files/ plus the target as their local path.
                                        if (currItemType.equalsIgnoreCase("adv")) {
                                            String localAdPath = bookInfo.getLocalFilesDirectory() + "files/" + targetUrl;
                                            targetUrl = flipbookUrl + targetUrl;
                                            interactiveItem.setLocalTarget(localAdPath);
                                            interactiveItem.setAdLink(adUrl);
                                        }

                                        // Audio items strip flipbookUrl from the target to rebuild
                                        // the local path under files/, so a relative target
                                        // already joined above maps back to its own file.
                                        if (currItemType.equalsIgnoreCase("pal") || currItemType.equalsIgnoreCase("aos")) {
                                            String localAudioPath = bookInfo.getLocalFilesDirectory() + "files/" + targetUrl.replace(flipbookUrl, "");
                                            addItemToDownloadQueue(targetUrl, false, false, pageIndex);
                                            interactiveItem.setLocalTarget(localAudioPath);
                                            interactiveItem.setTarget(targetUrl);
                                        }

                                        interactiveItem.setAnalyticsLabel(bookinfo.getAttributeValue(null, "value022"));
                                    }

                                    // Info boxes are held back because their text arrives in a
                                    // later value021 child element; they are added at the value012
                                    // end tag.
                                    if (currItemType.contentEquals("info")) {
                                        isNewInfoBox = true;
                                    }

                                    // Position, size, rotation and colours follow as in the JSON
                                    // parser, except that colours are always set, with a null
                                    // colour when the attribute is absent.
                                    interactiveItem.setAutoStart(BookInfoConstants.isAutoStartType(currItemType));

                                    interactiveItem.setPosX(Integer.parseInt(bookinfo.getAttributeValue(null, "value016")));
                                    interactiveItem.setPosY(Integer.parseInt(bookinfo.getAttributeValue(null, "value017")));
                                    interactiveItem.setWidthItem(Integer.parseInt(bookinfo.getAttributeValue(null, "value018")));
                                    interactiveItem.setHeightItem(Integer.parseInt(bookinfo.getAttributeValue(null, "value019")));
                                    String rotation = bookinfo.getAttributeValue(null, "value019a");
                                    if (rotation != null) {
                                        interactiveItem.setRotation(Float.parseFloat(rotation));
                                    }

                                    // Normal color
                                    String normalColour = bookinfo.getAttributeValue(null, "value023b");
                                    float normalOpacity = 1;
                                    String normalOpacityStr = bookinfo.getAttributeValue(null, "value024b");
                                    if (normalOpacityStr != null) {
                                        normalOpacity = Float.parseFloat(normalOpacityStr);
                                    }
                                    interactiveItem.setNormalColor(normalColour, normalOpacity);

                                    // Selected color
                                    String selectedColour = bookinfo.getAttributeValue(null, "value023a");
                                    float selectedOpacity = 1;
                                    String selectedOpacityStr = bookinfo.getAttributeValue(null, "value024a");
                                    if (selectedOpacityStr != null) {
                                        selectedOpacity = Float.parseFloat(selectedOpacityStr);
                                    }
                                    interactiveItem.setSelectedColor(selectedColour, selectedOpacity);
                                    interactiveItem.setAnalyticsLabel(bookinfo.getAttributeValue(null, "value022"));

                                    // Galleries and info boxes are added to their page when the item closes
                                    if (isGallery) {
                                        // Galleries remember their page and item for the end tag;
                                        // other items are added now when their type is recognised,
                                        // and unrecognised ones are logged and left off the page.
                                        currentPage = itemPage;
                                        currGallery = interactiveItem;
                                    } else if (!isNewInfoBox) {
                                        try {
                                            if (BookInfoConstants.isTypeRecognised(currItemType)) {
                                                itemPage.addInteractiveItem(interactiveItem);
                                            } else {
                                                throw new RuntimeException("\"" + currItemType + "\" item is not supported by Apps");
                                            }
                                        } catch (RuntimeException ex) {
                                            Log.e(TAG, "Failed to add interactive item", ex);
                                        }
                                    } else {
                                        infoboxPage = itemPage;
                                        infoboxCurrent = interactiveItem;
                                    }
                                    break;
                                }
                                // Only a value021 element inside an open info box marks the next
                                // text event as that box's content.
                                case "value021":
                                    if (isNewInfoBox) {
                                        valueIsInfoContent = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;

                        }
                        case XmlPullParser.END_TAG: {
                            switch (bookinfo.getName()) {
                                case "value003":
                                    isParsingAudioBook = false;
                                    break;
                                // Closing value012 adds a pending gallery or info box to the page
                                // recorded at its start tag and resets the matching tracker for
                                // the next item.
                                case "value012":
                                    if (isGallery) {
                                        currentPage.addInteractiveItem(currGallery);
                                        isGallery = false;
                                        galleryItemIndex = 0;
                                    }
                                    if (isNewInfoBox) {
                                        infoboxPage.addInteractiveItem(infoboxCurrent);
                                        isNewInfoBox = false;
                                    }
                                    break;
                                case "value010":
                                    isNewGalleryItem = false;
                                    break;
                                default:
                                    break;
                            }
                            // End tags are then handled like text
                        }
                        // Text arrives here either as a TEXT event or through the END_TAG
                        // fall-through; it sets the latest gallery entry's description while
                        // isNewGalleryItem is set, and an info box's content once after value021.
                        case XmlPullParser.TEXT: {
                            if (isNewGalleryItem) {
                                currGallery.setGalleryItemDescription(galleryItemIndex - 1, bookinfo.getText());
                            }
                            if (valueIsInfoContent) {
                                infoboxCurrent.setTextContent(bookinfo.getText());
                                valueIsInfoContent = false;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    eventType = bookinfo.next();
                }

                // The XML parser parses banners before fetching menuinfo.xml and fetches no search
                // file synchronously; downloadAllFiles queues search.xml when search is on.
                if (bookInfo.isBannersEnabled()) {
                    parseBanners();
                }

                if (bookInfo.isContentsMenuEnabled()) {

                    final String menuXmlPath = "data/menuinfo.xml";
                    DownloadItem menuInfoItem = new DownloadItem(bookInfo.getLocalFilesDirectory() + "files/" + menuXmlPath, flipbookUrl + menuXmlPath);
                    downloadFile(menuInfoItem);
                }

                // Same finishing order as the JSON parser: parsing marked ended, priority queue
                // drained, then translations loaded with the same success and failure handling.
                bookInfo.bookinfoParsingEnded();
                downloadAllFiles();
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


            } else {
                // A null parser means the parser factory, the file open or setInput failed.
                Log.e(TAG, "Problem retrieving XML bookinfo, came back null");
                result = BookInfoEnums.ExecuteResult.BAD_URL;
                return new ExecuteResultBundle(result, null);
            }


        } catch (Exception ex) {

            Log.e(TAG, "Problem parsing the bookinfo file: " + ex.getMessage());
            ex.printStackTrace();
            // As in the JSON parser, a null message or one mentioning '.close()' falls through to
            // the current result instead of BAD_INFO.
            if (ex.getMessage() != null && !ex.getMessage().contains(".close()")) {
                return new ExecuteResultBundle(BookInfoEnums.ExecuteResult.BAD_INFO, ex);
            }
        }
        return new ExecuteResultBundle(result, null);
    }

    /**
     * Reads the top-banner list straight from the remote URL, JSON or XML by usesJson, queues each
     * non-.swf image under assets/banner/, and stores the banner items in BookInfo; an empty list
     * turns banners off. Any exception is only printed, leaving the banner settings as they were.
     */
    private void parseBanners() {
        try {
            ArrayList<BannerItem> items = new ArrayList<>();
            String targetUrl = flipbookUrl + (usesJson ? "data/topbanner.json" : "data/topbanner.xml");
            // The banner file is also queued urgently so that a local copy is saved alongside the
            // other assets.
            addItemToDownloadQueue(targetUrl, true, false, -1);
            if (usesJson) {
                // Parsed from the remote URL via FlipbookUtils, not from the queued local copy, so
                // this needs the network.
                JSONObject topbanner = FlipbookUtils.getUriJsonObject(targetUrl, null);
                if (topbanner != null) {

                    JSONObject data = topbanner.getJSONObject("data");
                    String intervalStr = data.getString("imageInterval");
                    bookInfo.setBannerInterval(Integer.parseInt(intervalStr));
                    JSONArray banners = data.getJSONArray("item");
                    for (int i = 0; i < banners.length(); ++i) {
                        JSONObject item = banners.getJSONObject(i);
                        String imgName = item.getString("image");
                        String linkTarget = item.getString("link");
                        // .swf images are skipped entirely: neither queued nor added to the banner
                        // list.
                        if (!imgName.contains(".swf")) {
                            addItemToDownloadQueue("assets/banner/" + imgName, true, false, -1);
                            // JSON banner items carry the full remote image URL, whereas the XML
                            // items below carry only the image name.
                            String imgUrl = bookInfo.getFlipbookFilesUrl() + "assets/banner/" + imgName;
                            BannerItem bannerItem = new BannerItem(imgUrl, linkTarget);
                            items.add(bannerItem);
                        }
                    }
                }
            } else {
                XmlPullParser bannersXml = getUriXmlPullParser(targetUrl);
                if (bannersXml != null) {
                    String nextImgTarget = null;
                    // XML banners pair each image text with the next link text; a .swf image
                    // clears nextImgTarget, so the link that follows it is dropped.
                    boolean isInImage = false;
                    boolean isInlink = false;
                    int eventType = bannersXml.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (bannersXml.getName().equalsIgnoreCase("image")) {
                                isInImage = true;
                            } else if (bannersXml.getName().equalsIgnoreCase("link")) {
                                isInlink = true;
                            }
                        }
                        if (eventType == XmlPullParser.TEXT) {
                            if (isInImage) {
                                nextImgTarget = bannersXml.getText();
                                if (!nextImgTarget.contains(".swf")) {
                                    addItemToDownloadQueue("assets/banner/" + nextImgTarget, true, false, -1);
                                } else {
                                    nextImgTarget = null;
                                }
                                isInImage = false;
                            } else if (isInlink && nextImgTarget != null) {
                                String link = bannersXml.getText();
                                BannerItem item = new BannerItem(nextImgTarget, link);
                                items.add(item);
                                isInlink = false;
                            }
                        }
                        eventType = bannersXml.next();
                    }
                }
            }
            if (items.size() == 0) {
                bookInfo.setBannersEnabled(false);
            } else {
                bookInfo.banners = items;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /// Downloads all files in the current queue.
    private void downloadAllFiles() {
        // Queues menu and search files, fixes the file total, adds tiles when GSIV is on, starts
        // one download chain per thread slot, then polls every 200 ms until the priority queue is
        // empty. Each finished download starts the next one itself, so this method only starts and
        // waits.
        try {
            // Now download all resources
            if (bookInfo.isContentsMenuEnabled()) {
                String menuinfo = this.isUsingJsonBookinfo ? "data/menuinfo.json" : "data/menuinfo.xml";
                // Urgent only in live view, the one mode that uses the priority queue; skipped and
                // counted as downloaded when already on disk.
                addItemToDownloadQueue(menuinfo, bookInfo.isLiveView(), false, -1);
            }

            if (bookInfo.isSearchEnabled()) {
                String searchFile = this.isUsingJsonBookinfo ? "data/search.json" : "data/search.xml";
                addItemToDownloadQueue(searchFile, bookInfo.isLiveView(), false, -1);
            }

            // The total is the size of both queues at this point. GSIV tiles add to it one by one
            // in downloadGSIVImages.
            totalFiles = downloadItems.size() + priorityDownloads.size();
            // Counts made during parsing for skipped items are dropped here; tiles skipped below
            // are counted in both the total and the downloaded count, so they keep the two in
            // step.
            filesDownloaded = 0;

            //check if the book is using GSIV.
            if (bookInfo.isGsivEnabled()) {
                // Tiles are added after the total is fixed, each raising totalFiles by one whether
                // queued or skipped.
                downloadGSIVImages();
            }

            // Starts as many chains as download threads; each start takes a priority item, or a
            // normal item when the priority queue is empty. With 4 threads and 2 priority items, 2
            // priority and 2 normal downloads start.
            int numberOfThreads = BookInfoHelper.numberOfDownloadThreads();
            Log.i(TAG, "Beginning flipbook download with " + numberOfThreads + " threads");

            int currentIndex = 0;
            Log.i(TAG, "There are " + priorityDownloads.size() + " priority items to download");
            while (currentIndex < numberOfThreads) {
                downloadNextItem(true);
                currentIndex++;
            }
            // Priority items leave the list when their download starts, not when it ends, so this
            // loop can finish while priority downloads are still running.
            while (priorityDownloads.size() > 0 && !isCancelled()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues every tile image for every page: for each page and layer, one file per column and row
     * named pages/tiles/p<page>_<zoom>_<column>_<row>.jpg. Page 2 at zoom 1 with 2 columns and 2
     * rows queues p2_1_0_0, p2_1_0_1, p2_1_1_0 and p2_1_1_1.
     */
    private void downloadGSIVImages() {
        gsivUrls = new ArrayList<>();
        currentGSIV = 0;
        try {
            // Live view uses a single layer; otherwise the layer count is the length of BookInfo's
            // layers array.
            int layerCount = bookInfo.isLiveView() ? 1 : bookInfo.getLayers().length();
            int numPages = bookInfo.getNumPages();
            // Standard flipbooks start at page 1.
            int currentPage = 1;
            while (currentPage < numPages + 1) {
                int layerIndex = 0;
                while (layerIndex < layerCount) {
                    JSONObject layer = bookInfo.getLayers().getJSONObject(layerIndex);
                    int zoomLevel = Integer.parseInt(layer.getString("zoom"));
                    int colCount = Integer.parseInt(layer.getString("columns"));
                    int rowCount = Integer.parseInt(layer.getString("rows"));
                    int currentColumn = 0;
                    while (currentColumn < colCount) {
                        int currentRow = 0;
                        while (currentRow < rowCount) {
                            String path = "pages/tiles/" + "p" + currentPage + "_" + zoomLevel +
                                    "_" + currentColumn + "_" + currentRow + ".jpg";
                            // Pages up to the pre-cache amount are urgent; the page number passed
                            // is one-based, and no page notification is requested for tiles.
                            addItemToDownloadQueue(path, currentPage < (bookInfo.getPreCacheAmount() + 1), false, currentPage);
                            // Increase number of files to download.
                            totalFiles++;
                            currentRow++;
                        }
                        currentColumn++;
                    }
                    // The next layer follows the zoom level of this one
                    layerIndex = zoomLevel + 1;
                }
                currentPage++;
            }
        } catch (JSONException e) {
            // A malformed layer ends tile queueing for all remaining pages, while tiles already
            // queued stay queued.
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Synchronized on the task, as are itemComplete and addItemToDownloadQueue, so the queues and
     * counters change under one lock while OkHttp callbacks call in from other threads. Each call
     * starts at most one download.
     */
    private synchronized void downloadNextItem(boolean fromPriority) {
        try {
            if (fromPriority && priorityDownloads.size() > 0) {
                DownloadItem priorityItem = priorityDownloads.get(0);
                priorityDownloads.remove(priorityItem);
                downloadItemThreaded(priorityItem, true);
            } else {
                if (downloadItems.size() > 0 && !isCancelled()) {
                    DownloadItem downloadItem = downloadItems.get(0);
                    downloadItems.remove(downloadItem);
                    downloadItemThreaded(downloadItem, false);
                } else {
                    // Reached when the normal queue is empty or the task is cancelled; completion
                    // is reported only once every counted file is done.
                    if (filesDownloaded >= totalFiles) {
                        bookInfo.downloadCompleted();
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Called once per finished request, successful or not, usually on an OkHttp callback thread;
     * it updates the counters, reports progress and hands the freed slot to the next item of the
     * same queue kind.
     */
    private synchronized void itemComplete(DownloadItem item, boolean fromPriority) {
        itemsInProgress--;
        filesDownloaded++;
        if (bookInfo == null) {
            Log.e(TAG, "Bookinfo is null while updating download progress");
        } else {
            // 150 of 200 files gives 75.0; the log line is written when the value modulo 10 is
            // below 1, roughly every ten percent.
            progress = (filesDownloaded / totalFiles) * 100.0f;
            if (progress % 10.0f < 1.0f) {
                Log.i(TAG, "File download progress for flipbook at " + progress + "% with " + filesDownloaded + " files out of " + totalFiles);
            }
            bookInfo.updateDownloadProgress(progress);

            // Check to see if we've finished downloading all the items
            if (progress == 100) {
                // Reached only when filesDownloaded equals totalFiles exactly; downloadNextItem
                // also reports completion when the queues run dry.
                bookInfo.downloadCompleted();
            }
        }
        // Chains to the next item on this same thread, keeping one download per slot running until
        // the queues are empty.
        downloadNextItem(fromPriority);
    }

    /**
     * Enqueues an asynchronous OkHttp GET for the item; the callback writes the body to the local
     * path and then calls itemComplete, which keeps the download chain going. A null item starts
     * nothing and ends that chain.
     */
    private void downloadItemThreaded(final DownloadItem item, final boolean fromPriorityQueue) {
        if (item == null) return;
        // Counted before the request so that itemComplete's decrement balances it, including when
        // enqueue itself throws.
        itemsInProgress++;
        String url = item.remotePath;
        Request request = new Request.Builder().url(url).build();
        try {
            okHttpClient.newCall(request).enqueue(new Callback() {
                                                      @Override
                                                      public void onFailure(Call call, IOException e) {
                                                          if (call.request().url().uri().toString().contains("mp4")) {
                                                              Log.i(TAG, "video");
                                                          }
                                                          e.printStackTrace();
                                                          // A failed request counts toward filesDownloaded
                                                          // like a success and is not retried.
                                                          itemComplete(item, fromPriorityQueue);

                                                      }


                                                      @Override
                                                      public void onResponse(Call call, Response response) throws IOException {
                                                          // Unsuccessful responses save nothing but still
                                                          // notify the page, when requested, and complete the
                                                          // item.
                                                          if (!response.isSuccessful()) {
                                                              Log.e(TAG, "Failed to download file: " + call.request().url().uri().toString() + " Response:" + response.code());
                                                              if (item.notify) {
                                                                  bookInfo.pageWasDownloaded(item.pageIndex);
                                                          }
                                                          itemComplete(item, fromPriorityQueue);

                                                          response.body().close();
                                                          response.close();
                                                          } else {
                                                              InputStream inputStream = null;
                                                              try {

                                                                  inputStream = response.body().byteStream();
                                                                  // The body is written only when the local path
                                                                  // resolves inside the local files directory;
                                                                  // otherwise it is discarded and the item still
                                                                  // completes.
                                                                  if (inputStream != null && isWithinLocalFilesDirectory(item.localPath)) {
                                                                      File outPath = new File(item.localPath);
                                                                      // The parent folder is the path up to the last
                                                                      // separator and is created with any missing parents;
                                                                      // the file is created when absent, and
                                                                      // FileOutputStream overwrites an existing one.
                                                                      String folder = item.localPath.substring(0, item.localPath.lastIndexOf(File.separator));
                                                                      File directory = new File(folder);
                                                                      boolean fileReady = true;
                                                                      if (directory.exists() || directory.mkdirs()) {
                                                                          fileReady = outPath.exists() || outPath.createNewFile();
                                                                      } else {
                                                                          fileReady = false;
                                                                          Log.e(TAG, "Failed to create folder");
                                                                      }
                                                                      if (fileReady) {
                                                                          OutputStream output = new FileOutputStream(outPath);
                                                                          // Copies in 1 KB chunks until read returns -1.
                                                                          byte data[] = new byte[1024];
                                                                          int count;
                                                                          while ((count = inputStream.read(data)) != -1) {
                                                                              output.write(data, 0, count);
                                                                          }
                                                                          output.flush();
                                                                          output.close();
                                                                      } else {
                                                                          Log.e(TAG, "Failed to save file");
                                                                      }
                                                                  }
                                                              } catch (IOException e) {
                                                                  // A full disk stops all BookInfo tasks and reports
                                                                  // the lack of space; other I/O errors are only
                                                                  // logged, and the item still completes in the
                                                                  // finally block.
                                                                  if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                                                                      Log.e(TAG, "IO EXCEPTION: No space left on device; " + e.getLocalizedMessage());
                                                                      bookInfo.stopTasks();
                                                                      bookInfo.noDiskSpace();
                                                                  } else {
                                                                      String error = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : "IO Exception";
                                                                      Log.e(TAG, "IO EXCEPTION: " + error);
                                                                  }
                                                              } catch (Exception e) {
                                                                  e.printStackTrace();
                                                              } finally {
                                                                  if (inputStream != null) {
                                                                      inputStream.close();
                                                                  }
                                                                  if (response != null) {
                                                                      response.body().close();
                                                                      response.close();
                                                                  }
                                                                  // The page is notified after the stream and response
                                                                  // are closed, whether or not the file was written.
                                                                  if (item.notify) {
                                                                      bookInfo.pageWasDownloaded(item.pageIndex);
                                                                  }
                                                                  itemComplete(item, fromPriorityQueue);
                                                              }
                                                          }


                                                      }
                                                  }
            );
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            itemComplete(item, fromPriorityQueue);
        }
    }

    /**
     * Interface overload taking a Uri and a target file; its body is empty, so in this class only
     * the String overload queues anything.
     */
    @Override
    public void addItemToDownloadQueue(Uri url, File copyToFile, boolean isUrgent, boolean needsNotification, int pageIndex) {

    }

    /// download the file and notify when the file is downloaded.
    private void downloadBackgroundImage(String imagePath) {
        // The local path swaps the whole flipbookUrl, including any 'files/', for the local
        // directory, unlike the queue, which keeps 'files/' in local paths; flipbookUrl plus
        // img/bg.jpg becomes the local directory plus img/bg.jpg.
        DownloadItem d = new DownloadItem(imagePath.replace(flipbookUrl, bookInfo.getLocalFilesDirectory()), imagePath);
        downloadFile(d);
        // BookInfo receives the path right after the synchronous download, whether or not that
        // download succeeded.
        bookInfo.backgroundImageDownloadedWithLocalPath(d.localPath);
    }

    /**
     * Creates pages numbered 1 to the page count and queues their images: large and small images
     * with page notification unless GSIV is on, thumbnails always and without notification. Pages
     * within the pre-cache amount are urgent.
     */
    private void generatePages() {
        String localFilesDir = bookInfo.getLocalFilesDirectory();
        int pageCount = bookInfo.getNumPages();
        for (int i = 1; i <= pageCount; ++i) {
            // Pages are numbered from 1, while the index passed to the queue for notification is
            // zero-based.
            Page p = new Page(i, flipbookUrl, localFilesDir, bookInfo.getOrgPageWidth(), bookInfo.getOrgPageHeight(), 90);
            boolean needsPrecache = i < bookInfo.getPreCacheAmount() + 1;
            // With GSIV on, the tiles queued by downloadGSIVImages take the place of the large and
            // small page images.
            if (!bookInfo.isGsivEnabled()) {
                addItemToDownloadQueue(p.getRemoteLargeImagePath(), needsPrecache, true, i - 1);
                addItemToDownloadQueue(p.getRemoteSmallImagePath(), needsPrecache, true, i - 1);
            }
            addItemToDownloadQueue(p.getRemoteThumbImagePath(), needsPrecache, false, i - 1);
            bookInfo.addPage(p);
        }
    }

    /**
     * Fetches assets/preloader/pl.png synchronously and reports its local path, which is the local
     * directory plus assets/preloader/pl.png because the whole flipbookUrl is swapped;
     * addOptionalsToQueue queues the same remote file under the queue's own local path with
     * 'files/'.
     */
    private void downloadPreLoader() {
        String preloaderUrl = flipbookUrl + "assets/preloader/pl.png";
        DownloadItem d = new DownloadItem(preloaderUrl.replace(flipbookUrl, bookInfo.getLocalFilesDirectory()), preloaderUrl);
        downloadFile(d);
        bookInfo.preloaderIconDownloadedWithLocalPath(d.localPath);
    }

    // add all UI button to be downloaded
    private void addButtonsToQueue() {
        // Fixed list of button images under assets/buttons/, each queued urgently with no page
        // notification.
        String[] uiButtons = {"an.png", "ao.png", "ct.png", "dd.png", "ee.png", "el.png", "fh.png", "fl.png", "lg.png", "in.png", "it.png", "jt.png", "ns.png", "ph.png", "sc.png", "vo.png", "wk.png", "ig.png", "prss.png", "pfb.png", "pgo.png", "ptwi.png", "pslide.png", "pvim.png", "pflick.png", "part.png", "pem.png", "ptblr.png", "pyou.png", "pwrt.png", "wpg.png"};
        for (String ui_button : uiButtons) {
            addItemToDownloadQueue("assets/buttons/" + ui_button, true, false, -1);
        }
    }

    /**
     * Queues the preloader, two sounds and data/bookinfo.xml; only the preloader and the XML
     * bookinfo are urgent.
     */
    private void addOptionalsToQueue() {

        addItemToDownloadQueue(flipbookUrl + "assets/preloader/pl.png", true, false, -1);
        addItemToDownloadQueue(flipbookUrl + "assets/sounds/rollover.mp3", false, false, -1);
        addItemToDownloadQueue(flipbookUrl + "assets/sounds/rollout.mp3", false, false, -1);
        addItemToDownloadQueue(flipbookUrl + "data/bookinfo.xml", true, false, -1);
    }

    /**
     * Adds one file to a queue unless it is already queued or on disk, in which case it only
     * counts as downloaded. Paths without 'http' are relative to flipbookUrl, and the local path
     * swaps the remote base minus 'files/' for the local files directory. Synchronized because
     * download callbacks take items from the same lists.
     */
    @Override
    public synchronized void addItemToDownloadQueue(String rawPath, boolean urgentDownload, boolean needsNotification, int pageIndex) {
        // The message is set, so the parsers' outer catches report this as BAD_INFO rather than
        // falling through.
        if (rawPath == null)
            throw new NullPointerException("The path cannot be null");
        // Any 'http' substring counts as absolute, so a relative name containing those letters is
        // not prefixed.
        if (!rawPath.contains("http")) {
            rawPath = flipbookUrl + rawPath;
        }

        boolean queueItem = true;
        // Duplicates are matched on the full remote URL ignoring case, across both queues; each
        // check is a linear scan, so queueing N files costs on the order of N squared comparisons.
        for (DownloadItem dItem : downloadItems) {
            if (dItem.remotePath.equalsIgnoreCase(rawPath)) {
                queueItem = false;
            }
        }

        for (DownloadItem pItem : priorityDownloads) {
            if (pItem.remotePath.equalsIgnoreCase(rawPath)) {
                queueItem = false;
            }
        }
        // With flipbookUrl B + 'files/' and local directory L, B + 'files/pages/p3.jpg' maps to L
        // + 'files/pages/p3.jpg'; an absolute URL outside B is left unchanged and later fails the
        // directory check before writing.
        String localPath = rawPath.replace(flipbookUrl.replace("files/", ""), bookInfo.getLocalFilesDirectory());
        DownloadItem newDownload = new DownloadItem(localPath, rawPath);

        File file = new File(newDownload.localPath);
        boolean exists = file.exists();
        // A file already on disk, even one left by an earlier run, is not queued again.
        if (exists) {
            queueItem = false;
        }

        if (queueItem) {
            // Only live view uses the priority queue and page notifications; otherwise each item
            // goes to the normal queue without notification.
            if (bookInfo.isLiveView()) {
                if (needsNotification) {
                    newDownload.setNeedsNotify(pageIndex);
                }
                if (urgentDownload) {
                    priorityDownloads.add(newDownload);
                } else {
                    downloadItems.add(newDownload);
                }
            } else {
                downloadItems.add(newDownload);
            }
        } else {
            // Already stored or queued items count as downloaded
            filesDownloaded++;
        }
    }

    /**
     * Counts only the normal queue, not priority items or downloads in flight.
     */
    @Override
    public int getRemainingItems() {
        return (downloadItems != null) ? downloadItems.size() : 0;
    }

    /**
     * Resolves both paths canonically, so '..' segments and symbolic links are resolved before the
     * prefix test, and gives the base a trailing separator so a sibling such as a folder named
     * like the base plus '-other' does not match. An I/O error returns false.
     */
    private boolean isWithinLocalFilesDirectory(String path) {
        try {
            String base = new File(bookInfo.getLocalFilesDirectory()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Synchronous download used for the bookinfo, preloader, background image and menu and search
     * data: skips existing files and paths outside the local files directory, copies the HTTP
     * stream into the file, notifies the page when requested, and on an exception deletes the file
     * and tries again.
     */
    private void downloadFile(DownloadItem item) {
        // Counted on entry, so the first call is attempt 1 and the recursion stops after attempt
        // 5.
        item.attempts++;
        File file = new File(item.localPath);
        boolean exists = file.exists();

        if (!exists && isWithinLocalFilesDirectory(item.localPath)) {
            if (item.remotePath.contains("mp4")) {
                Log.e(TAG, "video");
            }
            InputStream inputStream = getInputStreamFromUrlSynchronous(item.remotePath);
            try {
                if (inputStream != null) {
                    File outPath = new File(item.localPath);
                    String folder = item.localPath.substring(0, item.localPath.lastIndexOf(File.separator));
                    File directory = new File(folder);
                    boolean fileReady = true;
                    if (directory.exists() || directory.mkdirs()) {
                        fileReady = outPath.exists() || outPath.createNewFile();
                    } else {
                        fileReady = false;
                        Log.e(TAG, "Failed to create folder");
                    }
                    if (fileReady) {
                        OutputStream output = new FileOutputStream(outPath);

                        byte data[] = new byte[1024];
                        int count;
                        while ((count = inputStream.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.flush();
                        output.close();
                        inputStream.close();
                        if (item.notify) {
                            bookInfo.pageWasDownloaded(item.pageIndex);
                        }
                    } else {
                        Log.e(TAG, "Failed to save file");
                    }
                }
            } catch (Exception ex) {
                // The file begun by this attempt is removed, so the retry downloads it again.
                file.delete();
                if (item.attempts < 5) {
                    downloadFile(item);
                }
            } finally {
                // A retry runs inside the catch, so its own finally disconnects first and this one
                // runs afterwards on the same stored connection.
                if (this.connection != null) {
                    this.connection.disconnect();
                }
            }
        }
    }

    /**
     * Used for parsing a bookinfo
     *
     * @return Instance of the parser for the supplied URL; null if problem.
     */
    protected XmlPullParser getUriXmlPullParser(final String url) {
        boolean success = true;
        // Get parser instance
        XmlPullParser parser = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
        } catch (XmlPullParserException e) {
            success = false;
        }
        InputStream inStream = null;
        if (url.contains("http://") || url.contains("https://")) {
            inStream = FlipbookUtils.getInputStreamForParser(url);
        } else {
            try {
                final File file = new File(url);
                inStream = new FileInputStream(file);
            } catch (Exception exception) {
                success = false;
            }
        }
        if (success) {
            try {
                // A null encoding lets the parser detect it from the document itself.
                parser.setInput(inStream, null);
            } catch (XmlPullParserException ex) {
                success = false;
                ex.printStackTrace();
            }
        }
        return (!success) ? null : parser;
    }

    /**
     * Used for parsing a bookinfo
     *
     * @param jsonUrl local path or remote URL of the JSON file
     * @return Json object for the supplied URL; null if problem.
     */

    @Nullable
    protected JSONObject getUriJsonObject(final String jsonUrl) {
        // Reads the whole source as UTF-8 and parses it as one JSON object, from a remote URL or a
        // local file chosen the same way as for the XML parser.
        boolean success = true;

        JSONObject jsonObject = null;
        InputStream inStream = null;

        if (jsonUrl.contains("http://") || jsonUrl.contains("https://")) {
            inStream = FlipbookUtils.getInputStreamForParser(jsonUrl);
        } else {
            try {
                final File file = new File(jsonUrl);
                inStream = new FileInputStream(file);
            } catch (Exception exception) {
                success = false;
                exception.printStackTrace();
            }
        }
        if (inStream != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                // readLine drops line breaks and they are not put back; JSON needs no line breaks
                // between tokens.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                jsonObject = new JSONObject(sb.toString());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Returns null when a local file cannot be opened. If the content is not valid JSON,
        // jsonObject stays null, so null comes back then too.
        return (!success) ? null : jsonObject;
    }

    /**
     * Opens an HTTP connection and returns its body stream for a final status from 200 to 399,
     * otherwise null; the connection is kept in the connection field for downloadFile to
     * disconnect.
     */
    private InputStream getInputStreamFromUrlSynchronous(String url) {

        InputStream inputStream = null;
        if (url.contains("http://") || url.contains("https://")) {
            try {
                int MAX_REDIRECT = 2;
                int redirectcount = 0;
                boolean redirect;

                do {
                    final URL request = new URL(url);
                    redirect = false;
                    // A static setting that affects every HttpURLConnection in the process; any
                    // 301, 302, 303 or 307 still returned sends the loop to the Location header,
                    // with at most two requests in all.
                    HttpURLConnection.setFollowRedirects(true);
                    connection = (HttpURLConnection) request.openConnection();
                    // normally, 3xx is redirect
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                            || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                            || connection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER
                            ||
                            connection.getResponseCode() == 307) {
                        redirectcount++;
                        redirect = true;
                        url = connection.getHeaderField("Location");
                    }
                }
                while (redirect && redirectcount < MAX_REDIRECT);
                // Statuses 200 to 399 yield the stream; anything else returns null, leaving the
                // connection open for downloadFile to disconnect.
                if (connection.getResponseCode() > 199 && connection.getResponseCode() < 400) {
                    inputStream = connection.getInputStream();
                }
            } catch (IOException ioExc) {
                ioExc.printStackTrace();
            }
        }

        return inputStream;

    }
}

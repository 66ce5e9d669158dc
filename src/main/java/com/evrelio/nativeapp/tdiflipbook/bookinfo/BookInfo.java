/*
 * Holds one book's settings and drives its loading. A version check finds the book's format
 * version and file URLs, and a template check decides whether the book may be shown and whether it
 * is served from the test server. One download task, picked by version, then fetches the settings,
 * pages and files. The task calls back into this object from its worker thread, and each callback
 * stores what it needs and relays to the reader or download delegate through a main-thread
 * Handler. A static set of folders tracks books downloading for offline use, a marker file tracks
 * finished ones, and saved logins live in shared preferences keyed by the book's files URL.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.V100.BookinfoDownloadTaskV100;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.V90.BookinfoDownloadTaskV90;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.V91.BookinfoDownloadTaskV91;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BannerItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.ExecuteResultBundle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.SearchProvider;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu.ContentsMenu;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteController;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * One book: its settings, pages, menu, search and login state. startLoadingWithDelegate loads it
 * for the reader and startLoadingWithDownloadDelegate downloads it for offline reading. Both run
 * the version check, the template check and then the download task of the version found, and
 * relay the task's calls to the delegate on the main thread.
 */
public class BookInfo {
    private static final String TAG = "BookInfo";
    /**
     * Used by calcMaxZoomLevel for books without tile layers; a tiled book uses its layer count
     * instead.
     */
    private static final float DEFAULT_MAX_ZOOM_LEVEL = 4;
    /**
     * File written into the book's folder once a download for offline use has finished.
     */
    private static final String DOWNLOADED_MARKER = "downloaded";
    /**
     * Name of the shared preferences file that holds every book's saved login, with each key
     * prefixed by that book's files URL.
     */
    private static final String LOGIN_PREFERENCES = "flipbooklogins";
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000, computed as a long because
     * of the L suffix.
     */
    private static final long LOGIN_GRACE_MILLIS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Book folders with a download for offline use running.
     */
    private static final Set<String> downloadingDirs = Collections.synchronizedSet(new HashSet<String>());

    public enum Feature {
        AUTO_FLIP, BOOKMARKS, CLIPPING_TOOL, CONTENTS, DOWNLOAD, PRINT, SEARCH, SHARING, THUMBNAILS, TRANSLATE
    }

    public enum SkinTheme {
        DARK_THEME, LIGHT_THEME
    }

    public enum UserLoginType {
        LOGIN_START, LOGIN_PAGE, LOGIN_ZOOM, LOGIN_TIME
    }

    public enum LoginResult {
        LOGIN_SUCCESS, BAD_PASSWORD, ACCOUNT_DISABLED, SERVER_ERROR, SERVER_UNAVAILABLE, NETWORK_ERROR, UNKNOWN
    }

    /**
     * The public fields below are written directly by the download tasks while they parse the
     * settings, and read by the reader afterwards.
     */
    public ArrayList<BannerItem> banners;
    public FlipbookTranslations translations;
    public String introImagename;
    public boolean autoFlipEnabled;
    /**
     * Starts true, so a book whose settings leave it unset still shows bottom navigation.
     */
    public boolean bottomNavigationEnabled = true;
    public boolean centerCovers;
    public boolean highlightHotspotsEnabled;
    public boolean introImageEnabled;
    public boolean timerLocked;
    public boolean verifyingSavedLogin;
    public int autoFlipInterval;
    public int highlightHotspotsDuration;

    /**
     * Not final: startLoading replaces it with the URL the version check resolved, which can
     * differ from the one passed to the constructor.
     */
    private String bookinfoUrl;
    private final String localFilesDirectory;
    private final boolean liveView;
    /**
     * Base URL of the book's files. It is null until the version check succeeds, and the menu,
     * search, tile and login keys are all built from it.
     */
    private String flipbookFilesUrl;
    /**
     * Format version from the version check. It selects the download task (below 91, below 100, or
     * 100 and up) and decides whether the template check gets an issue id.
     */
    private int version;
    private boolean usesTestServer;
    /**
     * Set for a reader load; the callbacks below relay to it only when it is non-null.
     */
    private BookInfoDelegate delegate;
    /**
     * Set for an offline download and cleared by downloadFailed, so a failure is reported only
     * once.
     */
    private BookInfoDownloadDelegate downloadDelegate;
    /**
     * Stays null until the template check succeeds. Being non-null is what keeps startDownloadTask
     * from starting a second task.
     */
    private BookInfoDownloadTask task;
    /**
     * True while this book's download for offline use runs.
     */
    private volatile boolean downloading;
    /**
     * Volatile because the download thread sets it while readyToView() may be read from the main
     * thread.
     */
    private volatile boolean readyToView;

    /**
     * Filled by addPage in the order the task adds pages, so getPage(i) returns the i-th page
     * added.
     */
    private final List<Page> pages = new ArrayList<>();
    private ContentsMenu contentsMenu;
    private SearchProvider searchProvider;
    private HubsLiteController hubController;
    private boolean hubLoaded;

    /**
     * Dark unless the settings set another theme.
     */
    private SkinTheme skinTheme = SkinTheme.DARK_THEME;
    private ArrayList<Feature> enabledFeatures = new ArrayList<>();
    private boolean featuresEnabled;
    private boolean bannersEnabled;
    private int bannerInterval;
    private boolean contentsMenuEnabled;
    private boolean searchEnabled;
    private boolean presentationViewEnabled;
    private boolean verticalScroll;
    private boolean rightToLeft;
    private boolean audioBookEnabled;
    private boolean backgroundAudioOn;
    private boolean backgroundAudioPlaying;
    private String backgroundAudioTarget;
    private String backgroundAudioLocal;
    private String backgroundImagePath;
    private String preloaderImagePath;
    private int backgroundColor;
    private int preLoaderColor;
    private int featurePanelBackgroundColor;
    private int featurePanelIconColor;
    private int numPages;
    private int preCacheAmount;
    private int orgPageWidth;
    private int orgPageHeight;
    /**
     * Zero until setLayers or calcMaxZoomLevel runs.
     */
    private float maxZoomLevel;
    /**
     * Null for a book without tiles; isGsivEnabled and addPage depend on this.
     */
    private JSONArray layers;
    private int tileBaseWidth;
    private int tileWidth;
    private int gutterHeight;
    private boolean pageShadowsEnabled;
    private int spineShading;
    private String companyId;

    private boolean userLoginEnabled;
    private boolean userAuthenticated;
    private UserLoginType userLoginType;
    private int userLoginPageNumber;
    private int userLoginTimeoutSeconds;
    private boolean useLoginForgotEnabled;
    private String userLoginForgotLink;
    private String username;
    private String password;

    /**
     * @param bookinfoUrl book URL, usually ending in files/data/bookinfo.json or .xml
     * @param localDir    the book's folder (getFilesDirectoryForFlipbook), ending with "/"
     * @param liveView    true when the book is opened in the reader
     */
    public BookInfo(String bookinfoUrl, String localDir, boolean liveView) {
        // Only stores the arguments. Nothing loads until one of the startLoading methods or
        // preloadBookInfo is called.
        this.bookinfoUrl = bookinfoUrl;
        this.localFilesDirectory = localDir;
        this.liveView = liveView;
    }

    /**
     * The book's folder, as FlipbookActivity.getFilesDirectoryForFlipbook gives it.
     */
    public static String getFilesDirectoryForFlipbook(String flipbook, Context context) {
        // Delegates to FlipbookActivity, so the folder used for the marker file and the
        // downloading set matches the one the reader uses.
        return FlipbookActivity.getFilesDirectoryForFlipbook(flipbook, context);
    }

    public static boolean isFlipbookDownloaded(String flipbook, Context context) {
        // A book counts as downloaded only once downloadCompleted has created the marker file in
        // its folder; deleting the folder clears this state.
        return new File(getFilesDirectoryForFlipbook(flipbook, context) + DOWNLOADED_MARKER).exists();
    }

    public static boolean isFlipbookDownloading(String flipbook, Context context) {
        // Looks in the static set, so it sees downloads started by any BookInfo instance in this
        // process, matched by folder path.
        return downloadingDirs.contains(getFilesDirectoryForFlipbook(flipbook, context));
    }

    public static boolean isHubType(String type) {
        // Case-insensitive, so "Hub" and "HUB" match; a null type throws.
        return type.equalsIgnoreCase("hub");
    }

    /**
     * Loads the book for the reader.
     */
    public void startLoadingWithDelegate(BookInfoDelegate delegate) {
        // The reader path leaves downloading false, so updateDownloadProgress and
        // downloadCompleted stay silent for it.
        this.delegate = delegate;
        startLoading();
    }

    /**
     * Downloads the whole book for offline reading.
     */
    public void startLoadingWithDownloadDelegate(BookInfoDownloadDelegate downloadDelegate) {
        this.downloadDelegate = downloadDelegate;
        // Both flags must be set before startLoading. downloading lets the task start and lets
        // progress be reported, and the set entry makes isFlipbookDownloading true right away.
        downloading = true;
        downloadingDirs.add(localFilesDirectory);
        startLoading();
    }

    /**
     * Runs only the version check and hands on what it found.
     */
    public void preloadBookInfo(final BookinfoPreloadCallback callback) {
        // Changes no fields, so a preloaded BookInfo still runs the full check again when loading
        // starts later.
        new BookinfoVersionChecker().runWithCallback(bookinfoUrl, localFilesDirectory, new BookinfoVersionChecker.VersionCheckerCallback() {
            @Override
            public void versionFound(VersionCheckerResult result) {
                // Passes the URL given to the constructor, not the resolved result.url.
                callback.success(bookinfoUrl, result.localPath, result.baseUrl, result.version);
            }

            @Override
            public void failed(String message, @Nullable Throwable error) {
                // The failure message and error are dropped; the callback only learns that the
                // check failed.
                callback.fail();
            }
        });
    }

    private void startLoading() {
        // The steps run in strict order: version check, template check, then the download task.
        // Each step starts from the previous step's success callback.
        new BookinfoVersionChecker().runWithCallback(bookinfoUrl, localFilesDirectory, new BookinfoVersionChecker.VersionCheckerCallback() {
            @Override
            public void versionFound(VersionCheckerResult result) {
                // These three fields must be stored before the template check, because
                // startDownloadTask and every later callback read them.
                version = result.version;
                bookinfoUrl = result.url;
                flipbookFilesUrl = result.baseUrl;
                // For version 100 and up, the issue id is read from the local JSON found by the
                // version check and passed with the version; older books pass null.
                TemplateValidator.checkIsMagazineValid(flipbookFilesUrl, new TemplateValidator.TemplateValidatorCallback() {
                    @Override
                    public void success(boolean isTestEnv) {
                        usesTestServer = isTestEnv;
                        startDownloadTask();
                    }

                    @Override
                    public void fail() {
                        // A rejected template tells the reader delegate and reports a network
                        // failure to the download delegate.
                        magazineIsNotValidForBookinfo();
                    }
                }, version, version >= 100 ? FlipbookUtils.getUriJsonObject(result.localPath, result.localPath).optString("issueId", null) : null, getContext());
            }

            @Override
            public void failed(String message, @Nullable Throwable error) {
                // Ends the load before any task exists, so nothing is queued and
                // downloadsInProgress stays false.
                bookinfoFailed(message);
            }
        });
    }

    /**
     * The template check may answer twice; the task starts once, and not for a download for
     * offline use that was stopped before.
     */
    private void startDownloadTask() {
        // The second condition catches a download whose delegate is set but which stopTasks has
        // already ended, so a late template success does not restart it.
        if (task != null || (downloadDelegate != null && !downloading)) {
            return;
        }
        // For example, version 90 picks the V90 task, version 95 the V91 task and version 120 the
        // V100 task. Only the V90 task is told whether the settings are JSON, which is judged by
        // ".json" in the URL.
        if (version < 91) {
            task = new BookinfoDownloadTaskV90(this, bookinfoUrl.contains(".json"));
        } else if (version < 100) {
            task = new BookinfoDownloadTaskV91(this);
        } else {
            task = new BookinfoDownloadTaskV100(this);
        }
        // The task runs its own work and calls back into this object; nothing in this method waits
        // for it.
        task.run();
    }

    private void post(Runnable runnable) {
        // Every delegate call goes through here, so delegates always run on the main thread, in
        // the order the callbacks were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Stops the download task. A download for offline use stopped here is no longer reported.
     */
    public void stopTasks() {
        // Clearing downloading first makes any progress or completion that arrives later return
        // without reporting.
        downloading = false;
        downloadingDirs.remove(localFilesDirectory);
        if (task != null) {
            // With no task yet, only the flags change; a template check still pending will then
            // not start a task for a download delegate, because of the guard in startDownloadTask.
            task.cancel();
        }
    }

    public boolean downloadsInProgress() {
        // False before the task exists and once its queue is empty.
        return task != null && task.getRemainingItems() > 0;
    }

    public void addItemToDownloadQueue(String path, boolean isUrgent, boolean needsNotification, int pageIndex) {
        // Requests made before the template check succeeds are dropped, not held for later.
        if (task != null) {
            task.addItemToDownloadQueue(path, isUrgent, needsNotification, pageIndex);
        }
    }

    public void bookinfoParsingBegan() {
        if (delegate != null) {
            post(() -> delegate.BookinfoDidStartReadingXml(this));
        }
    }

    /**
     * Called on the task's worker thread once the settings are read and the menu and search files
     * fetched: reads the contents menu and search data there.
     */
    public void bookinfoParsingEnded() {
        // The menu and search files use the same format as the settings. For example, a URL ending
        // in bookinfo.json reads data/menuinfo.json and data/search.json.
        String type = bookinfoUrl.contains(".json") ? ".json" : ".xml";
        if (contentsMenuEnabled) {
            // The remote URL is under the files URL and the local copy is under the book folder's
            // files/data. Parsing runs here on the task's thread, before the delegate is told.
            ContentsMenu menu = new ContentsMenu(flipbookFilesUrl + "data/menuinfo" + type, localFilesDirectory + "files/data/menuinfo" + type);
            menu.setVersion(version);
            menu.parse();
            // Assigned only after parse returns, so getContentsMenu gives null rather than a
            // half-read menu.
            contentsMenu = menu;
        }
        if (searchEnabled) {
            String searchPath = localFilesDirectory + "files/data/search" + type;
            // A search file already in the book folder is read from disk; otherwise it is read
            // from the files URL, with the local path passed along as well.
            SearchProvider provider = new SearchProvider(new File(searchPath).exists() ? searchPath : flipbookFilesUrl + "data/search" + type, searchPath, version);
            provider.parse();
            searchProvider = provider;
        }
        if (delegate != null) {
            // All three calls go in one runnable, so the reader gets both colours before it hears
            // that reading finished.
            post(() -> {
                delegate.BookinfoRetrievedBackgroundColor(backgroundColor, this);
                delegate.BookinfoRetrievedPreloaderTextColor(preLoaderColor, this);
                delegate.BookinfoDidFinishReadingXml(this);
            });
        }
    }

    public void preloaderIconDownloadedWithLocalPath(final String localPath) {
        // Stored before notifying, so getPreloaderImagePath already answers when the delegate
        // runs.
        preloaderImagePath = localPath;
        if (delegate != null) {
            post(() -> delegate.BookinfoRetrievedPreloaderImageWithLocalPath(localPath, this));
        }
    }

    public void backgroundImageDownloadedWithLocalPath(final String localPath) {
        // Stored before notifying, so getBackgroundImagePath already answers when the delegate
        // runs.
        backgroundImagePath = localPath;
        if (delegate != null) {
            post(() -> delegate.bookinfoRetrievedBackgroundImageWithLocalPath(localPath, this));
        }
    }

    /**
     * The tasks may call this more than once; the reader is told once.
     */
    public synchronized void flipbookHasBecomeReadyForShow() {
        // The synchronized method plus this check make the first caller the only one to post the
        // delegate call.
        if (readyToView) {
            return;
        }
        readyToView = true;
        if (delegate != null) {
            // Passes the pre-cache amount the settings gave, which is zero if they set none.
            post(() -> delegate.BookinfoFinishedPreloadingPages(preCacheAmount, this));
        }
    }

    public boolean readyToView() {
        return readyToView;
    }

    /**
     * Passes the page index the task gives, unchanged.
     */
    public void pageWasDownloaded(final int index) {
        if (delegate != null) {
            post(() -> delegate.BookinfoFinishedDownloadingPage(index, this));
        }
    }

    public void updateDownloadProgress(final float progress) {
        // Copied to a local so the posted runnable still has the delegate even if downloadFailed
        // clears the field before it runs.
        final BookInfoDownloadDelegate progressDelegate = downloadDelegate;
        if (progressDelegate != null && downloading) {
            post(() -> progressDelegate.bookInfoUpdatingProgress(progress, this));
        }
    }

    /**
     * The tasks may call this more than once; a running download for offline use is marked
     * downloaded and reported once.
     */
    public synchronized void downloadCompleted() {
        final BookInfoDownloadDelegate completedDelegate = downloadDelegate;
        // Skips reader loads, downloads stopped through stopTasks, and calls after the first,
        // which already cleared downloading.
        if (completedDelegate == null || !downloading) {
            return;
        }
        downloading = false;
        downloadingDirs.remove(localFilesDirectory);
        try {
            // The marker is what isFlipbookDownloaded checks. If it cannot be written, the error
            // is only logged and completion is still reported, so the book will not count as
            // downloaded later.
            new File(localFilesDirectory + DOWNLOADED_MARKER).createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "Could not mark the book downloaded", e);
        }
        // Posted after the flags and marker are updated, so the delegate already sees the book as
        // downloaded and no longer downloading.
        post(() -> completedDelegate.bookInfoDownloadCompleted(this));
    }

    public void noDiskSpace() {
        // The only path that reports the disk-space failure; every other failure here is reported
        // as a network failure.
        downloadFailed(true);
    }

    public void magazineIsNotValidForBookinfo() {
        if (delegate != null) {
            post(() -> delegate.magazineIsNotValidForBookinfo(this));
        }
        downloadFailed(false);
    }

    public void bookinfoFailedToReadXml(ExecuteResultBundle result) {
        Exception exception = result.getException();
        // The reason is the task's result, followed by ": " and the exception message when an
        // exception is attached.
        bookinfoFailed(result.getResult() + (exception != null ? ": " + exception.getMessage() : ""));
    }

    private void bookinfoFailed(String reason) {
        // For example, reason "timeout" gives "The publication could not be read (timeout)". The
        // log line also names the settings URL.
        final String message = "The publication could not be read (" + reason + ")";
        Log.e(TAG, message + " " + bookinfoUrl);
        if (delegate != null) {
            post(() -> delegate.BookinfoFailedToReadXml(this, message));
        }
        // A failed read also ends any offline download, reported as a network failure.
        downloadFailed(false);
    }

    /**
     * Reports a failed download for offline use once.
     */
    private void downloadFailed(final boolean diskSpace) {
        final BookInfoDownloadDelegate failedDelegate = downloadDelegate;
        // Cleared before posting, so a second failure finds null and reports nothing. getContext
        // and isNetworkAvailable then fall back to the reader delegate only.
        downloadDelegate = null;
        if (failedDelegate != null) {
            post(() -> {
                if (diskSpace) {
                    failedDelegate.bookInfoDownloadFailedDiskSpace(this);
                } else {
                    failedDelegate.bookInfoDownloadFailedNetwork(this);
                }
            });
        }
    }

    public Context getContext() {
        // The reader delegate wins when both are set; with neither, the result is null.
        if (delegate != null) {
            return delegate.getBookContext(this);
        }
        return downloadDelegate != null ? downloadDelegate.getContext() : null;
    }

    public boolean isNetworkAvailable() {
        if (delegate != null) {
            // With neither delegate set, the network counts as unavailable.
            return delegate.networkAvailable();
        }
        return downloadDelegate != null && downloadDelegate.networkAvailable();
    }

    /* Login */

    private SharedPreferences loginPreferences() {
        // Needs a context from a delegate, so the login methods below only work while one is set.
        return getContext().getSharedPreferences(LOGIN_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * When this book has a saved login, takes its user name and password as the current ones.
     */
    public boolean hasSavedLogin() {
        SharedPreferences prefs = loginPreferences();
        // Only the username key is checked. A saved login counts as present even if its password
        // key is gone, in which case password becomes null.
        if (!prefs.contains(flipbookFilesUrl + "|username")) {
            return false;
        }
        username = prefs.getString(flipbookFilesUrl + "|username", null);
        password = prefs.getString(flipbookFilesUrl + "|password", null);
        return true;
    }

    /**
     * Whether the saved login was verified within the grace period (one week), in which it is
     * accepted without the network.
     */
    public boolean checkLoginGrace() {
        // Missing time reads as 0, so the difference is the whole current time and a book never
        // verified is outside the grace period.
        return System.currentTimeMillis() - loginPreferences().getLong(flipbookFilesUrl + "|time", 0) < LOGIN_GRACE_MILLIS;
    }

    public void saveCurrentLogin() {
        // The time stamp is refreshed on every save, which restarts the one-week grace period;
        // apply writes in the background.
        loginPreferences().edit()
                .putString(flipbookFilesUrl + "|username", username)
                .putString(flipbookFilesUrl + "|password", password)
                .putLong(flipbookFilesUrl + "|time", System.currentTimeMillis())
                .apply();
    }

    public void removeSavedLogin() {
        // Removes all three keys, so hasSavedLogin answers false and checkLoginGrace answers false
        // afterwards.
        loginPreferences().edit()
                .remove(flipbookFilesUrl + "|username")
                .remove(flipbookFilesUrl + "|password")
                .remove(flipbookFilesUrl + "|time")
                .apply();
    }

    /**
     * The key of FlipbookUtils.encryptAES is not held in the app, so none is passed.
     */
    public String getEncrptedPassword() {
        return FlipbookUtils.encryptAES(null, password);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isUsesTestServer() {
        return usesTestServer;
    }

    public boolean isUserLoginEnabled() {
        return userLoginEnabled;
    }

    public void setUserLoginEnabled(boolean userLoginEnabled) {
        this.userLoginEnabled = userLoginEnabled;
    }

    public boolean isUserAuthenticated() {
        return userAuthenticated;
    }

    public void setUserAuthenticated(boolean userAuthenticated) {
        this.userAuthenticated = userAuthenticated;
    }

    public UserLoginType getUserLoginType() {
        return userLoginType;
    }

    public void setUserLoginType(UserLoginType userLoginType) {
        this.userLoginType = userLoginType;
    }

    public int getUserLoginPageNumber() {
        return userLoginPageNumber;
    }

    public void setUserLoginPageNumber(int userLoginPageNumber) {
        this.userLoginPageNumber = userLoginPageNumber;
    }

    public int getUserLoginTimeoutSeconds() {
        return userLoginTimeoutSeconds;
    }

    public void setUserLoginTimeoutSeconds(int userLoginTimeoutSeconds) {
        this.userLoginTimeoutSeconds = userLoginTimeoutSeconds;
    }

    public boolean isUseLoginForgotEnabled() {
        return useLoginForgotEnabled;
    }

    public void setUseLoginForgotEnabled(boolean useLoginForgotEnabled) {
        this.useLoginForgotEnabled = useLoginForgotEnabled;
    }

    public String getUserLoginForgotLink() {
        return userLoginForgotLink;
    }

    public void setUserLoginForgotLink(String userLoginForgotLink) {
        this.userLoginForgotLink = userLoginForgotLink;
    }

    /* Book data */

    public String getBookinfoUrl() {
        return bookinfoUrl;
    }

    public String getFlipbookFilesUrl() {
        return flipbookFilesUrl;
    }

    public String getLocalFilesDirectory() {
        return localFilesDirectory;
    }

    public boolean isLiveView() {
        return liveView;
    }

    public int getVersion() {
        return version;
    }

    public BookInfoDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(BookInfoDelegate delegate) {
        // Replaces the reader delegate without reloading. Callbacks posted earlier still run on
        // the delegate they captured.
        this.delegate = delegate;
    }

    public List<Page> getPages() {
        // The live list, so pages added later appear in it.
        return pages;
    }

    public Page getPage(int index) {
        // Throws for an index outside the pages added so far, which may be fewer than getNumPages
        // while loading.
        return pages.get(index);
    }

    public void addPage(Page page) {
        // setLayers must run before pages are added; pages added earlier get no tile setup.
        if (isGsivEnabled()) {
            // The scale is tileWidth over tileBaseWidth as a float. For example, 512 over 256
            // gives 2.0, and the zoom depth is the layer count.
            page.configureGSIV(flipbookFilesUrl + "pages/tiles", layers, (float) tileWidth / tileBaseWidth, layers.length(), tileBaseWidth, tileWidth, localFilesDirectory);
        }
        pages.add(page);
    }

    public ContentsMenu getContentsMenu() {
        return contentsMenu;
    }

    public SearchProvider getSearchProvider() {
        return searchProvider;
    }

    public HubsLiteController getHubController() {
        return hubController;
    }

    public void setHubController(HubsLiteController hubController) {
        this.hubController = hubController;
    }

    public boolean isHubLoaded() {
        return hubLoaded;
    }

    public void setHubLoaded(boolean hubLoaded) {
        this.hubLoaded = hubLoaded;
    }

    /**
     * Tile layers; a book without tiles has none.
     */
    public JSONArray getLayers() {
        return layers;
    }

    /**
     * Sets the tile layers of a tiled book, which zooms up to its number of layers.
     */
    public void setLayers(JSONArray layers, int baseWidth, int tileWidth) {
        this.layers = layers;
        this.tileBaseWidth = baseWidth;
        this.tileWidth = tileWidth;
        // For example, three layers give a max zoom of 3.0. This overrides whatever
        // calcMaxZoomLevel set.
        maxZoomLevel = layers.length();
    }

    public boolean isGsivEnabled() {
        // Tiles are on exactly when setLayers has been given a non-null array.
        return getLayers() != null;
    }

    /**
     * Sets the max zoom level of a book without tile layers.
     */
    public void calcMaxZoomLevel() {
        // Always 4, whatever the book's settings are.
        maxZoomLevel = DEFAULT_MAX_ZOOM_LEVEL;
    }

    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public String getIntroImagePath() {
        // Built from the book folder each time. For example, folder "/books/a/" and name
        // "intro.jpg" give "/books/a/files/intro.jpg".
        return localFilesDirectory + "files/" + introImagename;
    }

    public String getBackgroundImagePath() {
        return backgroundImagePath;
    }

    public String getPreloaderImagePath() {
        return preloaderImagePath;
    }

    public SkinTheme getSkinTheme() {
        return skinTheme;
    }

    public void setSkinTheme(SkinTheme skinTheme) {
        this.skinTheme = skinTheme;
    }

    public ArrayList<Feature> getEnabledFeatures() {
        // Returns the live list; setEnabledFeatures replaces it rather than copying into it.
        return enabledFeatures;
    }

    public void setEnabledFeatures(ArrayList<Feature> enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    public boolean isFeaturesEnabled() {
        return featuresEnabled;
    }

    public void setFeaturesEnabled(boolean featuresEnabled) {
        this.featuresEnabled = featuresEnabled;
    }

    public boolean isBannersEnabled() {
        return bannersEnabled;
    }

    public void setBannersEnabled(boolean bannersEnabled) {
        this.bannersEnabled = bannersEnabled;
    }

    public int getBannerInterval() {
        return bannerInterval;
    }

    public void setBannerInterval(int bannerInterval) {
        this.bannerInterval = bannerInterval;
    }

    public boolean isContentsMenuEnabled() {
        return contentsMenuEnabled;
    }

    public void setContentsMenuEnabled(boolean contentsMenuEnabled) {
        this.contentsMenuEnabled = contentsMenuEnabled;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public boolean isPresentationViewEnabled() {
        return presentationViewEnabled;
    }

    public void setPresentationViewEnabled(boolean presentationViewEnabled) {
        this.presentationViewEnabled = presentationViewEnabled;
    }

    public boolean isVerticalScroll() {
        return verticalScroll;
    }

    public void setVerticalScroll(boolean verticalScroll) {
        this.verticalScroll = verticalScroll;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    public boolean isAudioBookEnabled() {
        return audioBookEnabled;
    }

    public void setAudioBookEnabled(boolean audioBookEnabled) {
        this.audioBookEnabled = audioBookEnabled;
    }

    public boolean getBackgroundAudioOn() {
        return backgroundAudioOn;
    }

    public void setBackgroundAudioOn(boolean backgroundAudioOn) {
        this.backgroundAudioOn = backgroundAudioOn;
    }

    public boolean isBackgroundAudioPlaying() {
        return backgroundAudioPlaying;
    }

    public void setBackgroundAudioPlaying(boolean backgroundAudioPlaying) {
        this.backgroundAudioPlaying = backgroundAudioPlaying;
    }

    public String getBackgroundAudioTarget() {
        return backgroundAudioTarget;
    }

    public void setBackgroundAudioTarget(String backgroundAudioTarget) {
        this.backgroundAudioTarget = backgroundAudioTarget;
    }

    public String getBackgroundAudioLocal() {
        return backgroundAudioLocal;
    }

    public void setBackgroundAudioLocal(String backgroundAudioLocal) {
        this.backgroundAudioLocal = backgroundAudioLocal;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getPreLoaderColor() {
        return preLoaderColor;
    }

    public void setPreLoaderColor(int preLoaderColor) {
        this.preLoaderColor = preLoaderColor;
    }

    public int getFeaturePanelBackgroundColor() {
        return featurePanelBackgroundColor;
    }

    public void setFeaturePanelBackgroundColor(int featurePanelBackgroundColor) {
        this.featurePanelBackgroundColor = featurePanelBackgroundColor;
    }

    public int getFeaturePanelIconColor() {
        return featurePanelIconColor;
    }

    public void setFeaturePanelIconColor(int featurePanelIconColor) {
        this.featurePanelIconColor = featurePanelIconColor;
    }

    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    public int getPreCacheAmount() {
        return preCacheAmount;
    }

    public void setPreCacheAmount(int preCacheAmount) {
        this.preCacheAmount = preCacheAmount;
    }

    public int getOrgPageWidth() {
        return orgPageWidth;
    }

    public void setOrgPageWidth(int orgPageWidth) {
        this.orgPageWidth = orgPageWidth;
    }

    public int getOrgPageHeight() {
        return orgPageHeight;
    }

    public void setOrgPageHeight(int orgPageHeight) {
        this.orgPageHeight = orgPageHeight;
    }

    public void setGutterHeight(int gutterHeight) {
        this.gutterHeight = gutterHeight;
    }

    public void setPageShadowsEnabled(boolean pageShadowsEnabled) {
        this.pageShadowsEnabled = pageShadowsEnabled;
    }

    public void setSpineShading(int spineShading) {
        this.spineShading = spineShading;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }
}

/*
 * Reads a flipbook's JSON bookinfo, applies its settings to a BookInfo, and downloads the book's
 * page images, assets and data files. run posts execute() to the main thread. onPreExecute
 * installs a disk-cached Picasso. doInBackground calls parseJsonBookinfo, which fetches the
 * bookinfo file synchronously, fills BookInfo, builds the Page objects and fills two queues,
 * priorityDownloads and downloadItems, through addItemToDownloadQueue. downloadAllFiles then
 * starts asynchronous downloads. Each completion goes through itemComplete, which updates progress
 * from filesDownloaded and totalFiles and takes the next item from the same queue, so every
 * started slot keeps working through its queue until it is empty.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.V91;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDownloadTask;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoHelper;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BannerItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoEnums;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoEnums.ExecuteResult;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.ExecuteResultBundle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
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

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An AsyncTask that takes no input, declares ProgressEvent as its progress type and returns an
 * ExecuteResultBundle. It also implements BookInfoDownloadTask, whose run, cancel,
 * getRemainingItems and addItemToDownloadQueue methods are the entry points for other code.
 */
public class  BookinfoDownloadTaskV91 extends AsyncTask<Void, BookInfoEnums.ProgressEvent, ExecuteResultBundle> implements BookInfoDownloadTask {

    /**
     * Static, so every instance shares it. Each onPreExecute shuts down the previous downloader
     * before creating a new one, so only the newest task's downloader is left running.
     */
    public static OkHttpDownloader okHttpDownloader;
    private BookInfo bookInfo;
    private final String TAG = BookinfoDownloadTaskV91.class.getSimpleName();
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Set by getInputStreamFromUrlSynchronous and disconnected in downloadFile's finally block; it
     * holds only the most recently opened connection.
     */
    private HttpURLConnection connection;
    /**
     * totalFiles and filesDownloaded are floats so that the progress division in itemComplete is
     * not integer division: 3 of 8 files gives 37.5 rather than 0.
     */
    private float totalFiles;
    private float filesDownloaded = 0;
    private boolean isParsingAudioBook;
    private String flipbookUrl;
    private String bookinfoUrl;
    private float progress;
    /**
     * Only live-view books put items here; in every other case addItemToDownloadQueue sends items
     * to downloadItems.
     */
    private ArrayList<DownloadItem> priorityDownloads;
    private ArrayList<DownloadItem> downloadItems;
    /**
     * currentGSIV and gsivUrls are reset by downloadGSIVImages.
     */
    private int currentGSIV;
    private List<Uri> gsivUrls;

    /**
     * AsyncTask.execute is meant to be called from the UI thread, so the call is posted to the
     * main looper rather than made on the caller's thread.
     */
    @Override
    public void run() {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        execute();
                    } catch (Exception e) {
                        //Sometime throws an IllegalStateException : Can not execute task: the task has already been executed (a task can be executed only once)
                        //This is to suppress that so that the flipbook continues
                    }

                }
            };
            mainHandler.post(myRunnable);
        } catch(Exception e){
            //Suppresses
        }
    }

    /**
     * cancel(true) may interrupt the background thread. isCancelled then ends the priority wait
     * loop in downloadAllFiles and stops downloadNextItem from taking more normal-queue items.
     */
    @Override
    public void cancel()
    {
        this.cancel(true);
    }

    /**
     * Rejects null and also any subclass of BookInfo, because getClass must equal BookInfo
     * exactly; both cases throw NullPointerException. The two URLs are captured once here and
     * later drive every remote-to-local path mapping.
     */
    public BookinfoDownloadTaskV91(@Nullable BookInfo bookinfo)
    {
        if (bookinfo==null || bookinfo.getClass()!=BookInfo.class) {
            throw new NullPointerException("Bookinfo cannot be null for BookinfoDownloadTaskV90");
        }

        this.bookInfo = bookinfo;
        this.flipbookUrl = bookinfo.getFlipbookFilesUrl();
        this.bookinfoUrl = bookinfo.getBookinfoUrl();

        downloadItems = new ArrayList<>();
        priorityDownloads = new ArrayList<>();
    }

    /**
     * Clearing the normal queue leaves downloadNextItem nothing more to start. Downloads already
     * running and the priority queue are left alone.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        downloadItems.clear();
    }

    /**
     * Runs on the UI thread before doInBackground, so the Picasso instance exists before any page
     * is queued.
     */
    @Override
    protected void onPreExecute() {
        bookInfo.bookinfoParsingBegan();
        if(okHttpDownloader!=null) {
            okHttpDownloader.shutdown();
        }

        // getLocalFilesDirectory is joined without a separator, so it is expected to end with one.
        File tilesCacheDir = new File(bookInfo.getLocalFilesDirectory()+"files/pages/tiles-cache");
        if (!tilesCacheDir.exists()){
            tilesCacheDir.mkdirs();
        }

        // Integer.MAX_VALUE is the disk cache limit in bytes, so in practice the tile cache is not
        // trimmed by size.
        okHttpDownloader = new OkHttpDownloader(tilesCacheDir, Integer.MAX_VALUE);
        Picasso.Builder picBuilder = new Picasso.Builder(bookInfo.getContext());
        picBuilder.downloader(okHttpDownloader);
        picBuilder.indicatorsEnabled(false);
        ActivityManager activityManager = (ActivityManager) bookInfo.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        final int memoryClass = activityManager.getMemoryClass() ;

        // getMemoryClass reports megabytes, and half of it is converted to bytes. For example, a
        // memory class of 256 gives 128 * 1024 * 1024 = 134217728 bytes. Integer division makes a
        // memory class of 1 give a zero-size cache.
        final int cacheSize = 1024 * 1024 *  (memoryClass/2);
        LruCache lruCache = new LruCache(cacheSize);
        picBuilder.memoryCache(lruCache);
        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, at the cost of alpha and
        // colour depth.
        picBuilder.defaultBitmapConfig(Bitmap.Config.RGB_565);
        FlipbookUtils.setPicasso(picBuilder.build());
    }

    /**
     * SUCCESS needs no action here because readiness is reported later by the translation and
     * interactive-item callbacks started inside parseJsonBookinfo.
     */
    @Override
    protected void onPostExecute(ExecuteResultBundle result) {
        switch (result.getResult()) {
            case BAD_TEMPLATE:
                bookInfo.magazineIsNotValidForBookinfo();
                break;
            case NET_FAIL:
            case BAD_URL:
            case BAD_INFO:
                bookInfo.bookinfoFailedToReadXml(result);
                break;
            case SUCCESS:
                break;
        }
    }

    @Override
    protected void onProgressUpdate(BookInfoEnums.ProgressEvent... event) {
        BookInfoEnums.ProgressEvent progress = event[0];
        switch (progress) {
        }
    }

    /**
     * Runs on the worker thread. All JSON parsing and every synchronous download in downloadFile
     * happen here, off the UI thread.
     */
    @Override
    protected ExecuteResultBundle doInBackground(Void... voids) {
        Log.i(TAG, "   _____    ____            ____                                        ____       ___\n" +
                "  |__  /   / __ \\          /  _/   _____   _____  __  __  ___          / __ \\     <  /\n" +
                "   /_ <   / / / /          / /    / ___/  / ___/ / / / / / _ \\        / /_/ /     / / \n" +
                " ___/ /  / /_/ /         _/ /    (__  )  (__  ) / /_/ / /  __/        \\__, /  _  / /  \n" +
                "/____/  /_____/         /___/   /____/  /____/  \\__,_/  \\___/        /____/  (_)/_/   \n" +
                "                                                                                      ");
        return parseJsonBookinfo();
    }

    @NonNull
    private Bundle initBookInfoFile(){
        Bundle bundle = new Bundle();

        // Check for files
        ExecuteResult result = ExecuteResult.SUCCESS;
        String localBookinfoPath = bookinfoUrl.replace(flipbookUrl.replace("files/", ""), bookInfo.getLocalFilesDirectory());
        File bookinfo = new File(localBookinfoPath);

        //Get data from local state if possible, or download if not
        boolean bookinfoLocalFileExists = bookinfo.exists();
        // Offline with no local copy: nothing is fetched, so the later read of the path finds no
        // file and parseJsonBookinfo reports BAD_URL.
        if (!bookInfo.isNetworkAvailable() && !bookinfoLocalFileExists) {
            result = ExecuteResult.NET_FAIL;
        } else if (!bookinfoLocalFileExists || bookInfo.isNetworkAvailable()) {
            // The delete is needed because downloadFile returns at once when the target file
            // already exists.
            if (bookinfo.exists()) {
                bookinfo.delete();
            }

            DownloadItem item = new DownloadItem(localBookinfoPath, bookinfoUrl);
            // Blocks until the file is written or five attempts have failed.
            downloadFile(item);
        }

        bundle.putString("path",localBookinfoPath);
        return bundle;
    }

    /**
     * Returns BAD_URL when the JSON cannot be read and BAD_INFO for most exceptions thrown while
     * reading it; otherwise returns SUCCESS. Order matters: generatePages needs preCacheAmount and
     * the page size set first, and the v001 and audiobook loops call getPage, so they need the
     * pages to exist.
     */
    private ExecuteResultBundle parseJsonBookinfo() {

        JSONObject jsonBookinfo = null;
        ExecuteResult result = ExecuteResult.SUCCESS;
        String localJsonPath = "";
        Exception exception = null;


        try {

            Bundle bookinfoPrepBundle = initBookInfoFile();
            localJsonPath = bookinfoPrepBundle.getString("path");

            if (result!=ExecuteResult.SUCCESS){
                return new ExecuteResultBundle(result,null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Problem parsing bookinfo json : " + e.getLocalizedMessage());
            exception = e;
            e.printStackTrace();
            return new ExecuteResultBundle(result,exception);
        }

        try {

            // The path is local, so getUriJsonObject reads it from disk rather than over HTTP.
            jsonBookinfo = getUriJsonObject(localJsonPath);

            if (jsonBookinfo == null) {

                Log.e(TAG,"Problem retrieving JSON bookinfo, came back null");
                result = ExecuteResult.BAD_URL;
                return new ExecuteResultBundle(result,exception);
            }

            // Add assets
            addAssetsToDownloadQueue();

            // Get basic info out
            JSONObject flipbookBookinfoObject =  jsonBookinfo.getJSONObject("v000");
            // v030 is required, because getJSONObject throws JSONException when it is missing and
            // the outer catch turns that into BAD_INFO. v003 is optional and, when present,
            // enables the audiobook section.
            JSONObject javaBookinfo = flipbookBookinfoObject.getJSONObject("v030");
            JSONObject audioBookObject = null;
            if (flipbookBookinfoObject.has("v003")) {
                audioBookObject = flipbookBookinfoObject.getJSONObject("v003");
            }
            JSONArray pageNumberJsonArray;
            if (javaBookinfo!=null){

                boolean tileSizeBigEnough = false, tablet = false;
                // The R.bool.tablet resource selects the tablet keys (v309tv, v309tt, v309b) or
                // the phone keys (v309mv, v309mt, v309a).
                if (bookInfo!=null && bookInfo.getContext()!=null){
                    tablet = bookInfo.getContext().getResources().getBoolean(R.bool.tablet);
                }

                if (tablet){
                    bookInfo.setVerticalScroll(javaBookinfo.getBoolean("v309tv"));
                    tileSizeBigEnough = javaBookinfo.getBoolean("v309tt");
                } else {
                    bookInfo.setVerticalScroll(javaBookinfo.getBoolean("v309mv"));
                    tileSizeBigEnough = javaBookinfo.getBoolean("v309mt");
                }


                int numPages = Integer.parseInt(javaBookinfo.getString("v040"));
                bookInfo.setNumPages(numPages);
                // Books with more than 100 pages never use the tiler, whatever the bookinfo asks.
                if (bookInfo.getNumPages() > 100){
                    tileSizeBigEnough = false;
                }

                int exportVersion = Integer.parseInt(javaBookinfo.getString("v310"));
                // From export version 90, only the value "custom" switches to the device-specific
                // key, with "slide" as the default. Before 90, a tablet falls back from v309b to
                // v309a to v309, and a phone uses v309a or else v309.
                if (exportVersion>=90){
                    String orientation = javaBookinfo.getString("v309");
                    boolean custom = orientation.equalsIgnoreCase("custom");
                    if (custom){
                        if (tablet){
                            if (javaBookinfo.has("v309b")){
                                orientation = javaBookinfo.getString("v309b");
                            } else {
                                orientation = "slide";
                            }
                        } else {
                            if (javaBookinfo.has("v309a")){
                                orientation = javaBookinfo.getString("v309a");
                            } else {
                                orientation = "slide";
                            }
                        }
                    }
                    // The presentation view is on only when the orientation contains neither
                    // "flip" nor "slide". For example, "flipbook" and "slider" give false, while
                    // "vertical" gives true.
                    boolean showSlideshowView = !orientation.contains("flip") && !orientation.contains("slide");
                    bookInfo.setPresentationViewEnabled(showSlideshowView);
                } else {
                    String orientation = javaBookinfo.getString("v309");
                    if (tablet){
                        if (javaBookinfo.has("v309b")){
                            orientation = javaBookinfo.getString("v309b");
                        } else if (javaBookinfo.has("v309a")){
                            orientation = javaBookinfo.getString("v309a");
                        }
                    } else {
                        if (javaBookinfo.has("v309a")){
                            orientation = javaBookinfo.getString("v309a");
                        }
                    }
                    boolean showSlideshowView = !orientation.contains("flip") && !orientation.contains("slide");
                    bookInfo.setPresentationViewEnabled(showSlideshowView);
                }


                /* ANALYZE TILER INFO */
                if (tileSizeBigEnough){
                    try {

                        JSONObject tilerJson = flipbookBookinfoObject.getJSONObject("v004");
                        if (!TilerLayerCalculator.calculateLayerSizes(tilerJson, bookInfo)){
                            bookInfo.calcMaxZoomLevel();
                        }

                    } catch (JSONException error){
                        Log.e(TAG,"Json Exception while trying to read tiler data",error);
                        bookInfo.calcMaxZoomLevel();
                        tileSizeBigEnough = false;
                    }

                } else {
                    bookInfo.calcMaxZoomLevel();
                }


                int preCacheAmount = Integer.parseInt(javaBookinfo.getString("v306"));
                bookInfo.setPreCacheAmount(preCacheAmount);

                bookInfo.setOrgPageWidth(Integer.parseInt(javaBookinfo.getString("v031")));
                bookInfo.setOrgPageHeight(Integer.parseInt(javaBookinfo.getString("v032")));

                // v001 lists 1-based page numbers whose interactive items are loaded dynamically;
                // pageNumber - 1 below converts each to a 0-based page index.
                pageNumberJsonArray = flipbookBookinfoObject.getJSONArray("v001");

                // Must come before the v001 loop and the audiobook loop, since both look pages up
                // with getPage.
                generatePages();

                if (pageNumberJsonArray.length() > 0) {
                    for (int i = 0; i < pageNumberJsonArray.length(); i++) {

                        int pageNumber = pageNumberJsonArray.getInt(i);
                        Page page = bookInfo.getPage(pageNumber - 1);
                        page.setDynamicInteractiveItems(true, bookInfo.getFlipbookFilesUrl(), bookInfo.getLocalFilesDirectory());
                    }
                }

                if (!bookInfo.isPresentationViewEnabled() && tileSizeBigEnough) {

                    double totalMegaPixels = bookInfo.getOrgPageHeight()/bookInfo.getOrgPageWidth()*0*0/1000000;

                    if (totalMegaPixels > 10){
                        bookInfo.setPresentationViewEnabled(true);
                    }
                }

                // When v051a is 1, the name comes from v051; for any other value the name is
                // "intro.png". Either way the image is queued as a priority item with no
                // notification and page index -1.
                int introImageEnabled = Integer.parseInt(javaBookinfo.getString("v051a"));
                bookInfo.introImageEnabled = (introImageEnabled == 1);
                if (bookInfo.introImageEnabled) {
                    bookInfo.introImagename = javaBookinfo.getString("v051");
                } else {
                    bookInfo.introImagename = "intro.png";
                }
                addItemToDownloadQueue(bookInfo.introImagename, true, false, -1);

                // Only "r2l" changes the direction; for any other value BookInfo keeps whatever
                // direction it already had.
                boolean right_to_left = javaBookinfo.getString("v202").contentEquals("r2l");
                if (right_to_left) {
                    bookInfo.setRightToLeft(right_to_left);
                }

                boolean useLightTheme = false;
                // v318c may arrive as a boolean or as an integer. If getBoolean throws, getInt is
                // tried and 1 means light. A missing key leaves the value false, which selects the
                // dark theme.
                try {
                    useLightTheme = javaBookinfo.getBoolean("v318c");
                } catch (Exception ex){
                    try {
                        useLightTheme = javaBookinfo.getInt("v318c") == 1;
                    } catch (Exception e) {
                        // Suppress
                    }
                }

                if (useLightTheme)
                {
                    bookInfo.setSkinTheme(BookInfo.SkinTheme.LIGHT_THEME);
                } else {
                    bookInfo.setSkinTheme(BookInfo.SkinTheme.DARK_THEME);
                }

                // A missing v203 or v207 counts as false; the highlight duration is always fixed
                // at 1.
                bookInfo.highlightHotspotsEnabled = (javaBookinfo.has("v203") && javaBookinfo.getBoolean("v203"));
                bookInfo.highlightHotspotsDuration = 1;
                bookInfo.centerCovers = (javaBookinfo.has("v207") && javaBookinfo.getBoolean("v207"));


                // Handle Colours

                String featureBarColor = javaBookinfo.getString("v325").replace("0x", "").replace("0x", "");
                String featureBarBg = javaBookinfo.getString("v325a").replace("0x", "").replace("0x", "");

                featureBarColor = "#"+featureBarColor;
                featureBarBg = "#"+featureBarBg;

                bookInfo.setFeaturePanelBackgroundColor(Color.parseColor(featureBarBg));
                bookInfo.setFeaturePanelIconColor(Color.parseColor(featureBarColor));
                // When v400 is false, the bookinfo colours are replaced by a black and white pair
                // chosen by the skin theme set above.
                boolean showIcons = javaBookinfo.getBoolean("v400");
                if (!showIcons){
                    if (bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME) {
                        bookInfo.setFeaturePanelBackgroundColor(Color.parseColor("#000000"));
                        bookInfo.setFeaturePanelIconColor(Color.parseColor("#FFFFFF"));
                    } else {
                        bookInfo.setFeaturePanelBackgroundColor(Color.parseColor("#FFFFFF"));
                        bookInfo.setFeaturePanelIconColor(Color.parseColor("#000000"));
                    }
                }

                // v190 is compared as the string "true". The remote URL is queued as a
                // non-priority item with page index 0, and the player is given the matching local
                // path under files/assets/background.
                if (javaBookinfo.getString("v190").contentEquals("true")) {
                    bookInfo.setBackgroundAudioOn(true);
                    String urlStr = flipbookUrl+"assets/background/background.mp3";
                    bookInfo.setBackgroundAudioTarget(urlStr);
                    addItemToDownloadQueue(urlStr, false, false,0);
                    urlStr = bookInfo.getLocalFilesDirectory() + "files/assets/background/background.mp3";
                    bookInfo.setBackgroundAudioLocal(urlStr);
                }


                // Handle LiveView Banners
                boolean hasBanners = Boolean.parseBoolean(javaBookinfo.getString("v210"));
                if (bookInfo.isLiveView()) {
                    if (hasBanners && bookInfo.getDelegate().getBookContext(bookInfo).getResources().getBoolean(R.bool.tablet)) {
                        bookInfo.setBannersEnabled(true);
                    } else {
                        bookInfo.setBannersEnabled(false);
                    }
                } else {
                    bookInfo.setBannersEnabled(hasBanners);
                }

                // If this colour fails to parse, the error is only logged and the pre-loader keeps
                // its previous colour.
                String preLoaderHex = "#"+javaBookinfo.getString("v052d").replace("0x","");

                try{
                    bookInfo.setPreLoaderColor(Color.parseColor(preLoaderHex));
                } catch (Exception e){
                    Log.e(TAG,"Failed setting color");
                    e.printStackTrace();

                }

                bookInfo.setGutterHeight(Integer.parseInt(javaBookinfo.getString("v400a")));

                bookInfo.setPageShadowsEnabled(Boolean.parseBoolean(javaBookinfo.getString("v402")));
                // A v213b of 1 downloads the background image synchronously before parsing goes
                // on.
                int bgImageOn = Integer.parseInt(javaBookinfo.getString("v213b"));
                if (bgImageOn==1){
                    String bgImagename = javaBookinfo.getString("v213c");
                    downloadBackgroundImage(flipbookUrl+bgImagename);
                }

                // Background colour
                try{
                    String bgColorHex = "#"+javaBookinfo.getString("v213d").replace("0x","");
                    int bgColor = Color.parseColor(bgColorHex);
                    bookInfo.setBackgroundColor(bgColor);
                } catch (Exception e){
                    Log.e(TAG,"Failed setting color");
                    e.printStackTrace();
                }
                int spine_shading_type = Integer.parseInt(javaBookinfo.getString("v315"));
                bookInfo.setSpineShading(spine_shading_type);

                String company_id = javaBookinfo.getString("v702");
                bookInfo.setCompanyId(company_id);


                // Bottom navigation stays on unless v318b is present and equals "none", ignoring
                // case.
                bookInfo.bottomNavigationEnabled = !javaBookinfo.has("v318b") || !javaBookinfo.getString("v318b").equalsIgnoreCase("none");


                // Each feature flag below is read as an integer string, and only values greater
                // than 0 switch its feature on.
                ArrayList<BookInfo.Feature> enabledFeatures = new ArrayList<>();

                int sharingButtonOn = Integer.parseInt(javaBookinfo.getString("v037"));
                int thumbnailsOn = Integer.parseInt(javaBookinfo.getString("v323"));
                int contentsButtonOn = Integer.parseInt(javaBookinfo.getString("v034"));
                int printButtonOn = Integer.parseInt(javaBookinfo.getString("v035"));
                int searchButtonOn = Integer.parseInt(javaBookinfo.getString("v038"));
                int bookmarksButtonOn = Integer.parseInt(javaBookinfo.getString("v301"));
                int downloadButtonOn = Integer.parseInt(javaBookinfo.getString("v322"));
                int translationButtonOn = javaBookinfo.getString("v206")!=null ? Integer.parseInt(javaBookinfo.getString("v206")) : 0;
                // v205 and v204 are optional; when missing they give 0 and -1, and both leave
                // their feature off.
                int clippingToolButtonOn = (javaBookinfo.has("v205") && javaBookinfo.getString("v205") != null) ? Integer.parseInt(javaBookinfo.getString("v205")) : 0;
                int autoFlipButtonOn = (javaBookinfo.has("v204") && javaBookinfo.getString("v204") != null) ? Integer.parseInt(javaBookinfo.getString("v204")) : -1;

                if (autoFlipButtonOn > 0){
                    Integer.parseInt(javaBookinfo.getString("v170"));
                    bookInfo.autoFlipEnabled = true;
                    // v204a is in milliseconds and integer division truncates it to whole seconds,
                    // so 2500 becomes 2.
                    bookInfo.autoFlipInterval = (javaBookinfo.getInt("v204a")) / 1000;
                    enabledFeatures.add(BookInfo.Feature.AUTO_FLIP);
                }

                if (downloadButtonOn > 0)
                {
                    // Only download methods 1 and 5 expose the download feature; a button flag
                    // alone is not enough.
                    int downloadMethod = Integer.parseInt(javaBookinfo.getString("v170"));
                    if (downloadMethod == 1 || downloadMethod == 5) {
                        enabledFeatures.add(BookInfo.Feature.DOWNLOAD);
                    }
                }

                if (translationButtonOn > 0){
                    enabledFeatures.add(BookInfo.Feature.TRANSLATE);
                }

                if (sharingButtonOn > 0){
                    enabledFeatures.add(BookInfo.Feature.SHARING);
                }

                if (thumbnailsOn>0){
                    enabledFeatures.add(BookInfo.Feature.THUMBNAILS);
                }

                if (contentsButtonOn>0){
                    enabledFeatures.add(BookInfo.Feature.CONTENTS);
                    bookInfo.setContentsMenuEnabled(true);
                } else {
                    bookInfo.setContentsMenuEnabled(false);
                }

                // Printing is offered only on API level 19 (KITKAT) and above.
                if (printButtonOn>0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ){
                    enabledFeatures.add(BookInfo.Feature.PRINT);
                }

                if (searchButtonOn>0){
                    enabledFeatures.add(BookInfo.Feature.SEARCH);
                    bookInfo.setSearchEnabled(true);
                } else {
                    bookInfo.setSearchEnabled(false);
                }

                if (bookmarksButtonOn>0){
                    enabledFeatures.add(BookInfo.Feature.BOOKMARKS);
                }

                if (clippingToolButtonOn > 0) {
                    enabledFeatures.add(BookInfo.Feature.CLIPPING_TOOL);
                }

                // v304 true turns the feature panel off. It is only read when at least one feature
                // is on; with none on, neither setter is called and BookInfo keeps its previous
                // state.
                if (enabledFeatures.size() > 0) {
                    boolean featuresEnabled = !javaBookinfo.getBoolean("v304");
                    bookInfo.setFeaturesEnabled(featuresEnabled);
                    bookInfo.setEnabledFeatures(enabledFeatures);
                }

                int loginTypeValue = 0;
                try
                {
                    loginTypeValue = Integer.parseInt(javaBookinfo.getString("v307"));
                } catch (Exception e) {
                    // Missing or not a number: no login
                }

                // v307 values: -1 login on zoom, -2 login on start, -3 login after the v307e
                // number of seconds, 0 no login, 1 to 999 login at that page number, and any other
                // value no login.
                switch (loginTypeValue) {
                    case -1:
                        // ON_ZOOM
                        bookInfo.setUserLoginEnabled(true);
                        bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_ZOOM);
                        break;
                    case -2:
                        // ON_START
                        bookInfo.setUserLoginEnabled(true);
                        bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_START);
                        break;
                    case -3:
                        // ON_TIME
                        bookInfo.setUserLoginEnabled(true);
                        bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_TIME);
                        int loginLateInt = Integer.parseInt(javaBookinfo.getString("v307e"));
                        bookInfo.setUserLoginTimeoutSeconds(loginLateInt);
                        break;
                    case 0:
                        // NO_LOGIN
                        bookInfo.setUserLoginEnabled(false);
                        break;
                    default:
                        // LOGIN_PAGE
                        if (loginTypeValue<1000 && loginTypeValue>0) {
                            bookInfo.setUserLoginEnabled(true);
                            bookInfo.setUserLoginType(BookInfo.UserLoginType.LOGIN_PAGE);
                            bookInfo.setUserLoginPageNumber(loginTypeValue);
                        } else {
                            bookInfo.setUserLoginEnabled(false);
                        }
                        break;
                }

                // The forgot-password link is enabled only when v307c is "true" and v307d is
                // longer than 4 characters; a 4-character value such as "none" disables it.
                if (bookInfo.isUserLoginEnabled()) {
                    boolean showForgotPassOn = Boolean.parseBoolean(javaBookinfo.getString("v307c"));
                    if (showForgotPassOn){
                        String forgotPassUrl = javaBookinfo.getString("v307d");
                        if (forgotPassUrl.length() > 4) {
                            bookInfo.setUserLoginForgotLink(forgotPassUrl);
                            bookInfo.setUseLoginForgotEnabled(true);
                        }else {
                            bookInfo.setUseLoginForgotEnabled(false);
                        }
                    } else {
                        bookInfo.setUseLoginForgotEnabled(false);
                    }
                }
            }

            // Each v011 entry becomes an auto-starting interactive item on its page. v014 is a
            // 1-based page number, and entries with a value below 0 are skipped.
            isParsingAudioBook = (audioBookObject!=null);
            if (isParsingAudioBook) {
                JSONArray audiobook = audioBookObject.getJSONArray("v011");
                bookInfo.setAudioBookEnabled(true);
                for (int i =0; i<audiobook.length();i++){
                    JSONObject sound = audiobook.getJSONObject(i);
                    int pageNumber = Integer.parseInt(sound.getString("v014"));
                    if (pageNumber>-1) {

                        String audioType = sound.getString("v013");
                        String audioTarget = sound.getString("v020");
                        if (audioType == null || audioTarget == null) {
                            continue;
                        }
                        Page page = bookInfo.getPage(pageNumber-1);
                        // Entries of type "aud" are stored under the type "aos"; every other type
                        // keeps its own name. The 1x1 bounds give the item no real area on the
                        // page.
                        InteractiveItem item = new InteractiveItem(1,1,1,1,(audioType.equalsIgnoreCase("aud")) ? "aos" : audioType);

                        // "aud" queues its audio file as a non-priority item and points the item
                        // at both the local and the remote copy. "del" turns v020 into an integer
                        // delay. Other types get no target.
                        switch (audioType) {
                            case "aud": {
                                String targetPath = bookInfo.getLocalFilesDirectory() + "files/" + audioTarget;
                                String urlPath = flipbookUrl + audioTarget;
                                addItemToDownloadQueue(urlPath, false, false, pageNumber - 1);
                                item.setLocalTarget(targetPath);
                                item.setTarget(urlPath);
                                break;
                            }
                            case "del":
                                item.setDelayDuration(Integer.parseInt(audioTarget));
                                break;
                        }

                        item.setAutoStart(true);
                        page.addInteractiveItem(item);
                    }
                }
            }

            // These are fetched synchronously so that they are on disk before the menu or search
            // is used. When downloadAllFiles queues them again, addItemToDownloadQueue finds the
            // files and does not download them twice.
            if (bookInfo.isContentsMenuEnabled()) {
                downloadFile(new DownloadItem(bookInfo.getLocalFilesDirectory()+"files/data/menuinfo.json", flipbookUrl+"data/menuinfo.json"));
            }

            if (bookInfo.isSearchEnabled()) {
                downloadFile(new DownloadItem(bookInfo.getLocalFilesDirectory()+"files/data/search.json", flipbookUrl+"data/search.json"));
            }

            // Parsing is reported finished before banners are read and before any queued download
            // starts.
            bookInfo.bookinfoParsingEnded();

            if (bookInfo.isBannersEnabled()) {
                parseBanners();
            }

            // When online, blocks until the priority queue has been emptied.
            downloadAllFiles();

            if (bookInfo.isNetworkAvailable() && !bookInfo.getPage(0).interativeItemsReady()){
                // Online, readiness waits for page 0's interactive items, unless downloadAllFiles
                // has loaded them already, and then the translations. If page 0 fails, the book is
                // shown without loading translations. Otherwise only the translations are loaded.
                bookInfo.getPage(0).loadInteractiveItemsWithCallBack(new Page.InterativeItemsCallback() {
                    @Override
                    public void success(ArrayList<InteractiveItem> items, Page thePage) {
                        bookInfo.translations = new FlipbookTranslations(91);

                        bookInfo.translations.initialiseUsingDefaultsWithCallback(bookInfo.getContext(), new FlipbookTranslations.FlipbookTranslationCallack() {

                            @Override
                            public void success() {
                                bookInfo.flipbookHasBecomeReadyForShow();
                            }

                            @Override
                            public void failed() {
                                // A translation failure is reported as BAD_INFO from the callback,
                                // even though this method goes on to return SUCCESS.
                                bookInfo.bookinfoFailedToReadXml(new ExecuteResultBundle(ExecuteResult.BAD_INFO,null));
                            }
                        });

                    }

                    @Override
                    public void failed(Page thePage) {
                        bookInfo.flipbookHasBecomeReadyForShow();
                    }
                },bookInfo);
            } else {
                bookInfo.translations = new FlipbookTranslations(91);
                bookInfo.translations.initialiseUsingDefaultsWithCallback(bookInfo.getContext(), new FlipbookTranslations.FlipbookTranslationCallack() {
                    @Override
                    public void success() {
                        bookInfo.flipbookHasBecomeReadyForShow();
                    }

                    @Override
                    public void failed() {
                        bookInfo.bookinfoFailedToReadXml(new ExecuteResultBundle(ExecuteResult.BAD_INFO,null));
                    }
                });
            }

            // result is still SUCCESS at this point; failures past here are reported only through
            // the callbacks.
            return new ExecuteResultBundle(result,exception);

        } catch (Exception e) {
            // An exception whose message is null or contains ".close()" falls through to the final
            // return, which hands back the unchanged SUCCESS result with a null exception.
            Log.e(TAG, "Problem parsing the bookinfo file ", e);
            e.printStackTrace();
            // Errors raised while closing streams are not treated as a bad bookinfo
            if (e.getMessage() != null && !e.getMessage().contains(".close()")) {
                result = ExecuteResult.BAD_INFO;
                return new ExecuteResultBundle(result,e);
            }
        }
        return new ExecuteResultBundle(result,exception);
    }

    /**
     * An empty page list marks the first parse on this BookInfo. The pre-loader is downloaded
     * synchronously, while the buttons and optional files are only queued.
     */
    private void addAssetsToDownloadQueue() {
        if (bookInfo.getPages().size()==0){
            downloadPreLoader();
            addButtonsToQueue();
            addOptionalsToQueue();
        }
    }

    /**
     * Reads data/topbanner.json from its remote URL, keeps every item whose image is not a .swf
     * file, and disables banners when none are left. Any exception is only printed and leaves the
     * banner setting as it was.
     */
    private void parseBanners()
    {
        try {

            ArrayList<BannerItem> bannerData = new ArrayList<>();

            String bannerInfoURL = flipbookUrl+"data/topbanner.json";

            addItemToDownloadQueue(bannerInfoURL,true,false,-1);
            JSONObject topBannerJson = FlipbookUtils.getUriJsonObject(bannerInfoURL,null);
            if (topBannerJson != null) {
                JSONObject dataNode = topBannerJson.getJSONObject("data");
                bookInfo.setBannerInterval(Integer.parseInt(dataNode.getString("imageInterval")));
                JSONArray itemArray = dataNode.getJSONArray("item");
                for (int x = 0;x<itemArray.length();x++){
                    JSONObject item = itemArray.getJSONObject(x);
                    String bannerImageName = item.getString("image");
                    String clickUrl = item.getString("link");

                    if (!bannerImageName.contains(".swf")) {
                        // The path is relative, so addItemToDownloadQueue adds flipbookUrl to it.
                        addItemToDownloadQueue("assets/banner/"+bannerImageName, true,false,-1);
                        String imgURL = bookInfo.getFlipbookFilesUrl()+"assets/banner/"+bannerImageName;
                        BannerItem bannerItem = new BannerItem(imgURL, clickUrl);
                        bannerData.add(bannerItem);
                    }
                }
            }

            if (bannerData.size() == 0) {
                bookInfo.setBannersEnabled(false);
            } else {
                bookInfo.banners = bannerData;
            }


        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Walks the pages from index, recursing past pages without dynamic items until it reaches one
     * that has them, then loads that page asynchronously. The shared callback resumes the walk
     * from thePage.pageNumber. A long run of static pages adds one stack frame per page.
     */
    private void preloadIntItemsPage(int index) {

        if (index<bookInfo.getNumPages()){
            Page page = bookInfo.getPage(index);
            if (page.usesDynamicInteractiveItems()){
                page.loadInteractiveItemsWithCallBack(interactiveItemQueueCallback, bookInfo);
            } else {
                preloadIntItemsPage(index +1);
            }
        }
    }

    /**
     * Success and failure both continue the walk, so one page that fails to load does not stop the
     * pages after it.
     */
    private Page.InterativeItemsCallback interactiveItemQueueCallback = new Page.InterativeItemsCallback() {
        @Override
        public void success(ArrayList<InteractiveItem> items, Page thePage) {
            preloadIntItemsPage(thePage.pageNumber);
        }

        @Override
        public void failed(Page thePage) {
            preloadIntItemsPage(thePage.pageNumber);
        }
    };



    /**
     * Order: start the interactive-item walk, queue the menu and search files, fix the totals,
     * start the download slots, then wait for the priority queue. totalFiles must be set before
     * any slot starts, because itemComplete divides by it.
     */
    private void downloadAllFiles() {
        try {
            int maxItems;
            preloadIntItemsPage(0);

            if (bookInfo.isContentsMenuEnabled()) {
                addItemToDownloadQueue("data/menuinfo.json", bookInfo.isLiveView(), false, -1);
            }
            if (bookInfo.isSearchEnabled()) {
                addItemToDownloadQueue("data/search.json", bookInfo.isLiveView(), false, -1);
            }

            // totalFiles covers both queues, and the counter resets here. Files found on disk
            // while queuing therefore stop counting from this point.
            totalFiles = downloadItems.size() + priorityDownloads.size();
            filesDownloaded = 0;

            // At least two slots are started. Each call to downloadNextItem(true) starts one
            // download, from the priority queue while it has items and otherwise from the normal
            // queue. A slot started from the normal queue carries isPriority false and keeps
            // working through that queue.
            maxItems = BookInfoHelper.numberOfDownloadThreads();

            if (maxItems < 2) {
                maxItems = 2;
            }

            Log.i(TAG,"Beginning flipbook download with " + maxItems + " threads");
            Log.i(TAG,"There are " + maxItems + " priority items to download");
            for (int i = 0; i < maxItems; i++) {
                downloadNextItem(true);
            }

            if (bookInfo.isNetworkAvailable()) {
                // The queue empties when its last item is started, not when it finishes, so this
                // 200 ms poll can end while priority downloads are still in flight.
                while (priorityDownloads.size() > 0 && !isCancelled()) {
                    try {
                        Thread.sleep(200);
                        Log.d(TAG, "waiting for priority items" + priorityDownloads.size());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private float itemsInProgress;
    /**
     * Queues one tile per page, layer, column and row, named p<page>_<zoom>_<col>_<row>.jpg. Live
     * view uses only the first layer. Pages up to preCacheAmount are queued as priority items. For
     * example, 2 pages with one 2x3 layer queue 12 tiles and add 12 to totalFiles.
     */
    private void downloadGSIVImages() {
        gsivUrls = new ArrayList<>();
        currentGSIV = 0;
        try {
            int layerCount = (bookInfo.isLiveView()) ? 1 : bookInfo.getLayers().length();
            int numPages = bookInfo.getNumPages();
            for (int page = 1; page < numPages+1; page++) {

                for (int layer = 0; layer < layerCount; layer++) {
                    JSONObject layerInfo = bookInfo.getLayers().getJSONObject(layer);
                    int zoom = Integer.parseInt(layerInfo.getString("zoom"));
                    int cols = Integer.parseInt(layerInfo.getString("columns"));
                    int rows = Integer.parseInt(layerInfo.getString("rows"));
                    for (int col = 0; col < cols; col++) {
                        for (int row = 0; row < rows; row++) {
                            String tileName = "pages/tiles/p"+page+"_"+zoom+"_"+col+"_"+row+".jpg";
                            addItemToDownloadQueue(tileName, page<bookInfo.getPreCacheAmount()+1,false,page);
                            totalFiles++;
                        }
                    }
                }
            }
        } catch(JSONException e){
            Log.e(TAG, e.getLocalizedMessage());
        }

    }

    /**
     * Synchronized with itemComplete and addItemToDownloadQueue, so the queues are not changed by
     * two download callbacks at once. When both queues are empty and the counted files reach the
     * total, completion is reported. Otherwise a priority slot that finds nothing left reports the
     * book ready to show.
     */
    private synchronized void downloadNextItem(boolean isPriority){

        try {
            if (isPriority && priorityDownloads.size() > 0) {

                DownloadItem item = priorityDownloads.get(0);
                priorityDownloads.remove(item);
                downloadItemThreaded(item,true);
            } else if (downloadItems.size() > 0 && !isCancelled()) {
                DownloadItem item = downloadItems.get(0);
                downloadItems.remove(item);
                downloadItemThreaded(item,false);
            } else if (filesDownloaded >= totalFiles) {
                bookInfo.downloadCompleted();
            } else if (isPriority) {
                bookInfo.flipbookHasBecomeReadyForShow();
            }
        } catch (IndexOutOfBoundsException e){
            Log.e(TAG,e.toString());
        }
    }

    /**
     * Called on both success and error, so a failed file still counts towards progress. For
     * example, 30 of 120 gives 25%. The log line fires only when progress % 10 is below 1: 40.5
     * logs, 41 does not.
     */
    private synchronized void itemComplete(DownloadItem item, boolean isPriority){
        itemsInProgress --;
        filesDownloaded ++;
        if (isPriority){
            // A priority slot takes its next item before progress is updated; a normal slot takes
            // its next item after.
            downloadNextItem(true);
        }

        if (bookInfo!=null){
            progress = ((filesDownloaded / totalFiles) * 100);
            if (progress%10<1){
                Log.i(TAG, "File download progress for flipbook at " + progress+"% with "+ filesDownloaded+" files out of "+totalFiles);
            }
            bookInfo.updateDownloadProgress(progress);
            if (progress >= 100) {
                bookInfo.downloadCompleted();
            }
        } else {
            Log.e(TAG,"BookInfo is null while updating download progress");
        }



        if (!isPriority){
            downloadNextItem(isPriority);
        }

    }

    /**
     * Splits localPath into a directory and a file name for AndroidNetworking. The directory is
     * found by removing the file name from the path.
     */
    private void downloadItemThreaded(final DownloadItem item, final boolean isPriority){
        if (item==null) return;
        itemsInProgress++;
        File targetPathFile = new File(item.localPath);

        final String fileName = targetPathFile.getName();
        String path = item.localPath.replace(fileName, "");

        AndroidNetworking.download(item.remotePath,path, fileName)
                .build().startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                // notify is only set for live-view items, so non-live books never report page
                // downloads from here.
                if (item.notify){

                    bookInfo.pageWasDownloaded(item.pageIndex);
                }


                itemComplete(item, isPriority);
            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();

                itemComplete(item, isPriority);
            }
        });


    }

    /**
     * Unlike addItemToDownloadQueue, this mapping replaces the whole flipbookUrl with the local
     * directory: "R/files/bg.jpg" becomes "L/bg.jpg" when flipbookUrl is "R/files/" and the local
     * directory is "L/".
     */
    private void downloadBackgroundImage(String bgUrl){

        DownloadItem background = new DownloadItem(bgUrl.replace(flipbookUrl,bookInfo.getLocalFilesDirectory()), bgUrl);
        if (!isInsideLocalFilesDirectory(background.localPath)) {
            Log.e(TAG, "Background image path is outside the local files directory");
            return;
        }
        downloadFile(background);
        bookInfo.backgroundImageDownloadedWithLocalPath(background.localPath);
    }

    /**
     * Builds pages 1 to numPages. Pages up to preCacheAmount are queued as priority items; with a
     * preCacheAmount of 3, that means pages 1 to 3. Large and small images are queued only when
     * GSIV is disabled and ask for notification, while thumbnails are always queued and do not.
     */
    private void generatePages(){
        String localPath = bookInfo.getLocalFilesDirectory();
        for (int i =1 ; i<=bookInfo.getNumPages();i++){

            Page page = new Page(i, flipbookUrl, localPath, bookInfo.getOrgPageWidth(), bookInfo.getOrgPageHeight(),91);
            boolean needsNotify = i < bookInfo.getPreCacheAmount() + 1;
            if (!bookInfo.isGsivEnabled()) {
                addItemToDownloadQueue(page.getRemoteLargeImagePath(), needsNotify, true, i - 1);
                addItemToDownloadQueue(page.getRemoteSmallImagePath(), needsNotify, true, i - 1);
            }
            addItemToDownloadQueue(page.getRemoteThumbImagePath(), needsNotify,false , i - 1);
            bookInfo.addPage(page);
        }
    }

    /**
     * Downloaded synchronously so that its local path can be handed to BookInfo straight away.
     */
    private void downloadPreLoader(){
        String preloader = flipbookUrl+"assets/preloader/pl.png";
        DownloadItem preloaderItem = new DownloadItem(preloader.replace(flipbookUrl,bookInfo.getLocalFilesDirectory()), preloader);
        downloadFile(preloaderItem);
        bookInfo.preloaderIconDownloadedWithLocalPath(preloaderItem.localPath);


    }

    /**
     * Each name is queued as a priority item under assets/buttons/, with no page notification.
     */
    private void addButtonsToQueue() {

        String[] buttonurls = {"an.png", "ao.png", "ct.png", "dd.png", "ee.png", "el.png",
                "fh.png", "fl.png", "lg.png", "in.png", "it.png", "jt.png", "ns.png",
                "ph.png", "sc.png", "vo.png", "wk.png", "ig.png", "prss.png", "pfb.png", "pgo.png",
                "ptwi.png", "pslide.png", "pvim.png", "pflick.png", "part.png", "pem.png",
                "ptblr.png","pyou.png","pwrt.png","wpg.png", "fwp.png"};

        for (String theUrl : buttonurls) {
            addItemToDownloadQueue("assets/buttons/"+theUrl, true,false, -1);
        }

    }

    /**
     * Counts only the normal queue; priority items and downloads in progress are not included.
     */
    @Override
    public int getRemainingItems()
    {
        if (downloadItems != null)
        {
            return downloadItems.size();
        }
        return 0;
    }

    /**
     * Queues the pre-loader, the two rollover sounds and the XML bookinfo; only the pre-loader and
     * the XML are priority items.
     */
    private void addOptionalsToQueue() {
        addItemToDownloadQueue(flipbookUrl+"assets/preloader/pl.png", true,false,-1);
        addItemToDownloadQueue(flipbookUrl+"assets/sounds/rollover.mp3", false,false, -1);
        addItemToDownloadQueue(flipbookUrl+"assets/sounds/rollout.mp3", false,false,-1);

        addItemToDownloadQueue(flipbookUrl+"data/bookinfo.xml",true,false,-1);
    }

    @Override
    public void addItemToDownloadQueue(Uri path, File target, boolean priority, boolean notify, int pageIndex) {

    }

    /**
     * Any path without "http" gets flipbookUrl prefixed. Duplicates are checked only against the
     * priority queue, ignoring case. A file already on disk or already queued as priority is
     * counted as downloaded instead of being queued. For example, "data/a.json" becomes
     * "R/files/data/a.json" and then "L/files/data/a.json".
     */
    @Override
    public synchronized void addItemToDownloadQueue(String path, boolean priority, boolean notify, int pageIndex) {
        if (path==null){
            throw new NullPointerException("The path cannot be null");
        }

        //Clean up the entered path (a few types get submitted), but all add the URL if required.
        if (!path.contains("http")) {
            path = flipbookUrl+path;
        }

        //Check that we don't have this already as a priority item download
        boolean shouldDownload = true;
        for (DownloadItem item : priorityDownloads) {
            if (item.remotePath.equalsIgnoreCase(path)) {
                shouldDownload = false;
            }
        }

        //Work out our paths and download items
        String localBasePath = bookInfo.getLocalFilesDirectory();
        // Removing "files/" from flipbookUrl before the replace keeps the "files/" folder in the
        // local path, so local files mirror the remote layout.
        String localPath = path.replace(flipbookUrl.replace("files/",""), localBasePath);
        if (!isInsideLocalFilesDirectory(localPath)) {
            Log.e(TAG, "Download path is outside the local files directory: " + path);
            return;
        }
        DownloadItem item = new DownloadItem(localPath,path);
        //check to see if we already have this file
        if (new File(item.localPath).exists()){
            shouldDownload = false;
        }

        if (shouldDownload){
            // Outside live view, every item goes to the normal queue and notify is never set,
            // whatever the arguments ask.
            if (bookInfo.isLiveView()) {
                if (notify){
                    item.setNeedsNotify(pageIndex);
                }
                if (priority) {
                    priorityDownloads.add(item);
                } else

                {
                    downloadItems.add(item);
                }

            } else {
                downloadItems.add(item);
            }
        } else {
            filesDownloaded++;
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. The
     * separator is appended so that a base of "L/dir" does not match "L/dir2/x". An IOException
     * counts as outside.
     */
    private boolean isInsideLocalFilesDirectory(String localPath) {
        try {
            String base = new File(bookInfo.getLocalFilesDirectory()).getCanonicalPath();
            String target = new File(localPath).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Synchronous download on the calling thread. A file that already exists is never replaced.
     * Each exception removes the file begun by the attempt and retries by recursion until five
     * attempts have been counted on the item.
     */
    private void downloadFile(DownloadItem item) {
        int count;
        item.attempts++;
        //check to see if we have this item when 'downloading'
        File localFile = new File(item.localPath);
        if (localFile.exists()){
            return;
        }

        // Only logs; video files are downloaded the same way as every other file.
        if (item.remotePath.contains("mp4")) {
            Log.e(TAG,"video");
        }

        // A null stream comes from a non-HTTP URL, an error status or an IOException. Nothing is
        // thrown in those cases, so nothing is written and there is no retry.
        InputStream is = getInputStreamFromUrlSynchronous(item.remotePath);
        try {
            if (is != null) {
                File path = new File(item.localPath);
                // The parent folder is everything before the last separator.
                String folder = item.localPath.substring(0, item.localPath.lastIndexOf(File.separator));
                File folderPath = new File(folder);

                boolean success = true;
                if (!folderPath.exists()) {
                    success = folderPath.mkdirs();
                }
                if (success) {
                    if (!path.exists()) {
                        success = path.createNewFile();
                    }
                } else {
                    Log.e(TAG,"Failed to create folder");
                }

                if (success) {
                    OutputStream output = new FileOutputStream(path);
                    byte[] data = new byte[1024];
                    while (((count = is.read(data)) != -1)) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    is.close();

                    // Interactive-item JSON under pages/interactive/ triggers a page load with no
                    // callback; any other file is reported as a downloaded page.
                    if (item.notify){
                        if (item.remotePath.contains("pages/interactive/")) {
                            bookInfo.getPage(item.pageIndex).loadInteractiveItemsWithCallBack(null, bookInfo);
                        } else {
                            bookInfo.pageWasDownloaded(item.pageIndex);
                        }
                    }
                } else {
                    Log.e(TAG,"Failed to save file");
                }
            }
        } catch (Exception e){
            // The partly written file is deleted first, because a leftover file would make the
            // retry return early at the existence check.
            new File(item.localPath).delete();
            if (item.attempts<5) {
                downloadFile(item);
            }

        } finally {
            // Disconnects the shared connection field, which holds the most recent connection
            // opened by getInputStreamFromUrlSynchronous.
            if (this.connection != null)
                this.connection.disconnect();
        }
    }

    /**
     * Uses FlipbookUtils for http and https URIs and opens any other URI as a local file. The
     * parser is namespace-aware, and the method returns null if the factory, the file or setInput
     * fails.
     */
    protected XmlPullParser getUriXmlPullParser(String uri) {
        XmlPullParser parser;
        InputStream inputSteam = null;
        boolean ok = true;

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            parser = pullParserFactory.newPullParser();
        } catch (XmlPullParserException e) {
            ok = false;
            parser = null;

        }

        if (uri.contains("http://") || uri.contains("https://")) {
            inputSteam = FlipbookUtils.getInputStreamForParser(uri);

        } else {
            try {
                File sourceFile = new File(uri);
                inputSteam = new FileInputStream(sourceFile);

            } catch (Exception e) {
                ok = false;
            }
        }

        if (ok){
            try {
                parser.setInput(inputSteam, null);
            } catch (XmlPullParserException e) {
                ok = false;
                e.printStackTrace();
            }
        }

        if (!ok) return null;
        return parser;
    }

    /**
     * Reads the whole stream as UTF-8. Lines are joined without newlines, which keeps valid JSON
     * intact, since a raw newline can only be whitespace between tokens. A missing file or
     * unparsable text gives null.
     */
    @Nullable
    protected JSONObject getUriJsonObject(String uri) {
        JSONObject jsonObject = null;
        InputStream inputSteam = null;
        boolean ok = true;

        if (uri.contains("http://") || uri.contains("https://")) {
            inputSteam = FlipbookUtils.getInputStreamForParser(uri);
        } else {
            try {
            File sourceFile = new File(uri);
            inputSteam = new FileInputStream(sourceFile);
            } catch (Exception e) {
                ok = false;
                e.printStackTrace();
            }
        }

        if (inputSteam != null){
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(inputSteam, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while((line = br.readLine()) != null)
                {
                    sb.append(line);
                }
                jsonObject = new JSONObject(sb.toString());

            } catch (Exception e) {
                jsonObject = null;
                e.printStackTrace();
            }
        }

        if (!ok) return null;
        return jsonObject;
    }

    /**
     * Follows at most two redirects by hand. HttpURLConnection already follows same-protocol
     * redirects itself, so this loop mostly sees cross-protocol ones such as http to https. Status
     * codes 200 to 399 return the stream, so if a third redirect comes back, the 3xx response body
     * is returned. A non-HTTP URL gives null.
     */
    private InputStream getInputStreamFromUrlSynchronous(String url) {

        if (url.contains("http://") || url.contains("https://")) {
            InputStream is = null;
            URL u;
            try {
                int responseCode;
                boolean redirect;
                int redirectsFollowed = 0;
                do {
                    redirect = false;
                    u = new URL(url);
                    // A static setting, so it applies to every HttpURLConnection in the process,
                    // not just this one.
                    HttpURLConnection.setFollowRedirects(true);
                    connection = (HttpURLConnection) u.openConnection();
                    responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER || responseCode == 307){
                        redirect = true;
                        url = connection.getHeaderField("Location");
                        redirectsFollowed++;
                    }

                } while (redirect && redirectsFollowed < 2);
                if (responseCode > 199 && responseCode < 400) {
                    is = connection.getInputStream();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return is;
        }
        return null;
    }

    /**
     * A pair of local and remote paths. attempts counts downloadFile calls, and pageIndex only has
     * meaning when notify is true.
     */
    private class DownloadItem {
        public String localPath;
        public String remotePath;
        public boolean notify;
        public int pageIndex;
        public int attempts = 0;

        public DownloadItem(String localPath, String url) {
            this.localPath = localPath;
            this.remotePath = url;
            this.notify = false;
        }

        public void setNeedsNotify(int pageIndex) {
            this.pageIndex = pageIndex;
            this.notify = true;
        }
    }
}

/*
 * Holds one flipbook page: its local and remote image paths, its original size, optional
 * tiled-image (GSIV) settings, and its interactive items. Items arrive through the add/put
 * methods, which skip "dow" and "cart" types and stamp the page number on each item. Registered
 * PageObserver objects are told about changes on the main looper. Loading runs as an AsyncTask on
 * a thread pool shared by all pages, picking an InteractiveItemLoader by book version. A weak
 * reference to the current task blocks a second load while one is pending.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItemLoader;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItemLoaderV100;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItemLoaderV91;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class for a single page.
 * Also handles the details related to a loading interactive items for the page
 */
public class Page {

    public static final String TAG = "PAGE";

    /**
     * Size of the fixed thread pool that every page's interactive-item loads share.
     */
    private static final int DEFAULT_THREAD_POOL_SIZE = 4;

    /**
     * Static and created on the first load, so every page queues its loads on the same four
     * threads.
     */
    private static ExecutorService executorService;
    private static Handler threadHandler;

    public int pageNumber;
    ArrayList<InteractiveItem> interactiveItems;
    private ArrayList<PageObserver> pageObservers = new ArrayList<>();
    private String smallImagePath, thumbImagePath, largeImagePath;
    private String remoteSmallImagePath, remoteThumbImagePath, remoteLargeImagePath;
    private int orgPageWidth;
    private int orgPageHeight;

    //GSIV specific paramaters:
    public Integer tileWidth, baseColumns, baseRows, baseWidth, layers;
    public String remoteTileDir, localFilesDir;
    public float columnScale;
    public JSONArray layerDescription;
    public boolean gsivEnabled = false;
    private Boolean dynamicInteractiveItems;
    public String remoteFilesDir;
    private int bookinfoVersion;

    /**
     * Weak, so a finished task can be garbage collected; once it is, get() returns null and a new
     * load is allowed.
     */
    WeakReference<InterativeItemTask> task;

    /**
     * Builds all image paths from the page number and the book version. Local paths add "files/"
     * under localFilesDir. Example: page 7, version 95 uses "pages/large/7.jpg" for small; version
     * 92 uses "pages/tablet/7.jpg"; version 100 uses "pages/mobile/7.jpg" for both small and
     * thumb.
     */
    public Page(int pageNumber, String remoteFilesDir, String localFilesDir, int orgPageWidth, int orgPageHeight, int bookinfoVersion) {
        this.bookinfoVersion = bookinfoVersion;
        this.pageNumber = pageNumber;
        this.dynamicInteractiveItems = false;
        this.remoteLargeImagePath = remoteFilesDir+ "pages/large/"+pageNumber+".jpg";
        this.largeImagePath = localFilesDir+"files/pages/large/"+pageNumber+".jpg";

        // Below 100, version 93 and later reuse the large image as the small one, and the thumb
        // comes from "smartphone".
        if(bookinfoVersion < 100) {
            if (bookinfoVersion >= 93) {
                this.remoteSmallImagePath = remoteFilesDir + "pages/large/" + pageNumber + ".jpg";
                this.smallImagePath = localFilesDir + "files/pages/large/" + pageNumber + ".jpg";
            } else {
                this.remoteSmallImagePath = remoteFilesDir+ "pages/tablet/"+pageNumber+".jpg";
                this.smallImagePath = localFilesDir+"files/pages/tablet/"+pageNumber+".jpg";
            }

            this.remoteThumbImagePath = remoteFilesDir+ "pages/smartphone/"+pageNumber+".jpg";
            this.thumbImagePath = localFilesDir+"files/pages/smartphone/"+pageNumber+".jpg";
        }else{
            //Thumb and small images are the same from version 100 on
            this.remoteSmallImagePath = remoteFilesDir+ "pages/mobile/"+pageNumber+".jpg";
            this.smallImagePath = localFilesDir+"files/pages/mobile/"+pageNumber+".jpg";

            this.remoteThumbImagePath = remoteFilesDir+ "pages/mobile/"+pageNumber+".jpg";
            this.thumbImagePath = localFilesDir+"files/pages/mobile/"+pageNumber+".jpg";
        }
        this.interactiveItems = new ArrayList<>();
        this.orgPageWidth = orgPageWidth;
        this.orgPageHeight = orgPageHeight;
    }

    public int getBookInfoVersion() {
        return bookinfoVersion;
    }

    /**
     * Whether interactive items are loaded from page specific files
     * @return true if page specific interactive item files are used
     */
    public Boolean usesDynamicInteractiveItems() {
        return dynamicInteractiveItems;
    }

    /**
     * Turns on tiled rendering and derives the base grid from the first entry of layerDescription.
     * That entry holds "rows" and "columns" as strings, which are parsed to integers.
     */
    public void configureGSIV(String remoteTileDir, JSONArray layerDescription, float columnScale, Integer layers, int baseWidth, int tileWidth, String localFilesDir) {
        this.gsivEnabled = true;
        this.tileWidth = tileWidth;
        this.remoteTileDir = remoteTileDir;
        this.layerDescription = layerDescription;
        this.columnScale = columnScale;
        this.layers = layers;
        this.baseWidth = baseWidth;
        this.localFilesDir = localFilesDir;
        try {
            JSONObject baseLayer = layerDescription.getJSONObject(0);
            this.baseRows = Integer.parseInt(baseLayer.getString("rows"));
            this.baseColumns = Integer.parseInt(baseLayer.getString("columns"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check existance of interactive items
     * @return True if interactive items exist
     */
    public boolean interativeItemsReady() {
        // True only when at least one item is present; an empty list counts as not ready.
        return interactiveItems != null && interactiveItems.size() > 0;
    }

    /**
     * Get original width of the page
     * @return The original width of the page
     */
    public int getOrgPageWidth() {
        return orgPageWidth;
    }

    /**
     * Get the original height of the page
     * @return The original height of the page
     */
    public int getOrgPageHeight() {
        return orgPageHeight;
    }

    /**
     * Get a local or remote print file uri for the current page
     * @return Uri of the large image
     */
    public String getPrintFileUri() {
        // Prefers the downloaded large image as a file: URI and falls back to the remote url when
        // the file is absent.
        File bigImage = new File(this.largeImagePath);
        if (bigImage.exists()) {
            return bigImage.toURI().toString();
        }
        return this.remoteLargeImagePath;
    }

    public void setDynamicInteractiveItems(Boolean usesDynamicInteractiveItems, String remoteFilesDir, String localFilesDir) {
        this.dynamicInteractiveItems = usesDynamicInteractiveItems;
        this.remoteFilesDir = remoteFilesDir;
        this.localFilesDir = localFilesDir;
    }

    public void addInteractiveItem(final InteractiveItem item) {
        // Type match ignores case; items of type "dow" or "cart" never enter the list and trigger
        // no notification.
        if (!item.type.equalsIgnoreCase("dow") && !item.type.equalsIgnoreCase("cart")) {
            item.setPageNo(pageNumber);
            interactiveItems.add(item);
            if(threadHandler == null || !threadHandler.getLooper().getThread().isAlive()){
                threadHandler = new Handler(Looper.getMainLooper());
            }
            // Observers are notified on the main looper, one posted message per added item, after
            // the item is already in the list.
            Handler mainHandler= new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyItemsChanged(item);
                }
            });
        }
    }

    /**
     * Same filtering and page stamping as addInteractiveItem, but no observer is notified.
     */
    public void putInteractiveItem(InteractiveItem item) {
        if (!item.type.equalsIgnoreCase("dow") && !item.type.equalsIgnoreCase("cart")) {
            item.setPageNo(pageNumber);
            interactiveItems.add(item);
        }
    }

    /**
     * Takes any item type, with no filter and no notification.
     */
    public void addAudioBookItem(InteractiveItem item) {
        item.setPageNo(pageNumber);
        interactiveItems.add(item);
    }

    /**
     * Posts the observer loop to the main looper, so observers run there even when this is called
     * from a background thread.
     */
    public void notifyItemsChanged() {
        Handler mainHandler= new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

            for (final PageObserver observer : pageObservers) {
                observer.interactiveItemsChanged();
            }
            }
        });
    }

    /**
     * Runs on the calling thread; addInteractiveItem only calls it from a message posted to the
     * main looper.
     */
    private void notifyItemsChanged(InteractiveItem item) {
        for (final PageObserver observer : pageObservers) {
            observer.interactiveItemsChanged(item);
        }
    }

    public void setPageObserver(PageObserver pageObserver) {
        if(pageObserver != null){
            pageObservers.add(pageObserver);
        }
    }

    public void removePageObservers() {
        // Empties the observer list.
        pageObservers.removeAll(pageObservers);
    }

    public ArrayList<InteractiveItem> getInteractiveItems() {
        return interactiveItems;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getLargeImagePath() {
        return largeImagePath;
    }

    public String getSmallImagePath() {
        return smallImagePath;
    }

    public String getThumbImagePath() {
        return thumbImagePath;
    }

    public String getRemoteLargeImagePath() {
        return remoteLargeImagePath;
    }

    public String getRemoteSmallImagePath() {
        return remoteSmallImagePath;
    }

    public String getRemoteThumbImagePath() {
        return remoteThumbImagePath;
    }

    /**
     * Opens an http(s) name through FlipbookUtils and any other name as a local file, then reads
     * all lines joined without separators and parses them as one JSON object. Returns null when
     * the file cannot be opened or the text is not valid JSON.
     */
    private JSONObject getUriJsonObject(String filename) {

        InputStream inputStream = null;
        JSONObject jsonObject = null;
        boolean isSuccess = true;

        if (filename.contains("http://") || filename.contains("https://")) {
            inputStream = FlipbookUtils.getInputStreamForParser(filename);
        } else {
            try {
                File jsonFile = new File(filename);
                inputStream = new FileInputStream(jsonFile);
            } catch (Exception ex) {
                isSuccess = false;
                ex.printStackTrace();
            }
        }

        if (inputStream != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                jsonObject = new JSONObject(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!isSuccess) {
            jsonObject = null;
        }

        return jsonObject;
    }

    public interface InterativeItemsCallback {
        void success(ArrayList<InteractiveItem> interactiveItems, Page forPage);
        void failed(Page forPage);
    }
    /**
     * Only one load runs per page. A second request while one is queued or running gets failed()
     * right away.
     * The callback may be null.
     */
    public void loadInteractiveItemsWithCallBack(final InterativeItemsCallback callback, final BookInfo bookInfo) {

        // The task counts as running from construction until onPostExecute, so a call made while
        // it is queued also fails at once.
        if(task != null && task.get() != null && task.get().running) {
            if(callback != null) {
                callback.failed(this);
            }
            return;
        }

        // The new task replaces the reference before it starts, so any later call sees this one.
        InterativeItemTask newTask = new InterativeItemTask(callback, bookInfo);
        task = new WeakReference<>(newTask);

        if(executorService == null){
            executorService = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
        }

        newTask.executeOnExecutor(executorService);

    }

    /**
     * Only acts for pages that use page-specific item files. A missing "pages/interactive/N.json"
     * under localFilesDir is queued for download; a present one is loaded with no callback.
     */
    public void preloadInteractiveItemsJson(BookInfo bookInfo) {

        if(dynamicInteractiveItems) {
            String fileName = localFilesDir + "pages/interactive/" + pageNumber + ".json";
            File interactiveItemsFile = new File(fileName);
            if(!interactiveItemsFile.exists()) {
                bookInfo.addItemToDownloadQueue("pages/interactive/" + pageNumber + ".json", false, true, pageNumber);
            }else {
                loadInteractiveItemsWithCallBack(null, bookInfo);
            }
        }
    }

    private class InterativeItemTask extends AsyncTask<Void, Void, Boolean> {

        private InterativeItemsCallback callback;
        private BookInfo bookInfo;
        private boolean running;

        InterativeItemTask(InterativeItemsCallback callback, BookInfo bookInfo){
            this.callback = callback;
            this.bookInfo = bookInfo;
            // Counts as running from the moment it is made, also while it waits in the queue.
            this.running = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Version 100 and later uses InteractiveItemLoaderV100; every earlier version uses
            // InteractiveItemLoaderV91.
            InteractiveItemLoader loader = (bookInfo.getVersion() >= 100) ? new InteractiveItemLoaderV100() : new InteractiveItemLoaderV91();

            boolean success = false;

            // Any exception from the loader is logged, and the finally block returns false in that
            // case.
            try{
                success = loader.loadInteractiveItemsWithCallBack(bookInfo, Page.this);
            }catch (Exception e){
                Log.e(TAG, "failed to load interactive items", e);
            }finally {
                return success;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            running = false;
            if(result) {
                if(callback != null) {
                    // The success callback is posted, so it runs in a later main-looper message;
                    // failed() is called directly.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            callback.success(interactiveItems, Page.this);
                        }
                    };

                    mainHandler.post(myRunnable);
                }
            }else{
                if(callback != null){
                    callback.failed(Page.this);
                }
            }
        }
    }
}

package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A task that reads a bookinfo into its BookInfo and downloads the book's files.
 */
public interface BookInfoDownloadTask {
    /**
     * Starts the task; it may be called from any thread.
     */
    void run();

    void cancel();

    void addItemToDownloadQueue(Uri url, File copyToFile, boolean isUrgent, boolean needsNotification, int pageIndex);

    /**
     * @param path       URL, or a path relative to the book's files URL
     * @param pageIndex  0-based page told when the file arrives, if needsNotification
     */
    void addItemToDownloadQueue(String path, boolean isUrgent, boolean needsNotification, int pageIndex);

    /**
     * @return items still waiting in the normal queue
     */
    int getRemainingItems();

    /**
     * Turns a bookinfo's tiler data into the tile layers of the book. Layer z is z + 1 times the
     * base size, cut into square tiles, so TDIGSIVImage shows it at about that zoom; the book
     * zooms up to its number of layers.
     */
    class TilerLayerCalculator {

        /**
         * @param tiler "tilewidth", "basewidth", "baseheight" (pixels) and "zoomlevels"
         * @return whether tile layers were set on the book; false when the tiler has no zoom level
         */
        public static boolean calculateLayerSizes(JSONObject tiler, BookInfo bookInfo) throws JSONException {
            int tileWidth = tiler.getInt("tilewidth");
            int baseWidth = tiler.getInt("basewidth");
            JSONArray layers = new JSONArray();
            for (int zoom = 0; zoom < tiler.getInt("zoomlevels"); zoom++) {
                int width = baseWidth * (zoom + 1);
                int height = tiler.getInt("baseheight") * (zoom + 1);
                layers.put(new JSONObject().put("zoom", zoom).put("layerwidth", width)
                        .put("columns", (width + tileWidth - 1) / tileWidth).put("rows", (height + tileWidth - 1) / tileWidth));
            }
            if (layers.length() == 0) {
                return false;
            }
            bookInfo.setLayers(layers, baseWidth, tileWidth);
            return true;
        }
    }
}

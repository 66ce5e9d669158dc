/*
 * Reads one page's item file and turns each entry into an InteractiveItem on that page. Along the
 * way it queues the item's book files for download through the BookInfo, and the first hub item
 * may load the hub's sections. Items come from the remote URL with a local copy in the book's
 * folder, outside "files/". Item file names become absolute URLs under the files URL and local
 * paths under "files/". The page's observers are told once the loop ends or fails.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive;

import android.net.Uri;
import android.util.Log;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoConstants;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteController;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a template 100 page's items: an array at pages/interactive/N.json under the book's files
 * URL, kept at the same path in the book's folder. Each item has "type" ("hotspotType" for "hot"),
 * "x", "y", "width", "height", "analyticsLabel" and, as its type needs, "rotation", "target",
 * "title", "text", "videoType", "poster", "padding", "hidesAudioControls", "link" (advert),
 * "normalColour"/"normalOpacity", "selectedColour"/"selectedOpacity", and for galleries
 * "slideshow", "duration" and "images" ({"image", "thumbnail", "link", "title", "description"}).
 * Book files are named relative to the files URL, as in template 91, and queued for download.
 */
public class InteractiveItemLoaderV100 implements InteractiveItemLoader {

    private static final String TAG = "IntItemLoaderV100";

    /**
     * @return false if the file could not be read as items; a missing file gives a page without
     * items
     */
    @Override
    public Boolean loadInteractiveItemsWithCallBack(BookInfo bookInfo, Page page) {
        String filesUrl = bookInfo.getFlipbookFilesUrl();
        String localFiles = bookInfo.getLocalFilesDirectory() + "files/";
        String itemsPath = "pages/interactive/" + page.pageNumber + ".json";
        JSONArray items = FlipbookUtils.getUriJsonArray(filesUrl + itemsPath, bookInfo.getLocalFilesDirectory() + itemsPath);
        // No file, or nothing readable as an array, counts as a page without items. This return
        // comes before the try, so observers are not notified.
        if (items == null) {
            return true;
        }
        // A JSONException in any item ends the whole load, but items already put on the page stay
        // there.
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                InteractiveItem item = new InteractiveItem();
                String type = json.getString("type");
                item.setType(type);
                // The item keeps "hot" as its type, while the hotspot type decides everything that
                // follows.
                if (type.equalsIgnoreCase("hot")) {
                    type = json.getString("hotspotType");
                    item.setHotspotType(type);
                }
                // Unrecognised types are skipped and never reach the page.
                if (!BookInfoConstants.isTypeRecognised(type)) {
                    Log.w(TAG, "\"" + type + "\" item is not supported by Apps");
                    continue;
                }
                String target = json.optString("target", null);
                item.setTarget(target);
                item.setTitle(json.optString("title", null));
                item.setTextContent(json.optString("text", null));
                item.setVideoType(json.optString("videoType", null));
                item.setPadding(json.optInt("padding"));
                item.hidesAudioControls = json.optBoolean("hidesAudioControls");
                // "analyticsLabel" is required, so an item without it fails the page.
                item.setAnalyticsLabel(json.getString("analyticsLabel"));

                // Which targets are book files follows the template 91 loader.
                boolean bookFile = type.matches("(?i)pal|aos|adv") || "relative".equals(item.videoType)
                        || (type.matches("ani|aem") && target != null && !target.contains("://"));
                // For example, target "media/a.mp3" becomes the files URL plus "media/a.mp3", with
                // a local copy at the book's folder plus "files/media/a.mp3". It is queued for the
                // 0-based page.
                if (target != null && bookFile) {
                    item.setTarget(filesUrl + target);
                    item.setLocalTarget(localFiles + target);
                    bookInfo.addItemToDownloadQueue(filesUrl + target, false, false, page.pageNumber - 1);
                }
                if (type.equalsIgnoreCase("adv")) {
                    item.setAdLink(json.optString("link", null));
                }
                // A poster is always taken as a path relative to the files URL.
                if (json.has("poster")) {
                    String poster = json.getString("poster");
                    item.setPoster(filesUrl + poster);
                    item.setLocalPoster(localFiles + poster);
                    bookInfo.addItemToDownloadQueue(filesUrl + poster, false, false, page.pageNumber - 1);
                }
                if (type.matches("(?i)img|iem")) {
                    item.initGallery();
                    item.galleryIsSlidshow = json.optBoolean("slideshow");
                    item.galleryDuration = json.optInt("duration");
                    JSONArray images = json.optJSONArray("images");
                    for (int j = 0; images != null && j < images.length(); j++) {
                        JSONObject image = images.getJSONObject(j);
                        String imageName = image.getString("image");
                        String thumbnail = image.optString("thumbnail", imageName);
                        // Gallery files are queued by the name as given, with page index 0.
                        bookInfo.addItemToDownloadQueue(imageName, false, false, 0);
                        bookInfo.addItemToDownloadQueue(thumbnail, false, false, 0);
                        item.addGalleryItem(localFiles + imageName, imageName, thumbnail, localFiles + thumbnail,
                                image.optString("title", ""), image.optString("description", null), image.optString("link", null));
                    }
                }
                // For a target whose path segments end in "abc", "section", "7", the section id is
                // "7" and the hub id is "abc". The hub's API base is the target text before "abc"
                // plus "api/".
                if (BookInfo.isHubType(type)) {
                    List<String> segments = Uri.parse(target).getPathSegments();
                    int sectionPos = segments.indexOf("section");
                    item.setHubSectionId(segments.get(sectionPos + 1));
                    if (!bookInfo.isHubLoaded()) {
                        String hubId = segments.get(sectionPos - 1);
                        HubsLiteController hubsLiteController = new HubsLiteController();
                        // Only a return of 0 marks the hub as loaded, so a later hub item retries
                        // after any other result.
                        if (hubsLiteController.loadCategoriesForPublication(hubId, target.substring(0, target.indexOf(hubId)) + "api/") == 0) {
                            bookInfo.setHubController(hubsLiteController);
                            bookInfo.setHubLoaded(true);
                        }
                    }
                }

                item.setAutoStart(BookInfoConstants.isAutoStartType(type));
                // Position and size are required and fail the page when missing. Rotation defaults
                // to 0, and the colour opacities to 1.
                item.setPosX(json.getInt("x"));
                item.setPosY(json.getInt("y"));
                item.setWidthItem(json.getInt("width"));
                item.setHeightItem(json.getInt("height"));
                item.setRotation((float) json.optDouble("rotation", 0));
                if (json.has("normalColour")) {
                    item.setNormalColor(json.getString("normalColour"), (float) json.optDouble("normalOpacity", 1));
                }
                if (json.has("selectedColour")) {
                    item.setSelectedColor(json.getString("selectedColour"), (float) json.optDouble("selectedOpacity", 1));
                }
                page.putInteractiveItem(item);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Interactive items could not be read for page " + page.pageNumber, e);
            return false;
        } finally {
            // This runs after success and after a JSONException alike, so views refresh even when
            // only some items were added.
            page.notifyItemsChanged();
        }
        return true;
    }
}

/*
 * Reads the interactive-item JSON for one flipbook page, turns each entry into an InteractiveItem
 * placed on that Page, and queues on the BookInfo the media, poster and gallery files those items
 * reference. loadInteractiveItemsWithCallBack fetches the page's JSON by remote URL and local
 * path, then branches on each entry's type code (for hotspots, on the hotspot type) to fill
 * type-specific fields before the shared geometry, colour and analytics fields. Local file paths
 * go through localPath, which rejects names that resolve outside the target directory. Hub items
 * also load the book's hub categories, storing the controller on the BookInfo once a load returns
 * 0.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive;

import android.net.Uri;
import android.util.Log;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BookInfoConstants;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteController;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader for the page JSON format with short-code keys (v12 item list, v13 type, v14 page number,
 * v16 to v19 box); each call works on one page and keeps no state between calls.
 */
public class InteractiveItemLoaderV91 implements InteractiveItemLoader {

    private static final String TAG = "IntItemLoaderV91";

    /**
     * Joins a file name onto a local directory and makes sure the result stays inside that directory
     */
    private static String localPath(String baseDir, String name) {
        // Null names skip the containment check below, and the plain concatenation is returned.
        String path = baseDir + name;
        if (name != null) {
            try {
                // Both sides are canonicalised so that ".." segments and symbolic links are
                // resolved before comparing.
                String base = new File(baseDir).getCanonicalPath();
                String resolved = new File(path).getCanonicalPath();
                // Appending the separator to the base keeps a sibling such as /data/book/files2
                // from passing as a child of /data/book/files; e.g. base /data/book/files with
                // name ../x.mp4 resolves to /data/book/x.mp4 and is rejected.
                if (!resolved.equals(base) && !resolved.startsWith(base + File.separator)) {
                    // Both failures are IllegalArgumentException, a RuntimeException, so in the
                    // loader they skip only the current item rather than the page.
                    throw new IllegalArgumentException("File name points outside of the book directory: " + name);
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("File name could not be resolved: " + name, e);
            }
        }
        return path;
    }

    /**
     * Loads the interactive items of the given page and queues the files they reference for download
     *
     * @return false if the items could not be read or an item had to be skipped
     */
    @Override
    public Boolean loadInteractiveItemsWithCallBack(BookInfo bookInfo, Page page) {
        JSONArray jArray;
        //Loading interactive items
        String remoteItemsUrl = bookInfo.getFlipbookFilesUrl() + "pages/interactive/" + (page.pageNumber) + ".json";
        String localItemsPath = bookInfo.getLocalFilesDirectory() + "pages/interactive/" +
                (page.pageNumber) + ".json";

        JSONObject intItemJObject = FlipbookUtils.getUriJsonObject(remoteItemsUrl, localItemsPath);

        // A null result leaves the page without items and still returns true.
        if (intItemJObject != null) {
            try {
                // getJSONArray throws JSONException when v12 is missing or not an array, which
                // ends the load with false.
                jArray = intItemJObject.getJSONArray("v12");

                if (jArray != null) {
                    int length = jArray.length();
                    for (int i = 0; i < length; i++) {
                        // Two catch levels: RuntimeExceptions from the type-specific block skip
                        // only this item, while checked JSONExceptions (e.g. a required key read
                        // with getString) and errors before that block reach the outer catch and
                        // stop the page with false; items already added stay on the page.
                        try {
                            JSONObject intItemJson = jArray.getJSONObject(i);

                            // v14 is one-based; e.g. "3" gives pageNo 2, the index passed with
                            // each download request. A non-numeric value fails here, outside the
                            // item-level catch, so it aborts the page.
                            int pageNo = (Integer.parseInt(intItemJson.getString("v14")) - 1);
                            InteractiveItem interactiveItem = new InteractiveItem();
                            String intItemType = intItemJson.getString("v13");
                            // The item keeps the original code (e.g. "hot") as its type, even
                            // though the branching below uses the hotspot type.
                            interactiveItem.setType(intItemType);

                            //Hotspots are handled further on by their hotspot type
                            if (intItemType.equalsIgnoreCase("hot")) {
                                // From here intItemType holds the hotspot type, so the branch
                                // choice, the auto-start flag and the info check all use v13a.
                                intItemType = intItemJson.getString("v13a");
                                interactiveItem.setHotspotType(intItemType);
                            }

                            // v21 seeds both text and target; later branches may overwrite the
                            // target, and the generic branch keeps it when v20 is absent.
                            if (intItemJson.has("v21")) {
                                interactiveItem.setTextContent(intItemJson.getString("v21"));
                                interactiveItem.setTarget(intItemJson.getString("v21"));
                            }

                            try {
                                if (intItemType.equalsIgnoreCase("wpg")) {
                                    interactiveItem.setTarget(intItemJson.getString("v20"));
                                    interactiveItem.setTitle(intItemJson.getString("v20a"));
                                    // Padding takes v29d when the R.bool.tablet resource is true
                                    // and v29e otherwise, and is set only when a context exists
                                    // and both values are present.
                                    if (bookInfo.getContext() != null && intItemJson.has("v29d") && intItemJson.has("v29e")) {
                                        interactiveItem.setPadding(
                                                bookInfo.getContext().getResources().getBoolean(R.bool.tablet) ? Integer.parseInt(intItemJson.getString("v29d")) : Integer.parseInt(intItemJson.getString("v29e")));
                                    }
                                } else if (intItemType.equalsIgnoreCase("fwp")) {
                                    interactiveItem.setTarget(intItemJson.getString("v20"));
                                    interactiveItem.setTitle(intItemJson.getString("v20a"));
                                    if (bookInfo.getContext() != null && intItemJson.has("v29d") && intItemJson.has("v29e")) {
                                        interactiveItem.setPadding(
                                                bookInfo.getContext().getResources().getBoolean(R.bool.tablet) ? Integer.parseInt(intItemJson.getString("v29d")) : Integer.parseInt(intItemJson.getString("v29e")));
                                    }
                                }
                                else if (intItemType.equalsIgnoreCase("pvl")
                                        || intItemType.equalsIgnoreCase("vema")
                                        || intItemType.equalsIgnoreCase("vemp")
                                        || intItemType.equalsIgnoreCase("aos")
                                        || intItemType.equalsIgnoreCase("adv")
                                        || intItemType.equalsIgnoreCase("pal")
                                        || intItemType.equalsIgnoreCase("vos")) {
                                    // v20d is optional here; only the value "relative" changes how
                                    // the target resolves.
                                    String videoType = null;
                                    if (intItemJson.has("v20d")) {
                                        videoType = intItemJson.getString("v20d");
                                    }
                                    interactiveItem.setVideoType(videoType);

                                    String target = intItemJson.getString("v20");
                                    // name keeps the raw v20 value because target may be prefixed
                                    // below.
                                    String name = target;
                                    if (videoType != null && videoType.contentEquals("relative")) {
                                        // Relative media get a local copy under the page's files/
                                        // directory and a target of remoteFilesDir + name; e.g.
                                        // name clip.mp4 becomes remoteFilesDir + "clip.mp4".
                                        interactiveItem.setLocalTarget(localPath(page.localFilesDir + "files/", target));
                                        target = page.remoteFilesDir + target;
                                        interactiveItem.setTarget(target);
                                    }

                                    interactiveItem.setTarget(target);
                                    // A target equal to the bare remoteFilesDir means an empty
                                    // relative name, so nothing is queued; absolute targets are
                                    // queued as given.
                                    if (!target.equalsIgnoreCase(page.remoteFilesDir)) {
                                        bookInfo.addItemToDownloadQueue(target, false, false, pageNo);
                                    }

                                    if (intItemType.equalsIgnoreCase("vema")
                                            || intItemType.equalsIgnoreCase("vemp")) {
                                        // Embedded video posters (v20a) resolve against the page's
                                        // remote files directory; the local poster is set only
                                        // when a download was queued for a non-empty name.
                                        String poster = intItemJson.getString("v20a");
                                        String posterRemoteUrl = page.remoteFilesDir + poster;
                                        String localPoster = localPath(page.localFilesDir + "files/", poster);
                                        interactiveItem.setPoster(posterRemoteUrl);
                                        if (!posterRemoteUrl.equalsIgnoreCase(page.remoteFilesDir)) {
                                            bookInfo.addItemToDownloadQueue(posterRemoteUrl, false, false, pageNo);
                                            interactiveItem.setLocalPoster(localPoster);
                                        }
                                    }

                                    if (intItemType.equalsIgnoreCase("adv")) {
                                        // Adverts resolve the "v20" name itself, also when a
                                        // relative type has prefixed the target already, against
                                        // the "files/" subdirectory the download saves to. The
                                        // prefixed URL only goes into the ad link; the item target
                                        // keeps the value set above.
                                        String localTarget = localPath(page.localFilesDir + "files/", name);
                                        target = page.remoteFilesDir + name;
                                        interactiveItem.setType("adv");
                                        interactiveItem.setLocalTarget(localTarget);
                                        interactiveItem.setAdLink(target);
                                    }

                                    if (intItemType.equalsIgnoreCase("pal") || intItemType.equalsIgnoreCase("aos")) {
                                        // Audio items resolve the current target against
                                        // remoteFilesDir and queue it as a download of its own,
                                        // with the local copy under the page's files/ directory.
                                        String localTarget = localPath(page.localFilesDir + "files/", target);
                                        target = page.remoteFilesDir + target;
                                        bookInfo.addItemToDownloadQueue(target, false, false, pageNo);
                                        interactiveItem.setLocalTarget(localTarget);
                                        interactiveItem.setTarget(target);

                                        // Here v20d is read as a boolean (org.json accepts
                                        // true/false or those strings) and inverted, so true means
                                        // the controls are shown.
                                        if(intItemJson.has("v20d"))
                                            interactiveItem.hidesAudioControls = !intItemJson.getBoolean("v20d");
                                    }

                                    // v22 is required; a missing key throws JSONException and ends
                                    // the page.
                                    interactiveItem.setAnalyticsLabel(intItemJson.getString("v22"));
                                } else if (intItemType.equalsIgnoreCase("img")
                                        || intItemType.equalsIgnoreCase("iem")) {
                                    interactiveItem.initGallery();

                                    if (intItemJson.has("v20")) {
                                        interactiveItem.setTitle(intItemJson.getString("v20"));
                                    }

                                    // Gallery entries are read only when both the slideshow flag
                                    // (v20a) and the duration (v20d) exist; otherwise the gallery
                                    // stays empty.
                                    if (intItemJson.has("v20a") && intItemJson.has("v20d")) {
                                        interactiveItem.galleryIsSlidshow = intItemJson.getBoolean("v20a");
                                        interactiveItem.galleryDuration = intItemJson.getInt("v20d");

                                        JSONArray galleryItems;
                                        try {
                                            galleryItems = intItemJson.getJSONArray("v10");
                                        } catch (JSONException e) {
                                            //Catch single entry galleries, where "v10" won't be a JSONArray but a JSONObject instead
                                            galleryItems = new JSONArray();
                                            galleryItems.put(intItemJson.getJSONObject("v10"));
                                        }

                                        for (int j = 0; j < galleryItems.length(); j++) {
                                            JSONObject galleryJsonObject = galleryItems.getJSONObject(j);

                                            String galleryItemURL = null;
                                            if (galleryJsonObject.has("v20")) {
                                                galleryItemURL = galleryJsonObject.getString("v20");
                                            }

                                            // Gallery files use the book-level files/ directory
                                            // rather than the page's, and are queued as given,
                                            // without a prefix, with page index 0 instead of
                                            // pageNo.
                                            String galleryItemLocation = localPath(bookInfo.getLocalFilesDirectory() + "files/", galleryItemURL);
                                            bookInfo.addItemToDownloadQueue(galleryItemURL, false, false, 0);

                                            String galleryItemPoster = null;
                                            if (galleryJsonObject.has("v20a")) {
                                                galleryItemPoster = galleryJsonObject.getString("v20a");
                                            }

                                            String galleryItemThumbnailURL = null;
                                            if (galleryJsonObject.has("v20c")) {
                                                galleryItemThumbnailURL = galleryJsonObject.getString("v20c");
                                            }

                                            // The thumbnail (v20c) follows the same rule; a
                                            // missing URL or thumbnail leaves that value null and
                                            // skips the path check.
                                            String galleryItemThumbnailLocation = localPath(bookInfo.getLocalFilesDirectory() + "files/", galleryItemThumbnailURL);
                                            bookInfo.addItemToDownloadQueue(galleryItemThumbnailURL, false, false, 0);
                                            String altText = galleryJsonObject.has("v20e") ? galleryJsonObject.getString("v20e") : null;
                                            // Alt text (v20e) and poster (v20a) may be null; the
                                            // label (v22) falls back to an empty string.
                                            interactiveItem.addGalleryItem(galleryItemLocation, galleryItemURL, galleryItemThumbnailURL, galleryItemThumbnailLocation,
                                                    galleryJsonObject.has("v22") ? galleryJsonObject.getString("v22") : "", altText, galleryItemPoster);
                                        }
                                    }
                                }
                                else if (BookInfo.isHubType(intItemType)) {
                                    String hubLink = intItemJson.getString("v20");
                                    interactiveItem.setTarget(hubLink);
                                    interactiveItem.setTitle(intItemJson.getString("v21"));

                                    // Hub links are expected to carry
                                    // .../<hubId>/section/<sectionId> in their path; e.g. segments
                                    // [hub, h1, section, s7] give section id s7 and hub id h1.
                                    List<String> urlPathSegments = Uri.parse(hubLink).getPathSegments();
                                    int sectionPos = urlPathSegments.indexOf("section");

                                    interactiveItem.setHubSectionId(urlPathSegments.get(sectionPos + 1));

                                    // Categories are loaded at most once per book: the flag and
                                    // controller are stored only when the load returns 0, so a
                                    // failed load is tried again by the next hub item.
                                    if(!bookInfo.isHubLoaded()) {
                                        //Hub categories have not been loaded yet, load them for this publication

                                        String hubId = urlPathSegments.get(sectionPos - 1);
                                        // The API base is the link up to the first occurrence of
                                        // the hub id plus "api/"; with the example above it ends
                                        // in .../hub/api/.
                                        String baseHubLinkUrl = hubLink.substring(0, hubLink.indexOf(hubId)) + "api/";
                                        HubsLiteController hubsLiteController = new HubsLiteController();

                                        int result = hubsLiteController.loadCategoriesForPublication(hubId, (baseHubLinkUrl));

                                        if (result == 0) {
                                            bookInfo.setHubController(hubsLiteController);
                                            bookInfo.setHubLoaded(true);
                                        }
                                    }

                                } else if (intItemType.contentEquals("ani")
                                        || intItemType.contentEquals("aem")) {
                                    // This branch catches every exception itself, so a missing v20
                                    // or v20a is only logged and the item is still placed.
                                    try {
                                        String target = intItemJson.getString("v20");

                                        if (intItemType.contentEquals("ani")
                                                || intItemType.contentEquals("aem")) {
                                            // Targets without an http or https scheme are taken as
                                            // relative to the book's flipbook files URL.
                                            if (!target.contains("https://") && !target.contains("http://")) {
                                                target = bookInfo.getFlipbookFilesUrl() + target;
                                            }
                                        }

                                        interactiveItem.setTarget(target);

                                        if (intItemType.contentEquals("aem")) {
                                            String aemPoster = intItemJson.getString("v20a");
                                            // Animation posters resolve against the book-level URL
                                            // and local files/ directory, unlike video posters,
                                            // which use the page's.
                                            String posterRemoteUrl = bookInfo.getFlipbookFilesUrl() + aemPoster;
                                            String localPoster = localPath(bookInfo.getLocalFilesDirectory() + "files/", aemPoster);

                                            interactiveItem.setPoster(posterRemoteUrl);
                                            if (!posterRemoteUrl.equalsIgnoreCase(bookInfo.getFlipbookFilesUrl())) {
                                                bookInfo.addItemToDownloadQueue(posterRemoteUrl, false, false, pageNo);
                                                interactiveItem.setLocalPoster(localPoster);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed to set target for interactive item: " + e.getMessage());
                                    }
                                } else {
                                    // Recognised types without a branch of their own take their
                                    // target from v20; if neither v21 nor v20 gave a target,
                                    // getString throws JSONException and the page stops with
                                    // false.
                                    if (BookInfoConstants.isTypeRecognised(intItemType)) {
                                        if(interactiveItem.getTarget() == null || intItemJson.has("v20")) { //Some recognised types don't have v20
                                            interactiveItem.setTarget(intItemJson.getString("v20"));
                                        }
                                        else {
                                            Log.w(TAG, intItemType + " Type recognised but it has no explicit configuration");
                                            Log.w(TAG, intItemJson.toString());
                                        }
                                    } else {
                                        // Unknown types throw a RuntimeException, caught below so
                                        // that only this item is skipped.
                                        throw new RuntimeException("\"" + intItemType + "\" item is not supported by Apps");
                                    }
                                }

                                // Auto-start follows the branching type, so for hotspots it
                                // depends on the hotspot type.
                                interactiveItem.setAutoStart(BookInfoConstants.isAutoStartType(intItemType));

                                // Position and size are stored as strings in v16 to v19; a
                                // non-numeric value throws NumberFormatException and skips the
                                // item, while a missing key throws JSONException and stops the
                                // page.
                                interactiveItem.setPosX(Integer.parseInt(intItemJson.getString("v16")));
                                interactiveItem.setPosY(Integer.parseInt(intItemJson.getString("v17")));
                                interactiveItem.setWidthItem(Integer.parseInt(intItemJson.getString("v18")));
                                interactiveItem.setHeightItem(Integer.parseInt(intItemJson.getString("v19")));

                                // Rotation comes from v19a as a float string, e.g. "90" or
                                // "-12.5".
                                String rotation = intItemJson.getString("v19a");
                                if (rotation != null) {
                                    interactiveItem.setRotation(Float.parseFloat(rotation));
                                }

                                // The normal colour v23b takes its opacity from v24b, defaulting
                                // to 1.0 when absent; the selected colour below pairs v23a with
                                // v24a the same way.
                                if (intItemJson.has("v23b")) {
                                    String v23b = intItemJson.getString("v23b");
                                    float v24b = 1.0F;
                                    if (intItemJson.has("v24b")) {
                                        String v24bValue = intItemJson.getString("v24b");

                                        if (v24bValue != null) {
                                            v24b = Float.parseFloat(v24bValue);
                                        }
                                    }
                                    interactiveItem.setNormalColor(v23b, v24b);
                                }

                                if (intItemJson.has("v23a")) {
                                    String v23a = intItemJson.getString("v23a");
                                    float v24a = 1.0F;
                                    if (intItemJson.has("v24a")) {
                                        String v24aValue = intItemJson.getString("v24a");
                                        if (v24aValue != null) {
                                            v24a = Float.parseFloat(v24aValue);
                                        }
                                    }
                                    interactiveItem.setSelectedColor(v23a, v24a);
                                }

                                interactiveItem.setAnalyticsLabel(intItemJson.getString("v22"));
                                // info items take text from v21 and title from v20 here, after all
                                // shared fields; both branches then add the item to the page.
                                if (intItemType.equalsIgnoreCase("info")) {
                                    if (intItemJson.has("v21")) {
                                        interactiveItem.setTextContent(intItemJson.getString("v21"));
                                    }
                                    if (intItemJson.has("v20")) {
                                        interactiveItem.setTitle(intItemJson.getString("v20"));
                                    }
                                    page.putInteractiveItem(interactiveItem);
                                } else {
                                    page.putInteractiveItem(interactiveItem);
                                }
                            } catch (RuntimeException ex) {
                                Log.w(TAG, "Unsupported item found", ex);
                            }

                            // The page is notified after each entry, including one skipped by a
                            // RuntimeException.
                            page.notifyItemsChanged();
                        } catch (Exception ex) {
                            Log.e(TAG, "Skipped interactive item due to exception: ", ex);
                            return false; //Skip the page...
                        }
                    }
                }
            } catch (JSONException e) {
                return false;
            } catch (NullPointerException e) {
                // A NullPointerException raised while reading is logged and also ends the load
                // with false.
                Log.e(TAG, "Interactive items could not be read for page. ", e);
                return false;
            }
        }
        // true is returned when the whole list was read, even if some entries were skipped as
        // unsupported, and when no JSON was available.
        return true;
    }
}

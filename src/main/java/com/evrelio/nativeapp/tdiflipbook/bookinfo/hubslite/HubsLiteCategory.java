/*
 * Holds one section of a hub: its metadata parsed from JSON plus a growing list of HubsLiteArticle
 * items. Items arrive either as JSON passed in by the caller or from the server in pages; each
 * page request uses the last held article's id as its cursor, and the response is appended to the
 * list. A separate display window starts unset and grows four items at a time, capped at the
 * downloaded count. The paging checks compare that window with the list size and with the server
 * total. The asynchronous load runs the page fetch on a worker thread and reports back on the main
 * thread.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hubs Category Class
 */
public class HubsLiteCategory implements HubsLiteCategoryInterface {

    private static final String TAG = "HubsLiteCategory";
    public String cat_id, type, colorString;
    private String pub_id;
    public String title;
    private final String hubId;
    private final String baseUrl;
    private ArrayList<HubsLiteArticle> articles;
    /**
     * Static, so it is shared by every category, and each constructor call sets it to 25. It sets
     * both the page size requested from the server and the block size returned by
     * getArticles(int).
     */
    private static int NUM_TO_LOAD = 30;
    public boolean running;
    private String capitalLetter;
    private int currentArticle;
    public int numArticles, color;
    /**
     * -1 means not yet initialised; numToLoad sets it lazily.
     */
    private long numArticlesToShow = -1; // updated the values as we show more articles
    private Boolean working = false;

    public enum IconShape {
        SQUARE, ROUNDED, CIRCLE;
    }

    /**
     * Throws JSONException when id, title, type, color or items_count is missing. An unparsable
     * color, or an empty title through substring(0, 1), also throws.
     */
    public HubsLiteCategory(JSONObject category, String hubId, String baseUrl) throws JSONException {

        cat_id = category.get("id").toString();
        title = category.get("title").toString();
        this.hubId = hubId;
        this.baseUrl = baseUrl;
        capitalLetter = title.substring(0, 1).toUpperCase();
        type = category.get("type").toString();
        colorString = category.get("color").toString();
        color = Color.parseColor(colorString);
        numArticles = category.getInt("items_count");
        NUM_TO_LOAD = 25;
        long startTimeMs = System.currentTimeMillis(); // get time in ms

        long endTimeMs = System.currentTimeMillis(); // get time in ms
        float seconds = (endTimeMs - startTimeMs) / 1000f;
        Log.d(TAG, "Hub loading phase 2 part 2 generate Icons:" + (seconds));

        try {
            category.getJSONObject("main_article");
        } catch (Exception e) {
            Log.w(TAG, "Error reading featured article");
        }

    }

    /**
     * Matches ids ignoring case, unlike the exact match addArticle uses for duplicates. Throws
     * NullPointerException if the list does not exist yet, or if an article checked before the
     * match has a null id.
     */
    public HubsLiteArticle getArticleWithId(String id) {
        for (HubsLiteArticle article : articles) {
            if (article.article_id.equalsIgnoreCase(id)) {
                return article;
            }
        }
        return null;
    }

    /**
     * Compares the display window, not the downloaded count, with items_count; for example, a
     * window of 4 against 30 items returns true.
     */
    public Boolean canLoadMore() {
        return numToLoad() < numArticles;
    }

    /**
     * Return the next Article that is available, or NULL if there is no next
     * article.
     */
    public HubsLiteArticle nextArticle(HubsLiteArticle article) {
        if (article != null && articles != null && articles.size() > 0) {

            // indexOf uses equals, which HubsLiteArticle does not override, so the same instance
            // must be passed. An article not in the list gives -1 and returns the first article.
            int index = articles.indexOf(article);

            if (articles.size() > index + 1) {
                return articles.get(index + 1);
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    public Boolean needsToDownloadMoreArticles() {
        // True once the window has caught up with the downloads, e.g. a window of 8 with 8
        // articles; the list must already exist.
        return numArticlesToShow >= articles.size();
    }

    public void incrementNumToShow() {
        // Example: with 10 articles and a window of 8, adding 4 gives 12, clamped to 10. Before
        // numToLoad has initialised the window, -1 plus 4 gives 3.
        numArticlesToShow += incrementNumber();
        // Make sure we can never get out of bounds.
        if (numArticlesToShow > articles.size()) {
            numArticlesToShow = articles.size();
        }
    }

    @Override
    public long numToLoad() {
        // The first call fixes the window at the smaller of 4 and the list size, e.g. 4 for 30
        // articles or 2 for 2. A null list returns 0 and leaves the window uninitialised.
        if (articles != null) {
            if (numArticlesToShow == -1) {
                numArticlesToShow = incrementNumber();
                numArticlesToShow = articles.size() <= numArticlesToShow ? articles.size() : numArticlesToShow;
            }
            return numArticlesToShow;
        } else {
            Log.d(TAG, "Articles is null, no articles to show");
            return 0L;
        }

    }

    @Override
    public String getTitle() {
        return (title == null ? "" : title);
    }

    public String getCapitalLetter() {
        return capitalLetter;
    }

    @Override
    public String getCategoryId() {
        return cat_id;
    }

    public String getPublicationId() {
        return pub_id;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void reset() {
        currentArticle = -1;
    }

    public int currentDownloadedArticles() {
        if (articles != null) {
            return articles.size();
        } else {
            return 0;
        }
    }

    public HubsLiteArticle[] getArticles() {
        try {
            // Copies in list order, so changing the array does not alter the category; with no
            // list yet, the exception is caught and null is returned.
            HubsLiteArticle articleArray[] = new HubsLiteArticle[articles.size()];
            for (int i = 0; i < articleArray.length; i++) {
                articleArray[i] = articles.get(i);
            }
            return articleArray;
        } catch (Exception e) {
            Log.e(TAG, "Problem loading articles for category: " + e);
            return null;
        }

    }

    public HubsLiteArticle[] getArticles(int loadStart) {
        currentArticle = loadStart;
        try {
            HubsLiteArticle articleArray[] = new HubsLiteArticle[NUM_TO_LOAD];
            // This condition reduces to loadStart > -1, so any non-negative start first fetches a
            // page synchronously on the calling thread.
            if ((currentArticle + NUM_TO_LOAD) > (NUM_TO_LOAD - 1)) {
                getMoreArticles();
            }

            for (int i = 0; i < articleArray.length; i++) {
                // Reads from index loadStart + 1 onward; e.g. loadStart -1 returns indices 0 to
                // 24. If fewer than NUM_TO_LOAD articles follow, the index error is caught and
                // null is returned.
                articleArray[i] = articles.get(currentArticle + 1);
                currentArticle++;
            }
            return articleArray;
        } catch (Exception e) {
            Log.e(TAG, "Sample Category. Problem loading articles for category: " + e);
            return null;
        }

    }

    /**
     * Returns 0 when no list exists yet, the same value as the first position, and -1 for an
     * article that is not held.
     */
    public int positionOfArticle(HubsLiteArticle article) {
        if (articles != null) {
            return articles.indexOf(article);
        } else {
            return 0;
        }
    }

    public HubsLiteArticle getArticle(int position) {
        if (position >= 0 && articles != null && position < articles.size()) {
            return articles.get(position);
        } else {
            return null;
        }

    }

    public void addArticle(JSONObject object) {
        if (articles == null) {
            articles = new ArrayList<HubsLiteArticle>();
        }
        HubsLiteArticle hubArticle = new HubsLiteArticle(object, colorString, false, type);
        boolean alreadyHasArticle = false;
        // An item whose article_id exactly matches one already held is skipped; items without an
        // id are always appended.
        if (hubArticle.article_id != null) {
            for (int articleIndex = 0; articleIndex < articles.size(); articleIndex++) {
                if (articles.get(articleIndex).article_id != null) {
                    if (articles.get(articleIndex).article_id.contentEquals(hubArticle.article_id)) {
                        Log.w(TAG, "No need to add, we already have article with id " + hubArticle.article_id);
                        alreadyHasArticle = true;
                        break;
                    }
                }
            }
        }

        if (!alreadyHasArticle) {
            articles.add(hubArticle);
        }
    }

    public void addArticlesWithRows(JSONArray rows) throws JSONException {

        // Items go into a temporary list first, so a JSONException partway through leaves the held
        // articles unchanged. No duplicate check is done here.
        List<HubsLiteArticle> tempArticles = new ArrayList<HubsLiteArticle>();
        for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++) {
            String row = rows.getString(rowIndex);
            JSONObject object = new JSONObject(row);
            JSONArray itemRows = object.getJSONArray("items");
            for (int index = 0; index < itemRows.length(); index++) {
                String item = itemRows.getString(index);
                JSONObject itemObject = new JSONObject(item);
                HubsLiteArticle hubArticle = new HubsLiteArticle(itemObject, colorString, false, type);
                hubArticle.categoryId = cat_id;
                tempArticles.add(hubArticle);
            }
        }
        if (articles == null) {
            articles = new ArrayList<HubsLiteArticle>();
        }
        articles.addAll(tempArticles);

    }

    private void addArticlesWithArray(JSONArray rows) throws JSONException {

        List<HubsLiteArticle> tempArticles = new ArrayList<HubsLiteArticle>();
        for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++) {
            String item = rows.getString(rowIndex);
            JSONObject itemObject = new JSONObject(item);
            HubsLiteArticle hubArticle = new HubsLiteArticle(itemObject, colorString, false, type);
            hubArticle.categoryId = cat_id;
            tempArticles.add(hubArticle);
        }
        // Needs a non-null list, which getMoreArticles guarantees because it calls this only after
        // finding a last article.
        articles.addAll(tempArticles);

    }

    public interface HubsCategoryCallBack {
        void success();

        void failure();

    }

    public void loadMoreArticlesAsync(final HubsCategoryCallBack callBack) {
        // Cleared only after the callback runs on the main thread, so it stays true for the whole
        // load.
        running = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = getMoreArticles();
                // Posting through the main looper runs success and failure on the UI thread,
                // whatever thread started the load.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        if (success) {
                            callBack.success();
                        } else {
                            callBack.failure();

                        }
                        running = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks the caller's thread until the response is read. Returns false without a request when
     * no article is held, because the last article's id is the paging cursor.
     */
    public boolean getMoreArticles() {
        HubsLiteArticle lastArticle;
        try {
            if (articles.size() > 0) {
                lastArticle = articles.get(articles.size() - 1);
            } else {
                lastArticle = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting last article: " + e);
            lastArticle = null;
        }

        if (lastArticle == null) {
            Log.d(TAG, "Cannot get last article, not loading");
            return false;
        }

        Log.d(TAG, "ADDING: last article: " + (lastArticle != null ? lastArticle.article_id : ""));
        final String url = this.baseUrl + this.hubId + "/sections/" + this.cat_id + "/items?last_id="
                + (lastArticle != null ? lastArticle.article_id : "00") + "&items_count="
                + NUM_TO_LOAD;
        try {
            URL loadURL = null;
            try {
                loadURL = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection urlConnection = null;
            try {
                if (loadURL != null) {
                    urlConnection = (HttpURLConnection) loadURL.openConnection();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A malformed URL or a failed openConnection leaves this null, and the method falls
            // through to return false.
            if (urlConnection != null) {
                urlConnection.setRequestProperty("User-Agent", "sample-apps-android");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Cache-Control", "no-cache");

                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.connect();

                int response = urlConnection.getResponseCode();

                // For error statuses not listed here, getInputStream throws, and the catch below
                // returns false.
                if (response == HttpURLConnection.HTTP_FORBIDDEN) {
                    return false;
                } else if (response == HttpURLConnection.HTTP_UNAVAILABLE) {
                    return false;
                } else if (response == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    return false;
                }

                StringBuilder sb = new StringBuilder();
                InputStream is = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String jsonString = sb.toString();
                reader.close();
                urlConnection.disconnect();
                // The body must be a top-level JSON array of item objects; anything else throws
                // and returns false.
                JSONArray jsonRoot = new JSONArray(jsonString);

                addArticlesWithArray(jsonRoot);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Problem. Json did not load: " + e);
            return false;
        }
        return false;

    }

    private void deQueue() {
        Log.d(TAG, "deQueued");

    }

    @Override
    public String getType() {
        return type;
    }

    private long incrementNumber() {
        // A fixed step of 4, used both for the first window size and for each increment.
        return 4L;
    }
}

/*
 * Loads a hub's categories and their articles over HTTP and keeps them in currentCategories.
 * loadCategoriesForPublication fetches the sections list, and parseCategoriesJson turns it into
 * HubsLiteCategory objects through addCategory. loadArticlesForCategories then starts one thread
 * per category, each fetching and parsing that category's items into it, and waits for all of them
 * before returning. getCategoryAtIndex tracks the selected category in currentCat and resets the
 * previously selected one when the selection moves. hubsUrl and hubId are stored by the load call
 * and reused for every later request, so that call must come first.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HubsLiteController {

    private static final String TAG = "HubsLiteController";
    /**
     * Base address that hubId is appended to directly, with no separator added, so it must end
     * with whatever separator the path needs.
     */
    private String hubsUrl;
    private String hubId;
    /**
     * Replaced by a new list on each parse, so a reference taken earlier from getCategories keeps
     * the old categories.
     */
    public ArrayList<HubsLiteCategory> currentCategories; // array of all categories
    /**
     * Index of the category last returned by getCategoryAtIndex; -1 until then.
     */
    private int currentCat;

    //Public methods
    public String getHubsUrl() { return hubsUrl; }
    public String getHubId() { return hubId; }

    //Class HubsLiteController
    public HubsLiteController() {
        currentCategories = new ArrayList<>();
        currentCat = -1;
    }

    /**
     * Returns 0 once categories are parsed and all article threads have finished. It returns -2
     * when the URL is malformed or an IOException happens before the body is fully read, and the
     * HTTP status when that status is outside 200–399 but the body could still be read. It blocks
     * on the network, so it must run off the Android main thread.
     */
    public int loadCategoriesForPublication(String hubId, String hubsUrl) {
        // Save the hub id and host url
        this.hubsUrl = hubsUrl;
        this.hubId = hubId;

        //Fetching categories in particular hub id i.e all categories in hub
        URL hubCategories = null;
        String hubsUrlWithId = this.hubsUrl + hubId + "/sections?";
        // Example: hubId "42" gives hubsUrl + "42/sections?t=" followed by the current seconds
        // since the epoch. The t value changes the URL every second, while the log line shows the
        // URL without it.
        String hubsUrlWithTime = hubsUrlWithId + "t=" + getTimeStamp();
        Log.i(TAG, "Loading hub at Url: " + hubsUrlWithId);
        // -2 unless the request completes and the data is read
        int result = -2;
        InputStream inputStream;
        String inputString = "";
        HttpURLConnection urlConnection;
        StringBuilder sb = new StringBuilder();
        BufferedReader streamReader;

        try {
            hubCategories = new URL(hubsUrlWithTime);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            if (hubCategories != null) {
                urlConnection = (HttpURLConnection) hubCategories.openConnection();
                urlConnection.setRequestProperty("User-Agent", "3dissue-apps-android");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                // -3 marks a failed connect and 0 a connect that went through, and a code outside
                // 200–399 replaces either; it only becomes the result after the body has been
                // read.
                int status = -3;
                try {
                    urlConnection.connect();
                    status = 0;
                } catch (ConnectException e) {
                    // status stays -3
                }
                int responseCode = urlConnection.getResponseCode();
                if (responseCode >= 200 && responseCode < 400){
                    Log.i(TAG, "HubController successfully received data from api with status code: "+ responseCode);
                } else {
                    urlConnection.disconnect();
                    Log.e(TAG, "HubController failed to retrieve data from api with status code: "+ responseCode);
                    status = responseCode;
                }
                //get JSON data
                inputStream = urlConnection.getInputStream();
                streamReader = new BufferedReader((new InputStreamReader(inputStream)));
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    sb.append(inputStr);
                }
                inputString = sb.toString();
                urlConnection.disconnect();
                // Reached only when reading finished without an exception, so any earlier
                // IOException keeps result at -2.
                result = status;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (result != 0) {
            return result;
        } else {
            parseCategoriesJson(inputString);
            // Article fetching runs even if parsing stopped early, over whatever categories were
            // added by then.
            loadArticlesForCategories(hubId);
            return 0;
        }
    }

    /**
     * Builds a fresh currentCategories from a JSON array of section objects, each needing an id.
     * Returns -1 when a category cannot be built and -2 on malformed JSON; categories added before
     * the failure stay in the list. Because the list is cleared first, a repeated id within the
     * same array only updates items_count through addCategory.
     */
    private int parseCategoriesJson(String categoryJson) {
        try {
            JSONArray categoryJsonResults = new JSONArray(categoryJson);
            currentCategories  = new ArrayList<>();
            for (int i = 0; i < categoryJsonResults.length(); i++) {
                // Each element is taken as text and parsed again into its own JSONObject.
                JSONObject cat = new JSONObject(categoryJsonResults.getString(i));
                String categoryId = cat.getString("id");
                if (!addCategory(cat, categoryId)) {
                    return -1;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -2;
        }
        return 0;
    }

    /**
     * Starts one thread per category and joins each in order, so the method returns only after
     * every fetch has ended or a wait was interrupted. Each category id is read before its thread
     * starts, so every thread gets its own id.
     */
    private void loadArticlesForCategories(String hubId) {
        int numCategories = currentCategories.size();
        if (numCategories > 0) {
            Thread[] threads = new Thread[numCategories];
            for (int i=0; i<numCategories; i++) {
                final String categoryId = currentCategories.get(i).getCategoryId();
                threads[i] = new Thread(new Runnable() {
                    public void run() {
                        fetchArticlesForCategory(hubId, categoryId);
                    }
                });
                threads[i].start();
            }
            for (int i=0; i<numCategories; i++) {
                if (threads[i] != null) {
                    try {
                        threads[i].join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Requests up to 150 items for one section and hands the body to parseArticlesJson. Every
     * exception is caught and only printed, so a failed category gets no new articles and does not
     * stop the other threads.
     */
    private void fetchArticlesForCategory(String hubId, String categoryId) {
        URL categoryArticles;
        // Example: category "7" and hubId "42" give hubsUrl +
        // "42/sections/7/items?items_count=150&t=" plus the seconds.
        String urlstring = "/sections/"+categoryId+"/items?items_count=150";
        String baseUrl = hubsUrl + hubId + urlstring;
        String fullUrlString = baseUrl + "&t=" + getTimeStamp();

        Log.i(TAG,"Loading articles at Url: "+baseUrl);
        String inputString = "";
        int responseCode;
        InputStream inputStream;
        HttpURLConnection urlConnection = null;

        try {
            categoryArticles = new URL(fullUrlString);
        } catch (MalformedURLException e) {
            categoryArticles = null;
            e.printStackTrace();
        }
        try {
            if (categoryArticles != null) {
                urlConnection = (HttpURLConnection) categoryArticles.openConnection();
                urlConnection.setRequestProperty("User-Agent", "3dissue-apps-android");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                try {
                    urlConnection.connect();
                } catch (ConnectException e) {
                    Log.d(TAG, "Articles: Connection Fail");
                }
                responseCode = urlConnection.getResponseCode();
                if (responseCode >= 200 && responseCode < 400){
                    Log.i(TAG, "HubController successfully received data from api with status code: " + responseCode);
                } else {
                    urlConnection.disconnect();
                    Log.e(TAG, "HubController failed to retrieve data from api with status code: " + responseCode);
                }
                //get JSON data
                inputStream = urlConnection.getInputStream();
                BufferedReader streamReader = new BufferedReader((new InputStreamReader(inputStream)));
                StringBuilder sb = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    sb.append(inputStr);
                }
                inputString = sb.toString();
                urlConnection.disconnect();
                if (inputString != null) {
                    parseArticlesJson(inputString, categoryId);
                }
            } else {
                Log.d(TAG, "Articles: Connection Null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each article in the array to a category. Returns -1 on null or empty text and -2 on
     * malformed JSON, keeping articles already added.
     */
    private int parseArticlesJson(String articlesJson, String categoryFromParam) {
        if (articlesJson == null || articlesJson.contentEquals("")) {
            Log.w(TAG,"parseAndStoreArticlesJson: empty json");
            return -1;
        }
        try {
            JSONArray articlesJsonResults = new JSONArray(articlesJson);
            for (int i = 0; i < articlesJsonResults.length(); i++) {
                JSONObject article = new JSONObject(articlesJsonResults.getString(i));

                // Get category matching category from the category parameter
                HubsLiteCategory category = getCategoryWithId(categoryFromParam);

                // If we can get category from json data, attempt to get category object with that id
                if (article.has("section_id")) {
                    String categoryFromArticle = article.getString("section_id");
                    if (categoryFromArticle != null && categoryFromParam != null && !categoryFromArticle.equalsIgnoreCase(categoryFromParam)) {
                        Log.w(TAG, "Category id in article differs from category id we are loading articles for!");
                    }
                    // Example: while loading section "a", an article whose section_id is "B" goes
                    // to category "b" or "B" if one exists, since ids match ignoring case;
                    // otherwise it stays with "a".
                    HubsLiteCategory articleCategory = getCategoryWithId(categoryFromArticle);
                    if (articleCategory != null) {
                        category = articleCategory;
                    }
                } else {
                    Log.w(TAG, "Article to add does not have a category id");
                }
                if (category != null) {
                    category.addArticle(article);
                } else {
                    Log.e(TAG, "Cannot find category to add article to");
                }
            }
        } catch (JSONException e) {
            Log.w(TAG,"Error parsing articles json: "+e);
            return -2;
        }
        return 0;
    }

    public int count() {
        if (currentCategories == null){
            return 0;
        }
        return currentCategories.size();
    }

    public ArrayList<HubsLiteCategory> getCategories(){
        return currentCategories;
    }

    /**
     * Linear search comparing ids ignoring case. Returns the first match, or null when none
     * matches, including for a null id.
     */
    public HubsLiteCategory getCategoryWithId(String categoryId) {
        for (HubsLiteCategory category : currentCategories) {
            if (category.getCategoryId().equalsIgnoreCase(categoryId)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Returns null when there are no categories. An out-of-range index falls back to 0: with 3
     * categories, index 5 or -1 selects the first.
     */
    public HubsLiteCategory getCategoryAtIndex(int index) {

        if (count() == 0) {
            return null;
        }
        if (index < 0 || index > count()-1) {
            index = 0;
        }
        // reset category if we change index
        if (currentCat >= 0 && currentCat < count() && currentCat != index) {
            currentCategories.get(currentCat).reset();
        }
        currentCat = index;

        return currentCategories.get(index);
    }

    public int getIndexOfCurrentCategory() {
        return currentCat;
    }

    /**
     * Returns false only when a new category cannot be built from the JSON. When the id is already
     * present, only its numArticles is set from items_count, and a failure there is logged but
     * still returns true.
     */
    private boolean addCategory(JSONObject category, String categoryId) {
        HubsLiteCategory existCategory = getCategoryWithId(categoryId);
        if (existCategory == null) {
            try {
                long startTimeMs = System.currentTimeMillis();
                HubsLiteCategory newCategory = new HubsLiteCategory(category, hubId, hubsUrl);
                long endTimeMs = System.currentTimeMillis();
                Log.d(TAG,"Hub loading phase 2 part 2 HubsLiteCategory creation: "+((endTimeMs-startTimeMs)/1000.0));
                currentCategories.add(newCategory);
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing category: "+e);
                return false;
            }
        } else {
            // just update num articles
            try {
                existCategory.numArticles = category.getInt("items_count");
            } catch (JSONException e) {
                Log.w(TAG,"Error updating number of the articles: "+e);
            }
        }
        return true;
    }

    /**
     * Seconds since the epoch as decimal text, used for the t query parameter.
     */
    private String getTimeStamp() {
        long epoch = System.currentTimeMillis() / 1000;
        return Long.toString(epoch);
    }
}

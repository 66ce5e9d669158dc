/*
 * Loads a book's full-text search data and matches strings against it page by page. parse() picks
 * a format from the bookinfo version and the url: a top-level JSON array from version 100 on, else
 * a "results.page" JSON object or an XML file of page elements. Each format fills two parallel
 * lists, page texts and page numbers, at the same index. providerIsReady turns true only after a
 * full parse. findStringInData scans those lists in page order.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

import android.util.Log;

import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class is responsible for reading a json/xml file that includes all the search data for a book
 * encoded.
 *
 */

public class SearchProvider {

    private static final String TAG = "SearchProvider";

    private List<String> pageData;
    private List<String> pageNumbers;
    private String searchFilePath;
    private String searchFileUrl;
    private boolean usesJson;
    private int bookinfoVersion;

    private boolean providerIsReady;

    public SearchProvider(String searchFileUrl, String searchFilePath, int bookinfoVersion) {

        this.searchFileUrl = searchFileUrl;
        this.searchFilePath = searchFilePath;

        pageData = new ArrayList<>();
        pageNumbers = new ArrayList<>();

        providerIsReady = false;
        // Any url containing ".json" counts as JSON, but from version 100 on parse() ignores this
        // flag.
        usesJson = searchFileUrl.contains(".json");

        this.bookinfoVersion = bookinfoVersion;

        Log.i(TAG, "Starting with searchFileUrl: " + this.searchFileUrl + ". And Version: " + bookinfoVersion);

    }

    public boolean isReady() {
        return providerIsReady;
    }

    /**
     * Pattern.quote makes the search text literal, so "a.b" matches only "a.b", and the match
     * ignores case. Each matching page gives one result whose snippet runs to the end of the page
     * text.
     */
    public List<SearchResult> findStringInData(String searchString) {
        List<SearchResult> returnArray = new ArrayList<>();

        Pattern pattern = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < pageData.size(); i++) {
            String eachPageData = pageData.get(i);


            if (!pattern.matcher(eachPageData).find()) {
                continue;
            }

            // The snippet starts five characters before the first exact-case occurrence, clamped
            // at 0. Example: "Hello world" with "world" gives index 6, so searchFrom is 1 and the
            // snippet is "ello world".
            int searchFrom = eachPageData.indexOf(searchString) - 5;
            if (searchFrom < 0) {
                searchFrom = 0;
            }

            String snippet = eachPageData.substring(searchFrom);
            // Page numbers are stored as strings and parsed back here, whichever format produced
            // them.
            SearchResult result = new SearchResult(snippet, Integer.parseInt(pageNumbers.get(i)));
            returnArray.add(result);
        }

        return returnArray;
    }

    public void parse() {
        Log.i(TAG, "Staring parse");

        if(bookinfoVersion >= 100) {
            parseJsonV100();
        }else if(usesJson) {
            parseJson();
        }else  {
            parseXml();
        }
    }

    /**
     * Expects {"results":{"page":[{"pageNumber":..,"data":..}]}}. A null object leaves the
     * provider not ready.
     */
    private void parseJson() {

        JSONObject jsonObject = FlipbookUtils.getUriJsonObject(searchFileUrl, searchFilePath);
        try {
            if (jsonObject != null) {
                JSONArray pageArray = jsonObject.getJSONObject("results").getJSONArray("page");
                for (int i = 0; i < pageArray.length(); i++) {
                    jsonObject = pageArray.getJSONObject(i);
                    String pageNumber = jsonObject.getString("pageNumber");
                    String data = jsonObject.getString("data");

                    pageData.add(data);
                    pageNumbers.add(pageNumber);
                }

                providerIsReady = true;
            } else {
                Log.e(TAG, "Json was null.. Retrying");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Version 100 and later use a bare array of {"page":int,"data":string}. The int is turned into
     * a string to share the list with the other formats.
     */
    private void parseJsonV100() {

        JSONArray pageArray = FlipbookUtils.getUriJsonArray(searchFileUrl, null);
        if (pageArray != null) {
            try {
                for (int i = 0; i < pageArray.length(); i++) {
                    JSONObject jsonObject = pageArray.getJSONObject(i);
                    String page = String.valueOf(jsonObject.getInt("page"));
                    String data = jsonObject.getString("data");

                    pageData.add(data);
                    pageNumbers.add(page);
                }

                providerIsReady = true;
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void parseXml() {

        XmlPullParser parser = getUriXmlPullParser(searchFileUrl);

        if (parser != null) {
            int event = -1;
            String text = "";
            String name = "";

            try {
                event = parser.getEventType();

            } catch (Exception e) {
            }

            // Each <page> element's text becomes one entry. A parse error returns before the
            // provider is marked ready; a file that could not be opened never gets here.
            while (event != XmlPullParser.END_DOCUMENT) {
                try {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            switch (name) {
                                case "page":
                                    text = parser.nextText();
                                    pageData.add(text);
                                    // XML pages carry no number; each page is numbered by its
                                    // position from 1, so the third page element gets "3".
                                    pageNumbers.add(Integer.toString(pageData.size()));
                                    break;

                                default:
                                    break;
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            switch (name) {
                                case "page":
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }

                    event = parser.next();
                } catch (Exception ex) {
                    Log.e(TAG, "Problem parsing search file");
                    return;
                }
            }

            providerIsReady = true;
        }
    }

    /**
     * Returns a namespace-aware parser over the stream from FlipbookUtils, or null if the parser
     * cannot be created or given its input. The null encoding lets the parser work out the
     * encoding from the input.
     */
    protected XmlPullParser getUriXmlPullParser(String filename) {
        XmlPullParser parser;

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            parser = parserFactory.newPullParser();
        } catch (XmlPullParserException xppe) {
            Log.d("getUriXmlPullParser", "Unable to create XmlPullParser", xppe);
            return null;
        }

        InputStream inputStream = FlipbookUtils.getInputStreamForParser(filename);

        try {
            parser.setInput(inputStream, null);
        } catch (Exception ex) {
            parser = null;
        }

        return parser;
    }

    /**
     * Inner (non-static) class, so a new instance needs an enclosing SearchProvider.
     */
    public class SearchResult {

        public int pageNumber;
        public String snippet;

        public SearchResult(String snippet, int pageNumber) {
            this.pageNumber = pageNumber;
            this.snippet = snippet;
        }

    }
}

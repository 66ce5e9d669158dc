/*
 * Loads a table of contents from a JSON or XML source into a list of ContentsItem objects. The
 * constructor picks the format from remoteUrl and normalises the local path; parse() dispatches to
 * the JSON or XML reader and brackets the work with isloading. setVersion has to be called before
 * parse(), since the version selects the key names and, from 100, a top-level JSON array. The XML
 * reader builds nested items with a stack of open parents.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu;

import android.util.Log;

import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ContentsMenu {

    private static final String TAG = "ContentsMenu";

    /**
     * Top-level entries only; nested entries hang off their parents through addChild.
     */
    private transient ArrayList<ContentsItem> items;
    /**
     * Open ancestors of current while XML is being parsed.
     */
    private transient Stack<ContentsItem> itemStack;
    private boolean usesJson;
    private String localUrl;
    private String remoteUrl;

    //keys to use in JSON object methods
    private int version = 7;
    /**
     * Key names read from the JSON and XML; setVersion swaps them for short forms, and the default
     * version 7 keeps these.
     */
    private String value045 = "value045";
    private String value047 = "value047";
    private String value048 = "value048";
    private String value050 = "value050";

    private ContentsItem current;

    private boolean isloading = true;


    public ContentsMenu(String remoteUrl, String localUrl) {
        this.remoteUrl = remoteUrl;
        items = new ArrayList<ContentsItem>();
        itemStack = new Stack<ContentsItem>();
        // The format is chosen by ".json" appearing anywhere in remoteUrl, so remoteUrl must be
        // non-null.
        usesJson = remoteUrl.contains(".json");

        // One pass over non-overlapping pairs: "a//b" becomes "a/b", but "a///b" becomes "a//b".
        this.localUrl = localUrl.replace("//", "/");
    }



    public ArrayList<ContentsItem> getItems() {
        return items;
    }

    /**
     * items is never cleared, so a second call appends duplicate entries.
     */
    public void parse() {
        isloading = true;

        if (usesJson) {
            parseJson();
        } else {
            parseXml();
        }

         isloading = false;
    }

    private void parseJson() {
        // From version 100 the source is a top-level array of item objects.
        if (version >= 100) {
            JSONArray jsonArray = FlipbookUtils.getUriJsonArray(remoteUrl, localUrl);
            if (jsonArray != null) {
                try {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject obj = jsonArray.getJSONObject(j);
                        ContentsItem item = new ContentsItem(obj, this.version);
                        items.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Older layouts are tried in order: root[value045] as an array, then
            // root[value045][value047], then root[value045][value047][value047]; with version 91
            // keys, {"v045":{"v047":[...]}} succeeds on the second try.
            JSONObject rootObject = FlipbookUtils.getUriJsonObject(remoteUrl, localUrl);
            JSONArray jsonArray = null;
            if (rootObject != null) {
                try {
                    jsonArray = rootObject.getJSONArray(value045);
                } catch (JSONException e) {
                    try {
                        rootObject = rootObject.getJSONObject(value045);
                        try {
                            jsonArray = rootObject.getJSONArray(value047);
                        } catch (Exception e1) {
                            try {
                                jsonArray = rootObject.getJSONObject(value047).getJSONArray(value047);
                            } catch (Exception e2) {
                                Log.e(TAG, "Failed to load contents menu data", e2);
                            }
                        }
                    } catch (JSONException ex) {
                        // value045 is neither an array nor an object, so no items are loaded.
                        ex.printStackTrace();
                        return;
                    }

                }

                if (jsonArray == null) {
                    return;
                }

                try {
                    // A bad entry stops the loop but keeps the items added before it.
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject obj = jsonArray.getJSONObject(j);
                        ContentsItem item = new ContentsItem(obj, this.version);
                        items.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void parseXml() {
        XmlPullParser parser;
        // An existing local file is preferred over the remote source.
        File f = new File(localUrl);
        if (f.exists())
            parser = FlipbookUtils.getUriXmlPullParser(localUrl);
        else
            parser = FlipbookUtils.getUriXmlPullParser(remoteUrl);

        if (parser == null) {
            return;
        }


        // If getEventType fails, -1 falls to the default case and parser.next() still advances.
        int eventType = -1;

        try {
            eventType = parser.getEventType();
        } catch (Exception e) {
        }

        String tagName = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();

                        switch (tagName) {
                            //se è una lista di articoli o un articolo
                            case "value047":
                                // Each opening item pushes the previous current as its parent
                                // unless that item was already closed at top level. For A
                                // containing B: open A sets current A; open B pushes A; close B
                                // pops A, adds B as its child and makes A current; close A finds
                                // the stack empty and adds A to items, so a following sibling is
                                // not pushed.
                                if (current != null && !items.contains(current)) {
                                    itemStack.add(current);
                                }

                                String title = parser.getAttributeValue(null, value048);
                                String numpage = parser.getAttributeValue(null, value050);
                                int page = 1;
                                String url = null;


                                // The page attribute holds either a page number or a link URL.
                                // Blank or missing values keep page 1.
                                if (numpage != null && !numpage.equalsIgnoreCase("") && !numpage.equalsIgnoreCase(" ") && !numpage.contains("http")) {
                                    // A value like "12" gives page 12; a non-numeric value throws
                                    // NumberFormatException, which ends parsing through the outer
                                    // catch.
                                    page = Integer.parseInt(numpage);
                                }

                                if (numpage != null && numpage.contains("http") && !numpage.equalsIgnoreCase("")) {
                                    url = numpage;
                                }

                                current = new ContentsItem(title, page, url);
                                break;
                            default:
                                break;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tagName = parser.getName();

                        switch (tagName) {
                            //se è un articolo
                            case "value047":
                                // A non-empty stack means current has a parent to attach to, and
                                // that parent becomes current again.
                                if (itemStack.size() > 0) {
                                    ContentsItem popped = itemStack.pop();
                                    popped.addChild(current);
                                    current = popped;
                                } else {
                                    items.add(current);
                                }
                                break;
                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }

                eventType = parser.next();
            } catch (Exception e) {
                Log.e(TAG, "Problem parsing menu file");
                e.printStackTrace();
                // Any failure stops the walk, keeping the items built so far.
                break;
            }
        }
    }

    public void setVersion(int version) {
        this.version = version;
        // From 91 the short key names apply, and a later call with a lower version does not
        // restore the long names.
        if (version >= 91) {
            value045 = "v045";
            value047 = "v047";
            value048 = "v048";
            value050 = "v050";
        }
    }
}

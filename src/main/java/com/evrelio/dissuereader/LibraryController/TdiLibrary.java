/*
 * Fetches a remote library index over HTTP, either JSON or XML, and merges the publications and
 * issues it lists into the in-memory list of TdiPublication holders. reload is the entry point.
 * For each URL it may switch an .xml URL to its .json sibling when a HEAD request for that sibling
 * succeeds, then passes the URL to reloadJson or reloadXML, and finally drops publications left
 * with no issues. refresh runs reload on the AsyncTask thread pool through TdiLibraryTask, which
 * calls the delegate afterwards; refreshInline blocks the caller and notifies nobody. reloadXML
 * and getUriXmlPullParser share the issuesAdded, publicationTitlesOfAdded and connection fields,
 * which are only meaningful during one reload, and reload is synchronized on the instance so two
 * reloads never interleave on them.
 */
package com.evrelio.dissuereader.LibraryController;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This is the main Library class. It manages and keeps track of the publications listed in
 * the library file and their issues. It reads both xml and json library files.
 */
public class TdiLibrary implements Serializable {

    private static final long serialVersionUID = 2202934826480204741L;
    private static final String TAG = "TdiLibrary";

    /**
     * This is the interface that we use for our delegate
     */
    TdiLibraryDelegate delegate;
    /**
     * Transient like the other working fields below, so it is not written when the library is
     * serialized and comes back null.
     */
    private transient Object reciever;

    /**
     * This is the url of the library.xml or library.json file
     */
    String libraryUrl;

    /**
     * This is the list of publications available
     */
    ArrayList<TdiPublication> publications;

    /**
     * private variables used for internal processing
     */
    private transient ArrayList<String> issuesAdded;
    /**
     * Opened by getUriXmlPullParser and disconnected by reloadXML only after parsing ends, because
     * the parser keeps reading from its stream until then.
     */
    private transient HttpURLConnection connection;
    /**
     * Titles of the publication header items seen in the current XML reload; once parsing ends,
     * reloadXML drops every publication whose title is not in it.
     */
    private transient ArrayList<String> publicationTitlesOfAdded;

    /**
     * @param url - the url of the library.xml or library.json file
     * This method will setup the initial arrays for this class
     */
    TdiLibrary(String url){
        // A null url becomes empty. reload("") then goes to reloadXML, whose parser fails to open,
        // so the reload returns 1 and changes nothing but the empty-publication cleanup.
        libraryUrl = url!=null?url: "";
        publications = new ArrayList<>();
    }

    /**
     * @param delegate - this is the delegate that will be notified when
     *                   the library has refreshed.
     */
    void setLibraryDelegate(TdiLibraryDelegate delegate){
        this.delegate = delegate;
    }

    void setDelegate(Object reciever) {
        this.reciever = reciever;
    }

    /**
     * Joins display names with ", ", so publications named A and B give "A, B" and an empty list
     * gives an empty string. The separator is skipped by comparing each entry by reference with
     * the last element.
     */
    public String publicationlist(){
        StringBuilder list= new StringBuilder();
        for(TdiPublication pub : publications){
            list.append(pub.displayName);
            if(pub != publications.get(publications.size()-1)){
                list.append(", ");
            }
        }
        return list.toString();
    }

    /**
     * @param title - the publication title you are checking for
     * @return Boolean
     *
     * This searches the publication list for a publication with a title matching the given title
     */
    private Boolean containsPublicationWithTitle(String title){

        // Matches case-insensitively and skips null entries. reloadJson and reloadXML call this
        // before publicationWithTitle, so that lookup only runs when a match exists.
        for(TdiPublication p : publications){
            if(p!=null && p.title.equalsIgnoreCase(title)){
                return true;
            }
        }
        return false;
    }

    /**
     * @param title - The publication title you are looking for
     * @return TdiPublication - The holder for the publication
     *
     * This searches the list of publications and returns the
     * publication holder for the publication with a title matching
     * the sent in title
     */
    public TdiPublication publicationWithTitle(String title){
        // Returns the first case-insensitive match, or null when none matches.
        for(TdiPublication p: publications){
            if(p.title.equalsIgnoreCase(title)){
                return p;
            }
        }
        return null;
    }

    /**
     * This method will kick off the refresh thread to reload the library
     * asynchronously.
     */
    void refresh(){
        // run hands reload(libraryUrl) to the AsyncTask thread pool and returns at once;
        // TdiLibraryTask calls delegate.libraryDidRefresh on completion.
        TdiLibraryTask task = new TdiLibraryTask(this);
        task.run();
    }

    /**
     * This method will reload the library, blocking until done.
     */
    void refreshInline(){
        // Runs on the calling thread and does not notify the delegate.
        reload(libraryUrl);
    }

    /**
     * Replaces every ".xml" with ".json" and sends a HEAD request, so only the status line and
     * headers come back. Any 2xx or 3xx counts as present. Any IOException, including a malformed
     * URL, yields false; for example, a 404 on the .json sibling keeps the XML path.
     */
    private boolean checkForJsonVersion(String uri){
        boolean result = false;
        uri = uri.replace(".xml", ".json");
        URL     url;
        HttpURLConnection urlConnection;
        try {
            url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("HEAD");

            //Read data from response.
            urlConnection.setDoInput(true);
            urlConnection.connect();

            int response = urlConnection.getResponseCode();
            result = response >= 200 && response < 400;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @param title - The title of the publication you wish to remove
     * This method will remove the found publication from the list
     */
    public void removePublicationWithTitle(String title){
        // Removes only the first case-insensitive match; with no match the list is left as it is.
        boolean found = false;
        int indexToRemove = -1;
        for(int i = 0, len = publications.size(); i < len; ++i){
            TdiPublication pub = publications.get(i);
            if(pub.title.equalsIgnoreCase(title)){
                indexToRemove = i;
                found = true;
                break;
            }
        }
        if(found && indexToRemove >-1){
            publications.remove(indexToRemove);
        }
    }

    public void setLibraryUrl(String url){
        libraryUrl = url;
    }

    /**
     * Collects the indexes of publications whose issue list is empty, then removes them in a
     * second pass. getIssueList also re-sorts each publication's issues as a side effect.
     */
    private void removeEmptyPublications(){
        if(publications!=null && publications.size() != 0) {
            ArrayList<Integer> emptyIndexes = new ArrayList<>();
            for (int i = 0; i < publications.size(); i++) {
                TdiPublication p = publications.get(i);
                if (p.getIssueList().size()==0) {
                    emptyIndexes.add(i);
                }
            }
            // remove from the back so the remaining indexes stay valid
            for (int k = emptyIndexes.size() - 1; k >= 0; k--) {
                int i = emptyIndexes.get(k);
                if(publications.size()>i) {
                    publications.remove(i);
                }
            }
        }
    }

    /**
     * @param params - These are the url paths of the library files to be requested
     * @return Status Code - When done this will return the status code of the last reload,
     * or -1 if no url was given.
     * 
     * This is the main method for reloading events from the library file and will call 
     * either reloadXML or reloadJson depending on whether you linked to a json file or an xml file
     */
    synchronized long reload(String ... params) {
        // Stays -1 only when no URL is given. Otherwise the return value is the status of the last
        // URL, and earlier results are overwritten.
        long status = -1;
        for (String url:params) {
            if (url.contains(".xml")) {
                // The upgrade only applies when this URL is the stored libraryUrl. In that case
                // the stored URL is rewritten too, so later refreshes go straight to JSON, while
                // other XML URLs passed in keep using XML.
                if(checkForJsonVersion(url) && url.equalsIgnoreCase(libraryUrl)) {
                    Log.i(TAG, "Upgrading XML library to json");
                    setLibraryUrl(url.replace(".xml", ".json"));
                    url = url.replace(".xml", ".json");
                }
            }

            // Preset so that a ConcurrentModificationException escaping a loader leaves -3 for
            // this URL.
            status = -3;
            try {
                // Any URL without ".json" after the upgrade, including one with neither extension,
                // goes to the XML parser.
                status = url.contains(".json") ? reloadJson(url) : reloadXML(url);
            }
            catch (ConcurrentModificationException ignored){

            }
        }
        // Runs after all URLs, even failed ones, so a publication whose issues were all cleared by
        // updateWithIssues or pruning disappears here.
        removeEmptyPublications();
        return status;

    }

    /**
     * This will load the library from the given .json url.
     * @param params this is the url path to the library json file
     * @return Status Code - 1 when done, -3 when the connection failed, or the http response
     * code when the server returned an error.
     */
    private long reloadJson(String ... params) {
        // With no URL nothing is loaded and 1 is returned.
        if(params.length >= 1){
            HttpURLConnection urlConnection = null;

            try {
                // The timestamp query makes every request URL distinct, so no cached copy of the
                // library file is served; setUseCaches(false) below has the same aim.
                URL url = new URL(params[0] + "?t=" + System.currentTimeMillis());

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setUseCaches (false);
                urlConnection.setInstanceFollowRedirects (true);

                if(urlConnection==null){
                    return -2L;
                }

                StringBuilder output = new StringBuilder();

                //Read data from response.
                urlConnection.setDoInput(true);
                urlConnection.connect();

                // read the response
                int resCode = urlConnection.getResponseCode();

                // Follows one 301 or 302 by hand, for redirects HttpURLConnection did not follow
                // itself, such as one that changes protocol. The new request carries a fresh
                // timestamp, and the response code is re-read from it.
                if (resCode == HttpURLConnection.HTTP_MOVED_PERM || resCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String location = urlConnection.getHeaderField("Location");
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) new URL(location + "?t=" + System.currentTimeMillis()).openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setUseCaches (false);
                    urlConnection.setInstanceFollowRedirects (true);
                    urlConnection.connect();
                    resCode = urlConnection.getResponseCode();
                }

                // 2xx and 3xx responses continue; any other code is returned as the status, so a
                // 404 makes reload return 404.
                if(resCode < 200 || resCode >= 400){
                    urlConnection.disconnect();
                    Log.e(TAG, "Fail" + resCode);
                    return resCode;
                }
                Log.i(TAG, "Success for URL " + resCode + " " + params[0]);

                //Send to parse JSON Data.
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                try {
                    // Lines are joined without separators, which JSON parsing tolerates.
                    while ((line = reader.readLine()) != null) {
                        output.append(line);
                    }
                }
                catch(OutOfMemoryError e){
                    // A body too large for memory is reported to Crashlytics and treated as a
                    // connection failure, -3.
                    urlConnection.disconnect();
                    Crashlytics.log("Failed to load library due to oom exception: " + params[0]);
                    return -3;
                }

                String result = output.toString();
                urlConnection.disconnect();

                JSONArray publist;
                boolean newVersion=false;
                // The older format wraps the publications as {"menu":{"item":[...]}} with
                // "_s"-prefixed keys. If that lookup fails, the body is read as a bare array whose
                // publications use "title" and "issues". If it is not that either, the
                // JSONException is caught below.
                try {

                    JSONObject menu = new JSONObject(result).getJSONObject("menu");
                    publist = menu.getJSONArray("item");
                } catch (JSONException jse){
                    newVersion=true;
                    publist = new JSONArray(result);
                }

                for (int i = 0; i < publist.length(); i++) {
                    JSONObject publication = publist.getJSONObject(i);
                    JSONArray issues;
                    String title;
                    if(newVersion){
                        title = publication.getString("title");
                        issues = publication.getJSONArray("issues");
                    }
                    else{
                        title = publication.getString("_sTitle");
                        issues = publication.getJSONArray("item");
                    }

                    // Receives only issues that pass every check below; updateWithIssues then
                    // replaces the publication's issues with exactly this list.
                    ArrayList<TdiIssue> issueArray = new ArrayList<>();

                    TdiPublication pub;
                    // An existing holder with the same title, ignoring case, is reused so its
                    // issues are replaced in place; otherwise a new one is appended.
                    if (containsPublicationWithTitle(title)) {
                        pub = publicationWithTitle(title);
                    } else {
                        pub = new TdiPublication(title);
                        publications.add(pub);
                    }

                    //Every Object in the array is an Issue.
                    for (int j = 0; j < issues.length(); j++) {
                        JSONObject issueJson;
                        try {
                            issueJson = issues.getJSONObject(j);
                        }
                        catch (Exception ignored){
                            continue;
                        }

                        String issuetitle;
                        String link;
                        String date;
                        String state;
                        try {
                            if(newVersion) {
                                link = issueJson.getString("link");
                            } else {
                                link = issueJson.getString("_sURL");
                            }

                            if(newVersion){
                                issuetitle = issueJson.getString("title");
                                date = issueJson.getString("date");
                                // state holds the name of the boolean key that marks the issue as
                                // published, which differs between the two formats.
                                state = "published";
                            }
                            else {
                                issuetitle = issueJson.getString("_sTitle");
                                date = issueJson.getString("_sDate");
                                state = "_sPublished";
                            }
                        }
                        catch (Exception ignored){
                            continue;
                        }

                        try{
                            // Unpublished issues are skipped. A missing key throws, and the catch
                            // at the end of this block also skips the issue.
                            if(!issueJson.getBoolean(state)){
                                continue;
                            }
                            String thumbUrl = null;
                            if(newVersion){
                                // In the array format a missing "cover" throws, so such issues are
                                // skipped.
                                thumbUrl = issueJson.getString("cover");
                            }

                            // Normalises the link to a folder. A trailing index.html or index.php
                            // is removed, so issue1/index.html becomes issue1/. A link with
                            // neither that does not end in '/' is marked dirty and skipped below.
                            // An empty link throws at charAt and is skipped by the catch.
                            boolean dirtyLink = false;
                            if(link.contains("index.html")){
                                link = link.replace("index.html", "");
                                dirtyLink = false;
                            }
                            else if(link.contains("index.php")) {
                                link = link.replace("index.php", "");
                                dirtyLink = false;
                            }
                            else if (link.charAt(link.length() - 1) != '/') {
                                dirtyLink = true;
                            }

                            link = link.replace(" ", "%20");
                            // ".x" is removed before parsing, so "7.x" gives 7.0; an unparsable
                            // version throws and skips the issue.
                            float version = Float.parseFloat(issueJson.getString(newVersion? "version" : "_sVersion").replace(".x", ""));

                            if(dirtyLink){
                                continue;
                            }

                            Date dt;
                            try {
                                // A "timestamp" field wins over the date string and is taken as
                                // milliseconds since the epoch.
                                if (issueJson.has("timestamp")){
                                    long timestamp = issueJson.getLong("timestamp");
                                    dt = new Date(timestamp);

                                }
                                else{
                                    SimpleDateFormat sdf;

                                    // A pattern is first picked by format, then overridden by what
                                    // the string contains: "UTC" selects the long
                                    // day-month-time-zone-year form, and a '-' selects yyyy-MM-dd.
                                    if(newVersion){
                                        sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
                                    }
                                    else{
                                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                    }
                                    if(date.contains("/") && date.contains(":")){
                                        sdf = new SimpleDateFormat(" yyyy-mm-dd HH:mm:ss.s", Locale.ENGLISH);
                                    }
                                    else if(date.contains("UTC")){
                                        sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
                                    }
                                    else if(date.contains("-")){
                                        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                    }

                                    if (date.equalsIgnoreCase("") && !date.equalsIgnoreCase("")) {
                                        date = newVersion ? "Thu Mar 1 00:00:01 UTC 2018" : "2013-01-01";
                                        dt = sdf.parse(date);
                                    }
                                    else if (!date.equalsIgnoreCase("")) {
                                        dt = sdf.parse(date);
                                    }
                                    else {
                                        dt = new Date();
                                    }
                                }
                            } catch (Exception e) {
                                // Any parse failure falls back to the current time, so the issue
                                // is still listed rather than dropped.
                                dt = new Date();
                            }
                            // The publication title is passed as the issue's publication name,
                            // with a white colour string.
                            TdiIssue iss = new TdiIssue(issuetitle, dt, link, title, "#ffffff", version);
                            if(thumbUrl!=null){
                                iss.coverImage = thumbUrl;
                            }
                            issueArray.add(iss);
                        }
                        catch (Exception ignored){

                        }
                    }
                    // Runs even when no issue survived, which empties the publication so that
                    // removeEmptyPublications drops it.
                    pub.updateWithIssues(issueArray);

                }
            } catch (ConnectException e){
                // A refused connection or other I/O failure returns -3. Publications already
                // processed keep their updates.
                return -3;
            } catch (IOException e) {
                return -3;
            } catch (JSONException e) {
                // Malformed JSON, or a publication lacking its title or issue array, stops
                // processing. Earlier publications stay updated, and the method still returns 1.
                e.printStackTrace();
            }
        }

        return 1;
    }

    /***
     * reloadXML will get the event information from the library.xml file.
     */
    private long reloadXML(String ... params) {
        Log.d("Library XML Parser: ", "Started");
        try {
            // With no URL the method returns 0 and leaves everything unchanged.
            if (params.length == 0) {
                Log.e(TAG, "No URLS where sent");
                return 0;
            }

            // Each reload records its own titles. A null parser means either the factory or the
            // request failed, and then nothing is pruned below.
            issuesAdded = null;
            publicationTitlesOfAdded = null;
            XmlPullParser parser = getUriXmlPullParser(params[0]);

            Log.d("Library XML Parser: ", "URL: " + params[0]);
            if (parser != null) {
                int event = -1;
                try {
                    event = parser.getEventType();
                } catch (Exception ignored){

                }

                TdiPublication pub = null;
                // The file is a flat sequence of item tags. An item with no usable sURL is a
                // publication header, and the issue items after it belong to that publication
                // until the next header.
                while (event != (XmlPullParser.END_DOCUMENT)) {
                    switch (event) {
                        case (XmlPullParser.START_TAG):
                            Log.d("Library XML Parser: ", "TAG NAME:" + parser.getName());
                            String tagName = "";
                            try {
                                tagName = parser.getName();
                            } catch (Exception e) {
                                Log.d("Problem in parser", e.toString());
                            }
                            if (tagName.equalsIgnoreCase("item")) {

                                String url = "";
                                String itemTitle = "";
                                Date itemDate = null;
                                int attributeCount = parser.getAttributeCount();
                                for (int i = 0; i < attributeCount; i++) {
                                    String attributeName = parser.getAttributeName(i);
                                    String attributeValue = parser.getAttributeValue(i);
                                    if (attributeName.equalsIgnoreCase("sTitle")) {
                                        itemTitle = attributeValue;
                                    } else if (attributeName.equalsIgnoreCase("sURL")) {
                                        if (attributeValue.length() > 0) {
                                            // Cuts the URL at the last index.html and encodes
                                            // spaces, so My Issue/index.html becomes My%20Issue/.
                                            if (attributeValue.contains("index.html")) {
                                                attributeValue = attributeValue.substring(0, attributeValue.lastIndexOf("index.html"));
                                            }
                                            url = attributeValue.replace(" ", "%20");

                                        }
                                    } else if (attributeName.equalsIgnoreCase("sDate")) {
                                        //we need the date to sort the issues
                                        try {
                                            SimpleDateFormat sdf;

                                            // An empty sDate gets a fixed fallback date only if
                                            // sURL came earlier among this tag's attributes.
                                            // Otherwise itemDate stays null and becomes the
                                            // current time when the issue is added.
                                            if (attributeValue.equalsIgnoreCase("") && !url.equalsIgnoreCase("")) {
                                                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                                attributeValue = "2013-01-01";
                                                itemDate = sdf.parse(attributeValue);
                                            } else if (!attributeValue.equalsIgnoreCase("")) {
                                                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                                itemDate = sdf.parse(attributeValue);

                                            }

                                        } catch (ParseException e) {
                                            // An unparsable date is only logged; itemDate stays
                                            // null and the issue gets the current time.
                                            if (attributeValue != null) {
                                                Log.e("ParseException", "Date Value: " + attributeValue);
                                            }
                                            Log.e("ParseException",
                                                    "Exception retrieving date from library.xml");
                                        }
                                    }
                                }

                                if (url.equalsIgnoreCase("")) {
                                    //item is a publication
                                    if (publicationTitlesOfAdded == null) {
                                        publicationTitlesOfAdded = new ArrayList<>();
                                    }
                                    publicationTitlesOfAdded.add(itemTitle);

                                    // The previous publication's issues are all read now, so it
                                    // is pruned before the new one takes its place.
                                    if (pub != null) {
                                        // Every issue of the previous publication whose title,
                                        // compared case-sensitively, is not in issuesAdded is
                                        // removed. This only happens when issuesAdded is
                                        // non-empty, so a header with no issue items leaves its
                                        // old issues alone.
                                        ArrayList<TdiIssue> issuesinPub = pub.getIssueList();

                                        if (issuesAdded != null && issuesAdded.size() > 0 &&
                                                pub != null) {
                                            ArrayList<TdiIssue> issuesToRemove = new ArrayList<>();
                                            //it's a publication
                                            //go through the issues and remove any that aren't in
                                            //the issuesAdded for that publication

                                            for (TdiIssue issue : issuesinPub) {

                                                boolean foundIssue = false;
                                                for (String t : issuesAdded) {
                                                    if (issue.title.equals(t)) {
                                                        foundIssue = true;
                                                    }
                                                }
                                                if (!foundIssue) {
                                                    issuesToRemove.add(issue);
                                                }
                                            }

                                            for (TdiIssue i : issuesToRemove) {

                                                pub.removeIssue(i, true);
                                            }
                                            issuesToRemove.removeAll(issuesToRemove);
                                            // Clearing issuesAdded makes the next publication's
                                            // pruning see only its own issues.
                                            issuesAdded.removeAll(issuesAdded);

                                        }
                                    }
                                    // Headers reuse an existing holder found case-insensitively,
                                    // so that publication's issues are merged and pruned rather
                                    // than recreated.
                                    if (!containsPublicationWithTitle(itemTitle)) {
                                        pub = new TdiPublication(itemTitle);
                                        publications.add(pub);
                                    } else {
                                        pub = publicationWithTitle(itemTitle);
                                    }

                                } else {
                                    if (issuesAdded == null) {
                                        issuesAdded = new ArrayList<>();
                                    }
                                    // Titles are recorded even when no header has been seen yet,
                                    // so issue items before the first header count toward the
                                    // first publication's pruning.
                                    issuesAdded.add(itemTitle);

                                    //item is an issue
                                    if (pub != null) {
                                        //add the issue to the current publication
                                        if (itemDate == null) {
                                            itemDate = new Date();
                                        }
                                        // addIssue updates an existing issue with the same title
                                        // in place, or creates one, in black.
                                        pub.addIssue(itemTitle, itemDate, url,
                                                pub.title, "#000000");
                                    }
                                }
                            }
                            break;
                    }

                    event = parser.next();
                }
                // The last publication's issues end with the file, so it is pruned here.
                if (pub != null && issuesAdded != null && issuesAdded.size() > 0) {
                    // Iterates over a copy because removeIssue changes the list being walked.
                    for (TdiIssue issue : new ArrayList<>(pub.getIssueList())) {
                        if (!issuesAdded.contains(issue.title)) {
                            pub.removeIssue(issue, true);
                        }
                    }
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        } catch (XmlPullParserException |IOException ignored) {
        }

        // Removes every publication not named by a header in this file, comparing
        // case-sensitively. This only happens when at least one header was read.
        if (publicationTitlesOfAdded != null && publicationTitlesOfAdded.size() > 0) {
            ArrayList<TdiPublication> publicationsToRemove = new ArrayList<>();
            for (TdiPublication p : publications) {
                boolean foundPublication = false;
                for (String t : publicationTitlesOfAdded) {
                    if (p.title.equals(t)) {
                        foundPublication = true;
                    }
                }

                if (!foundPublication) {
                    publicationsToRemove.add(p);
                }
            }

            for (TdiPublication i : publicationsToRemove) {
                publications.remove(i);
            }
            publicationsToRemove.removeAll(publicationsToRemove);

        }
        // Returns 1 whether parsing finished, failed or never started.
        return 1;
    }

    /**
     * Creates a namespace-aware pull parser and opens a plain GET request on the URL. A status
     * outside 2xx and 3xx leaves the stream null. Any exception from the request or setInput makes
     * this return null, and reloadXML then skips parsing.
     */
    private XmlPullParser getUriXmlPullParser(String url) {

        XmlPullParser parser;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
        } catch (XmlPullParserException e) {
            Log.d("getUriXmlPullParser", "Unable to create XmlPullParser", e);
            return null;
        }
        try {

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.getResponseCode ();
            int response = connection.getResponseCode();
            Log.d("Response", "" + response);

            InputStream stream = null;

            if (response >= 200 && response < 400) {
                stream = connection.getInputStream();
            }
            // A null encoding lets the parser work out the character set from the document.
            parser.setInput(stream, null);
            return parser;
        } catch(Exception ignored) {
        }


        return null;
    }

    public String getLibraryUrl() {
        return libraryUrl;
    }
}

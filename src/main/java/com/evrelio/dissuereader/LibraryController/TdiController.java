/*
 * Keeps one shared list of TdiLibrary objects, saves it with Java serialization to
 * savedLibraries.3di in the app's files directory, and reports changes to a weakly held
 * TdiControllerDelegate. Libraries come in through addLibrary, schemeAddLibrary or readOfflineXML.
 * readOfflineXML's background task fetches a JSON or XML payload that names a library, publication
 * and issue to open, then refreshes every library inline. Library refreshes report back through
 * libraryDidRefresh, which notifies the delegate and saves to disk. A search string builds a
 * separate filteredPublications list of cloned publications, which the publication getters return
 * while filterString is non-empty.
 */
package com.evrelio.dissuereader.LibraryController;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * saveToDisk writes only the libraries list, not the controller. Every other field is transient or
 * static and is rebuilt from scratch after loading.
 */
public class TdiController implements Serializable, TdiLibraryDelegate
{

    /**
     * Created lazily by whichever getInstance overload runs first. That choice decides whether
     * saved libraries are read from disk.
     */
    private transient static TdiController instance;
    /**
     * Held weakly so the controller does not keep the delegate alive. get() can return null once
     * the delegate has been collected.
     */
    private transient WeakReference<TdiControllerDelegate> delegate;
    private static final long serialVersionUID = 5436871136202947290L;
    private static final String TAG = "TdiController";
    /**
     * Holds the most recently started background refresh. Its running flag stops
     * doBackgroundRefresh from starting a second one while it is busy.
     */
    private transient BackgroundRefreshTask refreshTask;

    public ArrayList<TdiLibrary> libraries;
    /**
     * Set to the last connection opened by getUriXmlPullParser. ReadOfflineXMLTask disconnects it
     * after parsing.
     */
    private transient HttpURLConnection connection;

    /**
     * Filled in by ReadOfflineXMLTask from the downloaded payload.
     */
    public transient String libraryToOpen;
    public transient String publicationToOpen;
    public transient String issueToOpen;
    /**
     * Result of the last filter. It is returned instead of the full list while filterString is
     * non-empty.
     */
    public transient ArrayList<TdiPublication> filteredPublications;
    /**
     * An empty string means no filter is active. Both this and searchString must be non-null when
     * filterPublicationsWithString runs.
     */
    public transient String filterString;

    /**
     * Narrows results step by step. When the new search is shorter than the previous one, or no
     * filter was active, it rebuilds the working list from clones of every publication. Otherwise
     * it filters the previous result again, so typing "ab" and then "abc" only searches what
     * already matched "ab".
     */
    public void filterPublicationsWithString(String searchString)
    {

        // Example: the previous filter "abc" and the new search "ab" give 2 < 3, so the list is
        // rebuilt. The previous filter "ab" and the new search "abc" skip this block and narrow
        // the existing list.
        if (searchString.length() < filterString.length() || filterString.length() == 0)
        {
            if (filteredPublications != null && filteredPublications.size() > 0)
            {
                // Calling removeAll with the list itself empties it in place.
                filteredPublications.removeAll(filteredPublications);
            }
            else
            {
                filteredPublications = new ArrayList<TdiPublication>();
            }
            for (TdiPublication p : getPublications(true))
            {
                // updateWithIssues below is applied to these clones, not to the objects
                // getPublications(true) returned.
                filteredPublications.add(p.clone());
            }
        }

        ArrayList<TdiPublication> pubList = new ArrayList<TdiPublication>();
        for (TdiPublication pub : filteredPublications)
        {
            ArrayList<TdiIssue> newIssueList = new ArrayList<TdiIssue>();
            ArrayList<TdiIssue> issues = pub.getIssueList();
            for (TdiIssue currentIssue : issues)
            {
                // Matching is a case-insensitive substring test. Issues with a null title always
                // pass, and null entries are dropped.
                if (currentIssue != null && (currentIssue.title == null || currentIssue.title.toLowerCase().contains(searchString.toLowerCase())))
                    newIssueList.add(currentIssue);
            }
            // Publications with no matching issue are left out of the result.
            if (newIssueList.size() > 0)
            {
                pub.updateWithIssues(newIssueList);
                pubList.add(pub);
            }
        }
        filteredPublications = pubList;
        filterString = searchString;
        // Called directly on the calling thread, unlike notifyDelegateUpdate, which posts to the
        // main looper.
        if (delegate != null && delegate.get() != null)
            delegate.get().controllerPublicationsUpdated(false);
    }

    /**
     *
     * @param theUrl URL of issue to open (expects to open index.html)
     */
    public void addSingleIssueWithUrl(final String theUrl)
    {
        try
        {
            // Drops the query string. Example: a URL ending in /issue7/index.html?x=1 is cut to
            // end in /issue7/index.html, so the last path segment below becomes issue7.
            String url = theUrl;
            if (url.contains("?"))
                url = url.substring(0, url.indexOf('?'));

            Uri.parse(url);
            Uri folderUri = Uri.parse(url.replace("/index.html", ""));
            String finalSegment = folderUri.getLastPathSegment();
            // All single issues share one library keyed "nourl" and one publication titled with
            // four spaces. Both are created the first time they are needed.
            TdiLibrary library = libraryExists("nourl");
            if (library == null)
            {
                library = new TdiLibrary("nourl");
                libraries.add(library);
            }
            TdiPublication pub;
            if (library.publications.size() == 0)
            {
                pub = new TdiPublication("    ");
                library.publications.add(pub);
            }
            else
            {
                pub = library.publications.get(0);
            }

            // The issue is named after its folder and dated now. Its base URL is the URL with
            // index.html removed, and the remaining arguments are the publication title and the
            // string #ffffff.
            pub.addIssue(finalSegment, new Date(), url.replace("index.html", ""), pub.title, "#ffffff");

        }
        catch (Exception ex)
        {

        }
        // Reached even when the block above threw, because any exception there is swallowed.
        if (delegate != null)
            notifyDelegateUpdate();
    }

    /**
     * Exact case-insensitive match only. libraryExists also tries the .json and http/https
     * variants.
     */
    public TdiLibrary libraryForUrl(String libraryUrl)
    {
        for (TdiLibrary library : libraries)
        {
            if (library.libraryUrl.equalsIgnoreCase(libraryUrl))
                return library;
        }

        return null;
    }

    /**
     * Does not read from disk and leaves filterString and filteredPublications null. The getters
     * replace a null filterString with "" before use.
     */
    public TdiController()
    {
        libraries = new ArrayList<TdiLibrary>();
    }

    /**
     * Only the first call constructs the instance. If getInstance() ran earlier, the Context
     * passed here is ignored and nothing is loaded.
     */
    public static TdiController getInstance(Context context)
    {
        if (instance == null)
            instance = new TdiController(context);
        return instance;
    }
    public static TdiController getInstance()
    {
        if (instance == null)
            instance = new TdiController();
        return instance;
    }

    /**
     * Restores the libraries list from the file saveToDisk writes.
     */
    public TdiController(Context context)
    {
        filteredPublications = new ArrayList<TdiPublication>();
        filterString = "";
        String path = context.getFilesDir() + File.separator + "savedLibraries.3di";
        File file = new File(path);
        if (file.exists())
        {
            try
            {
                FileInputStream fin = new FileInputStream(file.getAbsoluteFile());
                ObjectInputStream ois = new ObjectInputStream(fin);
                // Any read or cast failure, such as a damaged file, falls back to an empty list
                // instead of throwing.
                this.libraries = (ArrayList<TdiLibrary>) ois.readObject();
            }
            catch (Exception e)
            {
                libraries = new ArrayList<TdiLibrary>();

            }
        }
        else
        {
            libraries = new ArrayList<TdiLibrary>();
        }
    }

    /**
     * Callback from TdiLibrary refreshes. Without a live delegate nothing is notified and nothing
     * is saved, because the save needs the delegate's context.
     */
    public void libraryDidRefresh()
    {
        if (delegate != null && delegate.get() != null)
        {
            notifyDelegateUpdate();
            saveToDisk(delegate.get().getControllerContext());
        }

    }

    /**
     * Searches getPublications(), so an active filter limits the search. Returns the first
     * case-insensitive title match, or null.
     */
    public TdiPublication publicationWithTitle(String title)
    {
        for (TdiPublication pub : getPublications())
        {
            if (pub.title.equalsIgnoreCase(title))
            {
                return pub;
            }
        }
        return null;
    }

    /**
     * Replaces any earlier delegate.
     */
    public void setDelegate(TdiControllerDelegate attacheddelegate)
    {
        this.delegate = new WeakReference<>(attacheddelegate);

    }

    /**
     * Overwrites the file with the current libraries list. Exceptions are caught and ignored, so
     * the method returns normally either way.
     */
    public void saveToDisk(Context context)
    {
        String path = context.getFilesDir() + File.separator + "savedLibraries.3di";
        File file = new File(path);
        try
        {
            FileOutputStream fout = new FileOutputStream(file.getAbsoluteFile());
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(libraries);
            oos.close();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Returns true only when an active network exists and is connected or connecting. A null
     * context gives false.
     */
    public boolean isOnline(Context context)
    {
        boolean toReturn = false;
        if (context == null)
        {
            return false;
        }

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            toReturn = true;
        }
        return toReturn;
    }

    /**
     * Logs an analytics event and then, only when online, signals a refresh start and fetches the
     * URL in the background. When offline it returns without notifying the delegate.
     */
    public void readOfflineXML(String xmlUrl, Context context)
    {

        // firebase analytics
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, xmlUrl);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "View_button");
        // An analytics failure is logged and does not stop the load.
        try
        {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getLocalizedMessage());
        }

        if (this.isOnline(context))
        {
            if (delegate != null)
                notifyDelegateStart();
            Log.d("URL:", xmlUrl);
            Uri input = Uri.parse(xmlUrl);
            String schemeString = input.getScheme();

            // replace the leading scheme with http, unless it is a secure https link
            try
            {
                xmlUrl = schemeString.equalsIgnoreCase("https") ? xmlUrl : "http" + xmlUrl.substring(schemeString.length());
            }
            catch (Exception ex)
            {

            }

            Log.d(TAG, "Launching Task");
            new ReadOfflineXMLTask().execute(xmlUrl);
        }
    }

    public ArrayList<TdiPublication> getPublications()
    {
        return this.getPublications(false);
    }

    /**
     * With no filter, or with ignoreFilter set, builds a new list of every library's publications
     * in library order. Otherwise it returns the filteredPublications list itself, so changes a
     * caller makes to it change the filter result.
     */
    public ArrayList<TdiPublication> getPublications(boolean ignoreFilter)
    {
        if (filterString == null)
            filterString = "";
        {
            if (filterString.length() == 0 || ignoreFilter)
            {

                ArrayList<TdiPublication> toReturn = new ArrayList<>();
                for (TdiLibrary lib : libraries)
                {
                    toReturn.addAll(lib.publications);
                }
                return toReturn;
            }
            else
            {
                return filteredPublications;
            }
        }
    }

    /**
     * Gives the same count as getPublications().size(), but without building a list when no filter
     * is active.
     */
    public int numberOfPublicationsInController()
    {
        if (filterString == null)
            filterString = "";
        if (filterString.length() == 0)
        {
            int toReturn = 0;
            for (TdiLibrary lib : libraries)
            {
                toReturn = toReturn + lib.publications.size();
            }
            return toReturn;
        }
        else
        {
            return filteredPublications.size();
        }

    }

    public TdiLibrary libraryExists(String libraryUrl)
    {
        TdiLibrary toReturn = null;
        try
        {
            for (TdiLibrary library : libraries)
            {
                if (library.libraryUrl.equalsIgnoreCase(libraryUrl)
                        || library.libraryUrl.equalsIgnoreCase(libraryUrl.replace(".xml", ".json"))
                        || library.libraryUrl.equalsIgnoreCase(libraryUrl.replace("https://", "http://"))
                        || library.libraryUrl.equalsIgnoreCase(libraryUrl.replace("http://", "https://")))
                {
                    return library;
                }
            }
        }
        catch (Exception ex)
        {
            // On an exception the status is reported and null is returned.
            delegate.get().updateStatus("Could not find existing library due to exception: " + ex.toString());
            Log.e(TAG, ex.toString());
        }
        return toReturn;
    }

    /**
     * Adds the library only when no match exists, appending it to the end. addLibrary instead puts
     * new libraries first.
     */
    public void schemeAddLibrary(String schemeLibraryUrl, Context context)
    {

        if (libraryExists(schemeLibraryUrl) == null)
        {

            // firebase analytics
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, schemeLibraryUrl);
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Library_Link");
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            TdiLibrary newLibrary = new TdiLibrary(schemeLibraryUrl);
            libraries.add(newLibrary);
            // Set before refresh so the library can report back through libraryDidRefresh.
            newLibrary.setLibraryDelegate(this);
            if (delegate != null)
                notifyDelegateStart();
            newLibrary.refresh();
        }
    }

    /**
     * Posts to the main looper of the delegate's context. It does nothing when there is no
     * delegate or no context.
     */
    private void notifyDelegateStart()
    {
        if (delegate != null && delegate.get() != null)
        {
            final Context context = this.delegate.get().getControllerContext();

            if (context != null)
                new Handler(context.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        // delegate.get() is read again when the runnable runs. If it is null by
                        // then, the exception is caught and logged.
                        try
                        {
                            delegate.get().controllerStartedRefreshingLibraries();
                        }
                        catch (Exception ex)
                        {
                            Log.e(TAG, ex.toString());
                        }
                    }
                });
        }
    }

    /**
     * Posts controllerPublicationsUpdated to the main looper.
     */
    private void notifyDelegateUpdate()
    {

        if (delegate != null && delegate.get() != null)
        {
            final Context context = this.delegate.get().getControllerContext();
            try
            {
                new Handler(context.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            delegate.get().controllerPublicationsUpdated();
                        }
                        catch (Exception ex)
                        {
                            Log.e(TAG, ex.toString());
                        }

                    }
                });
            }
            catch (NullPointerException nex)
            {
                Log.e(TAG, nex.toString());
                // A null context makes getMainLooper throw. In that case the delegate is called
                // directly on the current thread.
                this.delegate.get().controllerPublicationsUpdated();
            }

        }

    }


    /**
     * The library always leaves the in-memory list. Deleting its issues' stored files, saving, and
     * notifying only happen with a live delegate, and those notifications run on the caller's
     * thread.
     */
    public void removeLibrary(TdiLibrary library)
    {
        libraries.remove(library);

        if (delegate != null && delegate.get() != null)
        {
            delegate.get().controllerStartedRefreshingLibraries();

            Iterator<TdiPublication> publist = library.publications.iterator();
            while(publist.hasNext())
            {
                TdiPublication publication = publist.next();
                Iterator<TdiIssue> iter = publication.getIssueList().iterator();
                while(iter.hasNext())
                {
                    TdiIssue item = iter.next();
                    item.deleteStoredFiles(delegate.get().getControllerContext());
                }
            }
            saveToDisk(delegate.get().getControllerContext());
            delegate.get().controllerPublicationsUpdated();
        }
    }


    /**
     * A new library is placed first. With doRefresh false it is only registered, not refreshed.
     * Only an existing library sends a start notification before its refresh.
     */
    public void addLibrary(String xmlUrlString, Boolean doRefresh)
    {
        TdiLibrary library = libraryExists(xmlUrlString);
        if (library == null)
        {
            TdiLibrary newLibrary = new TdiLibrary(xmlUrlString);
            ArrayList<TdiLibrary> libs = new ArrayList<TdiLibrary>();
            libs.add(newLibrary);
            if (libraries != null && libraries.size() > 0)
            {
                libs.addAll(libraries);
            }
            // The list reference is replaced, not modified. Code still iterating the old list
            // keeps seeing the old contents.
            libraries = libs;

            if (doRefresh)
            {
                newLibrary.setLibraryDelegate(this);
                newLibrary.refresh();
            }
        }
        else
        {
            if (doRefresh)
            {
                if (delegate != null)
                    notifyDelegateStart();
                library.setLibraryDelegate(this);
                library.refresh();
            }
        }
    }

    public void userRefreshLibraries()
    {
        doBackgroundRefresh();
    }


    /**
     * running is set in onPreExecute and cleared in onPostExecute, so calls made while a refresh
     * is in progress are ignored.
     */
    public void doBackgroundRefresh()
    {
        // dont refresh again if already refreshing
        if (refreshTask != null && refreshTask.running)
        {
            return;
        }
        refreshTask = new BackgroundRefreshTask();
        refreshTask.execute();
    }

    /**
     * Refreshes each library on the calling thread, one after another. Both background tasks call
     * it from doInBackground.
     */
    public void refreshLibrariesInline()
    {
        Log.i(TAG, "Refreshing " + libraries.size() + " libraries");
        for (TdiLibrary library : libraries)
        {
            library.refreshInline();
        }
    }

    /**
     * libraryToOpen is not needed for this to be true.
     */
    public boolean hasIssueToOpen()
    {
        return (issueToOpen != null && publicationToOpen != null);
    }

    /**
     * Returns true unless Uri.parse throws.
     */
    private boolean isvalidurl(String url)
    {
        Uri valid = null;
        try
        {
            valid = Uri.parse(url);
        }
        catch (Exception ex)
        {

        }
        if (valid != null)
            return true;
        else
            return false;
    }

    /**
     * Chooses the payload format by whether the URL contains ".xml". On success every library is
     * refreshed. On failure onPostExecute falls back to treating the URL as a single issue.
     */
    private class ReadOfflineXMLTask extends AsyncTask<String, Integer, Boolean>
    {
        String downloadXmlUrl;


        @Override
        protected Boolean doInBackground(String... strings)
        {
            try
            {
                downloadXmlUrl = strings[0];
                if (!downloadXmlUrl.contains(".xml"))
                {
                    // A null payload skips this block, so the task still refreshes and returns
                    // true.
                    JSONObject jsonPayload = FlipbookUtils.getUriJsonObject(downloadXmlUrl, null);

                    if (jsonPayload != null)
                    {
                        // getString throws JSONException when the "library" key is missing, which
                        // the outer catch turns into false.
                        String libraryUrl = jsonPayload.getString("library");
                        if (libraryUrl != null && libraryUrl.length() > 0)
                        {
                            try
                            {
                                TdiLibrary lib = libraryExists(libraryUrl);
                                if (lib == null)
                                {
                                    addLibrary(libraryUrl, true);
                                }
                                libraryToOpen = libraryUrl;
                            }
                            catch (Exception ex)
                            {

                            }
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
                else
                {
                    // Each <key> tag's text chooses which slot the next <string> fills: "library",
                    // "publication", or anything else for an issue. Example:
                    // <key>library</key><string>U</string><key>issue</key><string>7</string> adds
                    // U if it is new, sets libraryToOpen to U and sets issueToOpen to "7".
                    XmlPullParser parser = getUriXmlPullParser(strings[0]);
                    if (parser == null)
                    {
                        return false;
                    }
                    int eventType = parser.getEventType();
                    String text = "";
                    KEY currentKey = null;
                    while (eventType != XmlPullParser.END_DOCUMENT)
                    {
                        switch (eventType)
                        {
                            case XmlPullParser.START_DOCUMENT:

                                break;
                            case XmlPullParser.START_TAG:
                                final String name = parser.getName();
                                if (name.equalsIgnoreCase("key"))
                                {
                                    // Moves from the start tag to its text content, which getText
                                    // reads.
                                    parser.next();
                                    if (parser.getText().equalsIgnoreCase("library"))
                                    {
                                        currentKey = KEY.LIBRARY;
                                    }
                                    else if (parser.getText().equalsIgnoreCase("publication"))
                                    {
                                        currentKey = KEY.PUBLICATION;
                                    }
                                    else
                                    {
                                        currentKey = KEY.ISSUE;
                                    }
                                }
                                else if (name.equalsIgnoreCase("string"))
                                {
                                    parser.next();
                                    if (currentKey != null)
                                    {
                                        switch (currentKey)
                                        {
                                            case LIBRARY:
                                                text = parser.getText();
                                                if (text != null && text.length() > 0)
                                                {
                                                    try
                                                    {
                                                        TdiLibrary lib = libraryExists(text);
                                                        if (lib == null)
                                                        {
                                                            addLibrary(text, true);
                                                        }
                                                        libraryToOpen = text;
                                                    }
                                                    catch (Exception ex)
                                                    {

                                                    }
                                                }
                                                else
                                                {
                                                    // An empty library string stops parsing with false,
                                                    // which leads to the single-issue fallback.
                                                    return false;
                                                }
                                                break;
                                            case PUBLICATION:
                                                publicationToOpen = parser.getText();
                                                break;
                                            case ISSUE:
                                                issueToOpen = parser.getText();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:

                                break;
                            default:

                        }
                        eventType = parser.next();
                    }
                }

                // Reached only on the paths that do not return early.
                if (connection != null)
                    connection.disconnect();
            }
            catch (XmlPullParserException | JSONException | IOException ex)
            {
                // A network, XML or JSON error returns false and skips the inline refresh.
                return false;
            }
            // All libraries are refreshed on this background thread before success is reported.
            refreshLibrariesInline();
            return true;
        }

        /**
         * Runs on the main thread. Both outcomes end with a publications update when a delegate is
         * present.
         */
        @Override
        protected void onPostExecute(Boolean success)
        {
            if (!success && delegate != null && delegate.get() != null)
            {
                try
                {
                    delegate.get().updateStatus("Failed to get library attempting to add single issue");
                    Log.e(TAG, "Failed to get library attempting to add single issue");
                    if (isvalidurl(downloadXmlUrl))
                    {
                        // Example: a URL ending in /issue7/files/data/download.xml becomes one
                        // ending in /issue7/index.html, which addSingleIssueWithUrl files under
                        // the folder issue7.
                        String singleIssueScheme = downloadXmlUrl.replace("files/data/download.xml", "index.html");
                        addSingleIssueWithUrl(singleIssueScheme);
                    }
                    else
                    {
                        delegate.get().updateStatus("Failed to add single issue");
                        Log.e(TAG, "Failed to add single issue");
                    }
                }
                catch (NullPointerException nex)
                {
                    Log.e(TAG, "Null Pointer while attempting to update status: " + nex.toString());
                }
            }

            if (delegate != null && delegate.get() != null)
            {
                delegate.get().updateStatus("Delegate updating publications");
                Log.i(TAG, "Delegate updating publications");
                notifyDelegateUpdate();
            }
            else
            {
                // set error
                Log.e(TAG, "Delegate not set for updating publications");
            }
        }
    }

    /**
     * Opens the URL and returns a namespace-aware pull parser reading the response body. It
     * follows redirects by hand and returns null if anything fails.
     */
    protected XmlPullParser getUriXmlPullParser(String uriXmlUrl)
    {
        XmlPullParser xmlParser = null;
        try
        {
            XmlPullParserFactory xmlParserFactory = XmlPullParserFactory.newInstance();
            xmlParserFactory.setNamespaceAware(true);
            xmlParser = xmlParserFactory.newPullParser();
        }
        catch (XmlPullParserException e)
        {
            delegate.get().updateStatus("Unable to create XmlPullParser" + e.toString());
            Log.d("getUriXmlPullParser", "Unable to create XmlPullParser", e);
            return null;
        }

        // number of redirects that are supported
        int REDIRECT_MAX = 4;
        int redirectNum = 0;
        boolean hasRedirect = false;
        try
        {
            URL url;
            // loop ends prematurely if:
            // 1. there is no redirect
            // 2. redirect number has been reached
            do
            {
                // reset hasRedirect each iteration
                hasRedirect = false;

                // open a connection to the current url
                url = new URL(uriXmlUrl);
                // This flag is static and applies to every HttpURLConnection. HttpURLConnection
                // does not follow redirects that change protocol, such as http to https, so the
                // loop below handles those.
                HttpURLConnection.setFollowRedirects(true);
                connection = (HttpURLConnection) url.openConnection();

                // check for redirect
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                        || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP
                        || connection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER
                        || connection.getResponseCode() == 307) // temporary redirect
                {
                    hasRedirect = true;

                    // get redirect url
                    uriXmlUrl = connection.getHeaderField("Location");

                    redirectNum++;
                }
            }
            while (hasRedirect && (REDIRECT_MAX > redirectNum));
            InputStream inputStream;
            // Only status codes 200 to 399 provide a body. Any other code gives the parser a null
            // stream.
            if (connection.getResponseCode() > 199 && connection.getResponseCode() < 400)
            {
                inputStream = connection.getInputStream();
            }
            else
            {
                inputStream = null;
            }
            xmlParser.setInput(inputStream, null);

        }
        catch (Exception exception)
        {
            // Any failure here, including a bad Location header, makes the method return null.
            xmlParser = null;
        }
        return xmlParser;
    }


    /**
     * Refreshes every library off the main thread, with start and update notifications sent around
     * the work.
     */
    private class BackgroundRefreshTask extends AsyncTask<String, Integer, Boolean>
    {

        boolean running = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            running = true;
            if (delegate != null)
                notifyDelegateStart();
        }

        @Override
        protected Boolean doInBackground(String... params)
        {

            refreshLibrariesInline();

            // The result is not used; onPostExecute only notifies.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);
            if (delegate != null)
                notifyDelegateUpdate();
            running = false;
        }
    }

    /**
     * Tracks which <string> slot the last <key> tag chose while parsing XML.
     */
    enum KEY
    {
        LIBRARY, PUBLICATION, ISSUE
    }
}

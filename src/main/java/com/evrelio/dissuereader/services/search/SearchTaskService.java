/*
 * Searches every issue's index for the query in "q" and broadcasts the matches locally under the
 * "searchProgressUpdate" action. The issues of all publications are flattened into one list. For
 * each issue, a SearchProvider is built from the same remote URL and local path that
 * SearchCacheService uses, then parsed and queried. Matches become SearchTaskResult items in one
 * growing list, which is published at intervals and once at the end. publishProgress sends up to
 * 200 items as one "results" extra, or splits larger lists into parts for SearchResultReceiver to
 * pass on.
 */
package com.evrelio.dissuereader.services.search;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.evrelio.dissuereader.LibraryController.TdiController;
import com.evrelio.dissuereader.LibraryController.TdiIssue;
import com.evrelio.dissuereader.LibraryController.TdiPublication;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.SearchProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchTaskService extends IntentService {
    public SearchTaskService() {
        super("FlipbookSearchTaskService");
    }

    public SearchTaskService(String name) {
        super(name);
    }

    /**
     * Action that receivers must register for to get these broadcasts.
     */
    public static final String progressUpate = "searchProgressUpdate";

    @Override
    protected void onHandleIntent(Intent intent) {
        String searchString = intent.getStringExtra("q");
        // An empty query returns without any broadcast, so listeners get no update at all.
        if (searchString.length() <= 0) {
            return;
        } else {
            searchIssuesForString(searchString);
        }

    }

    private void publishProgress(ArrayList<SearchTaskResult> results) {
        Crashlytics.log("Publishing search result progress");

        // Large result sets are broadcast in parts of at most about 200 items
        if (results.size() <= 200) {
            Intent progress = new Intent(progressUpate).putExtra("results", results);
            LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
        } else {
            // For 450 results, 450 / 200 + 1 = 3 parts are requested. At exactly 400 the count is
            // also 3, so the parts stay near or under 200 items each.
            int partCount = results.size() / 200 + 1;
            List<List<SearchTaskResult>> split = ListDivider.split(results, partCount);
            for (List<SearchTaskResult> part : split) {
                // Each part is copied into a new ArrayList so the extra is Serializable and
                // arrives as a List. The first part replaces what the receiver holds, the others
                // are appended to it.
                Intent progress = new Intent(progressUpate).putExtra(part == split.get(0) ? "results" : "partresults", new ArrayList<>(part));
                LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
            }
        }
    }

    private void searchIssuesForString(String searchString) {
        // incrementer counts the issues searched since the last publish. Once it exceeds 60 (after
        // 61 issues), everything accumulated so far is published. The list is never cleared, so
        // each publish carries all results found so far.
        int incrementer = 0;
        int incrementerMax = 60;
        ArrayList<TdiIssue> issuesToSearch = getIssues();

        ArrayList<SearchTaskResult> searchTaskResults = new ArrayList<>();

        for (int i = 0, count = issuesToSearch.size(); i < count; i++) {
            incrementer += 1;
            TdiIssue issue = issuesToSearch.get(i);

            // Same index path rule as SearchCacheService: version 8.0 and up uses search.json,
            // otherwise search.xml. The local path is where that service stores the file.
            String urlToSearchFile = issue.getFilesUrl() + (issue.version >= 8.0f ? "data/search.json" : "data/search.xml");
            String localSearchFile = BookInfo.getFilesDirectoryForFlipbook(issue.url, getApplicationContext()) + (issue.version >= 8.0f ? "data/search.json" : "data/search.xml");

            if (urlToSearchFile.contains("xml")) {
                Log.e("", "");
            }

            SearchProvider searchprovider = null;

            if (new File(localSearchFile).exists()) {
                // The version is passed as whole tenths: 8.0 gives 80, and 7.5 gives 75.
                searchprovider = new SearchProvider(urlToSearchFile, localSearchFile, Math.round(issue.version * 10f));
            } else {
                searchprovider = new SearchProvider(urlToSearchFile, localSearchFile, Math.round(issue.version * 10f));
            }

            // parse runs before findStringInData, which searches the parsed data.
            searchprovider.parse();
            List<SearchProvider.SearchResult> thisIssuesResults = searchprovider.findStringInData(searchString);
            for (SearchProvider.SearchResult result : thisIssuesResults) {
                // The issue's url is the base from which SearchTaskResult builds the page link and
                // thumbnail link.
                SearchTaskResult searchTaskResult = new SearchTaskResult(
                        issue.publicationName,
                        issue.title,
                        issue.url,
                        result.snippet,
                        result.pageNumber
                );
                searchTaskResults.add(searchTaskResult);
            }

            if (incrementer > incrementerMax) {
                publishProgress(searchTaskResults);
                incrementer = 0;
            }
        }

        // Final publish covers issues searched since the last one. With no issues or no matches,
        // it still broadcasts an empty "results" list.
        publishProgress(searchTaskResults);
    }

    /**
     * Collects the issues of all publications, in the controller's publication order, into one
     * list that the search walks by index.
     */
    private ArrayList<TdiIssue> getIssues() {
        ArrayList<TdiIssue> issues = new ArrayList<>();
        for (TdiPublication publication : TdiController.getInstance().getPublications()) {

            for (TdiIssue issue : publication.getIssueList()) {
                issues.add(issue);
            }
        }
        return issues;
    }

}

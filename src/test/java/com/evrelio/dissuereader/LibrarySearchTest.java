/*
 * Tests the search activity and library menu against a ContentServer's library.json. Searches run
 * SearchTaskService by hand through runStarted; the test then reads the result rows back as
 * "publication | issue > page | snippet" strings. Other tests cover the publication filter spinner
 * and its state across recreate, and the search files SearchCacheService keeps in each book's
 * md5-named folder. They also cover a cut-off download, many issues, the issue title filter, and
 * removing libraries. Each opened search is recorded in searches so closeSearches can stop it
 * after the test.
 */
package com.evrelio.dissuereader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.dissuereader.LibraryController.TdiController;
import com.evrelio.dissuereader.LibraryController.TdiLibrary;
import com.evrelio.dissuereader.LibraryController.TdiPublication;
import com.evrelio.dissuereader.services.search.SearchActivity;
import com.evrelio.dissuereader.services.search.SearchCacheService;
import com.evrelio.dissuereader.services.search.SearchTaskService;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * The library menu's search across issues, filter by issue title and removal of a library, on the
 * served library.json.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrarySearchTest {

    /** Takes the started services up to the one of that type and runs it. */
    static IntentServiceController<? extends IntentService> runStarted(Class<? extends IntentService> type) {
        // Earlier started services of other types are taken off the queue and dropped. The
        // assertion fails if the queue runs out before a service of the wanted type appears.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(type.getSimpleName() + " started", intent);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        // handleIntent runs the service's work on the test thread. The idle after it delivers
        // whatever that work posted to the main thread.
        IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(type, intent).create();
        service.handleIntent();
        shadowOf(getMainLooper()).idle();
        // The controller is returned so a caller can run the same intent again, as the cache tests
        // do for a later update.
        return service;
    }

    /** The action bar's menu of the activity. */
    static Menu menu(Activity activity) {
        // Idles first so the menu, which is built from posted work, exists before it is read.
        shadowOf(getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** The first view of that type in the tree, or null. */
    static <T extends View> T firstOfType(View view, Class<T> type) {
        // Depth-first search in pre-order: the view itself is checked before its children, which
        // are checked left to right.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = firstOfType(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private final List<ActivityController<SearchActivity>> searches = new ArrayList<>();

    /** Stops the searches opened, whose receivers would otherwise hear the next test's results. */
    @After
    public void closeSearches() {
        for (ActivityController<SearchActivity> search : searches) {
            search.pause().stop().destroy();
        }
    }

    /** Opens the search from the library's menu. */
    ActivityController<SearchActivity> openSearch(MainActivity library) {
        shadowOf(library).clickMenuItem(R.id.action_open_search);
        // The menu click must start the search activity and nothing else first.
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        // Called only for its idle, so the search menu is built before a test reaches for its
        // items.
        menu(search.get());
        searches.add(search);
        return search;
    }

    /** Types and submits the query, runs the search it starts and returns the results. */
    static List<String> search(SearchActivity search, String query) {
        ((SearchView) menu(search).findItem(R.id.action_search).getActionView()).setQuery(query, true);
        // Submitting with true starts a SearchTaskService, which is run here right away.
        runStarted(SearchTaskService.class);
        return results(search);
    }

    /** The texts of the result rows: publication | issue and page | snippet. */
    static List<String> results(SearchActivity search) {
        // Idles so result rows posted by the service are in the adapter.
        shadowOf(getMainLooper()).idle();
        ListView list = search.findViewById(R.id.resultslist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so every result is
            // read whether or not the ListView has laid it out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.pubText)).getText() + " | " + ((TextView) row.findViewById(R.id.issueTitle)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.excerpt)).getText());
        }
        return rows;
    }

    @Test
    public void searchAcrossIssuesFiltersByPublicationAndOpensThePage() throws Exception {
        ContentServer content = new ContentServer();
        MainActivity library = AppDriver.startLibrary(content.url("library.json"), "Spring");
        ActivityController<SearchActivity> controller = openSearch(library);
        SearchActivity search = controller.get();
        // One row per issue, in the order the results list shows them.
        assertEquals("[Alpha_Weekly | Issue 2 > Page: 2 | zebra crossing, Alpha_Weekly | Issue 1 > Page: 2 | zebra crossing, "
                        + "Gamma_Daily | Summer > Page: 2 | zebra crossing, Beta_Monthly | Spring > Page: 2 | zebra crossing]",
                search(search, "zebra").toString());
        // takeRequest removes recorded requests one by one, waiting at most 10 ms each. The loop
        // ends once Issue 2's page 2 thumbnail has been requested.
        AppDriver.waitFor("the page thumbnail", () -> {
            RecordedRequest request = content.server.takeRequest(10, TimeUnit.MILLISECONDS);
            return request != null && request.getPath().equals("/pubs/alpha/t91/files/pages/thumbs/2.jpg");
        });

        ((Spinner) menu(search).findItem(R.id.action_filter).getActionView()).setSelection(1);
        // Spinner position 1 keeps only Alpha_Weekly's rows.
        assertEquals("[Alpha_Weekly | Issue 2 > Page: 2 | zebra crossing, Alpha_Weekly | Issue 1 > Page: 2 | zebra crossing]",
                results(search).toString());

        ListView list = search.findViewById(R.id.resultslist);
        // Row 1 is Issue 1, so the intent opens the t90json book at page 2.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(content.url("pubs/alpha/t90json/"), opened.getStringExtra("flipbook"));
        assertEquals(2, opened.getIntExtra("page", 0));
    }

    @Test
    public void searchMatchingAndState() throws Exception {
        ContentServer content = new ContentServer();
        ActivityController<SearchActivity> controller = openSearch(AppDriver.startLibrary(content.url("library.json"), "Spring"));
        SearchActivity search = controller.get();
        assertEquals("a word found nowhere", 0, search(search, "quokka").size());
        assertEquals("case is ignored", 4, search(search, "ZEBRA").size());
        // "crossing" starts at index 6 of "zebra crossing"; 6 - 5 = 1, so the snippet begins at
        // "ebra crossing".
        assertEquals("the snippet starts five characters before the word", "Alpha_Weekly | Issue 2 > Page: 2 | ebra crossing",
                search(search, "crossing").get(0));
        // Drains the started services so the next check sees only what the empty query starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            continue;
        }
        search.onQueryTextSubmit("");
        assertNull("an empty query starts no search", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        ((Spinner) menu(search).findItem(R.id.action_filter).getActionView()).setSelection(3);
        // Spinner position 3 keeps only Beta_Monthly's row.
        assertEquals("[Beta_Monthly | Spring > Page: 2 | ebra crossing]", results(search).toString());
        // After recreate, the new activity must show the same rows and keep the spinner at 3.
        controller.recreate();
        assertEquals("results and filter kept on recreate", "[Beta_Monthly | Spring > Page: 2 | ebra crossing]",
                results(controller.get()).toString());
        assertEquals(3, ((Spinner) menu(controller.get()).findItem(R.id.action_filter).getActionView()).getSelectedItemPosition());
    }

    @Test
    public void searchFilesAreCachedPerVersionAndSearchedOffline() throws Exception {
        ContentServer content = new ContentServer();
        MainActivity library = AppDriver.startLibrary(content.url("library.json"), "Spring");
        // The library starts the cache service when it loads; the test runs it here.
        IntentServiceController<? extends IntentService> cache = runStarted(SearchCacheService.class);
        // Each row holds a book path, a file path inside the book's local folder and the source
        // path in stubs/content. The t100 book serves its search file without the files/ prefix,
        // while the others keep it.
        String[][] cached = {
                {"pubs/alpha/t90json/", "data/search.json", "pubs/alpha/t90json/files/data/search.json"},
                {"pubs/beta/t90xml/", "data/search.xml", "pubs/beta/t90xml/files/data/search.xml"},
                {"pubs/gamma/t100/", "data/search.json", "pubs/gamma/t100/data/search.json"}};
        for (String[] file : cached) {
            // Every book's local folder is named by the md5 of its server url, under the app's
            // files directory.
            File local = new File(library.getFilesDir(), FlipbookUtils.md5(content.url(file[0])) + "/" + file[1]);
            assertArrayEquals(file[2], Files.readAllBytes(new File("stubs/content", file[2]).toPath()), Files.readAllBytes(local.toPath()));
            // Deleting the copies means a later run must write them again.
            assertTrue(local.delete());
        }
        // Runs the same service intent once more, as a later update would.
        cache.handleIntent();
        assertTrue("cached again on a later update",
                new File(library.getFilesDir(), FlipbookUtils.md5(content.url("pubs/alpha/t90json/")) + "/data/search.json").exists());

        // With the server down, the search can only use the cached files.
        content.server.shutdown();
        List<String> offline = search(openSearch(library).get(), "violin");
        // Issue 2's page 3 comes before Issue 1's, as in the online results.
        assertEquals("Alpha_Weekly | Issue 2 > Page: 3 | violin lesson", offline.get(0));
        assertEquals("Alpha_Weekly | Issue 1 > Page: 3 | violin lesson", offline.get(1));
    }

    @Test
    public void aSearchFileCutOffMidwayIsFetchedWholeNextTime() throws Exception {
        AtomicBoolean cut = new AtomicBoolean(true);
        ContentServer content = new ContentServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The normal response is changed only for Issue 1's search file, and only while
                // cut is true. It is then sent in 64-byte chunks and dropped partway through the
                // body.
                MockResponse response = super.dispatch(request);
                // The connection drops halfway through Issue 1's search file, sent chunked, while cut.
                return cut.get() && request.getPath().equals("/pubs/alpha/t90json/files/data/search.json")
                        ? response.setChunkedBody(response.getBody(), 64).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : response;
            }
        };
        MainActivity library = AppDriver.startLibrary(content.url("library.json"), "Spring");
        IntentServiceController<? extends IntentService> cache = runStarted(SearchCacheService.class);
        File local = new File(library.getFilesDir(), FlipbookUtils.md5(content.url("pubs/alpha/t90json/")) + "/data/search.json");
        // A cut-off download leaves no file behind, not even a partial one.
        assertFalse("no part kept", local.exists());

        cut.set(false);
        // With the cut lifted, the rerun must fetch the whole file, matching the source byte for
        // byte.
        cache.handleIntent();
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/pubs/alpha/t90json/files/data/search.json").toPath()),
                Files.readAllBytes(local.toPath()));
    }

    @Test
    public void manyResultsArriveOnceEach() throws Exception {
        ContentServer content = new ContentServer();
        MainActivity library = AppDriver.startLibrary(content.url("library.json"), "Spring");
        TdiPublication alpha = TdiController.getInstance().publicationWithTitle("Alpha_Weekly");
        // Adds 69 issues that all point at Issue 1's book, giving 4 + 69 = 73 issues.
        for (int i = 0; i < 69; i++) {
            alpha.addIssue("Extra " + i, new Date(0), content.url("pubs/alpha/t90json/"), "Alpha_Weekly", "#ffffff");
        }
        // The search activity is stopped and started again before searching. The count below then
        // checks that no result arrives twice.
        SearchActivity search = openSearch(library).pause().stop().start().resume().get();
        ((SearchView) menu(search).findItem(R.id.action_search).getActionView()).setQuery("o", true);
        runStarted(SearchTaskService.class);
        // "o" matches three pages in each book: 73 × 3 = 219 rows, also shown in the title.
        assertEquals("three pages of 73 issues, each once", 73 * 3, ((ListView) search.findViewById(R.id.resultslist)).getAdapter().getCount());
        assertEquals("219 Pages", search.getTitle().toString());
    }

    @Test
    public void filterNarrowsRowsToIssueTitlesAndClearingShowsAll() throws Exception {
        ContentServer content = new ContentServer();
        MainActivity library = AppDriver.startLibrary(content.url("library.json"), "Spring");
        // LibraryTest.rows maps each publication to the issue titles shown under it.
        String all = "{Alpha_Weekly=[Issue 2, Issue 1], Gamma_Daily=[Summer], Beta_Monthly=[Spring]}";
        MenuItem item = menu(library).findItem(R.id.action_filter_issues);
        // The action view is expanded first so the filter's text changes reach the list.
        item.expandActionView();
        SearchView filter = (SearchView) item.getActionView();
        // Passing false filters as the text is typed, without a submit.
        filter.setQuery("Issue 2", false);
        assertEquals("{Alpha_Weekly=[Issue 2]}", LibraryTest.rows(library).toString());
        filter.setQuery("", false);
        assertEquals(all, LibraryTest.rows(library).toString());

        filter.setQuery("sPr", false);
        assertEquals("case is ignored", "{Beta_Monthly=[Spring]}", LibraryTest.rows(library).toString());
        // Narrowing to "ISSUE 1" and then shortening to "ISSUE " must bring both Alpha issues
        // back, not filter only the rows left.
        filter.setQuery("ISSUE 1", false);
        filter.setQuery("ISSUE ", false);
        assertEquals("a shorter text widens again", "{Alpha_Weekly=[Issue 2, Issue 1]}", LibraryTest.rows(library).toString());
        filter.setQuery("", false);
        assertEquals(all, LibraryTest.rows(library).toString());
    }

    @Test
    public void removingALibraryDeletesItsIssuesFilesAndSavesTheRest() throws Exception {
        ContentServer content = new ContentServer();
        AppDriver.startLibrary(content.url("library.json"), "Spring");
        // Adds a second library without waiting for any text; the next line waits for its
        // publications instead.
        MainActivity library = AppDriver.startLibrary(content.url("old/library.json"), null);
        // Three publications from the first library and two from the old one make five.
        AppDriver.waitFor("both libraries", () -> TdiController.getInstance().getPublications().size() == 5);
        // Running the cache service creates the local folders the removal should delete, such as
        // Gamma's book folder.
        runStarted(SearchCacheService.class);
        File book = new File(library.getFilesDir(), FlipbookUtils.md5(content.url("pubs/gamma/t100/")));
        assertTrue(book.isDirectory());
        // Clears the refresh history so the wait below ends only after this refresh has written
        // last_refresh.
        LibraryTest.refreshHistory(library).edit().clear().commit();
        shadowOf(library).clickMenuItem(R.id.action_refresh);
        AppDriver.waitFor("the refresh", () -> LibraryTest.refreshHistory(library).contains("last_refresh"));

        shadowOf(library).clickMenuItem(R.id.action_remove_library);
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) library.getSupportFragmentManager().findFragmentByTag("libraries");
        RecyclerView list = firstOfType(dialog.getDialog().getWindow().getDecorView(), RecyclerView.class);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 is the first library: its id is the server's host name and its text lists its
        // publication titles.
        assertEquals(content.server.getHostName(), ((TextView) row.findViewById(R.id.id)).getText().toString());
        assertEquals("Alpha Weekly, Gamma Daily, Beta Monthly", ((TextView) row.findViewById(R.id.content)).getText().toString());
        // Removing it deletes the local folders of its issues' books.
        row.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(book.exists());
        assertEquals(content.url("old/library.json"), TdiController.getInstance().libraries.get(0).getLibraryUrl());
        // A new controller built on the activity reads the libraries back from storage, so this
        // checks what was saved, not just memory.
        List<TdiLibrary> saved = new TdiController(library).libraries;
        assertEquals(1, saved.size());
        assertEquals(content.url("old/library.json"), saved.get(0).getLibraryUrl());
        assertEquals("{Old_Alpha=[Issue 2, Issue 1], Old_Beta=[Spring]}", LibraryTest.rows(library).toString());

        // Removing the last library leaves nothing saved, no rows and the empty-library message.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(new TdiController(library).libraries.isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(LibraryTest.rows(library).isEmpty());
        assertNotNull(AppDriver.find(library.getWindow().getDecorView(), "No libraries yet. Open a library link to add one."));
    }
}

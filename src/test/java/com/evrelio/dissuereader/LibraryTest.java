/*
 * Tests that start MainActivity through AppDriver against a ContentServer serving feeds, download
 * files and issues, then check what the screen shows, what TdiController holds and saves, which
 * intents are started and which covers reach the cache. rows() idles the main looper and then
 * reads every laid-out row together with all of its issue cell titles. cachedCover and
 * refreshHistory name the cover file and the preferences the library writes, so tests can wait on
 * them or change them. Several tests delete savedLibraries.3di or clear the refresh history
 * between starts, so that one start's saved state does not carry into the next.
 */
package com.evrelio.dissuereader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.dissuereader.LibraryController.TdiController;
import com.evrelio.dissuereader.LibraryController.TdiIssue;
import com.evrelio.dissuereader.LibraryController.TdiLibrary;
import com.evrelio.dissuereader.LibraryController.TdiPublication;
import com.evrelio.dissuereader.measureableviews.MeasureableTextView;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The library screen started from a link to a served feed, download file or issue, or from the
 * saved libraries.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** The rows on screen: each publication title with the titles of its issue cells, scrolled to or not. */
    static Map<String, List<String>> rows(MainActivity library) {
        // Idling first lets queued adapter changes and layouts run, so the child rows match the
        // latest data; only rows already laid out as ListView children are read.
        shadowOf(getMainLooper()).idle();
        ListView list = library.findViewById(R.id.listView);
        Map<String, List<String>> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row holds a RecyclerView of issue cells; cells are bound one by one into fresh
            // holders rather than read from laid-out children, so cells scrolled out of view are
            // still counted.
            RecyclerView.Adapter<RecyclerView.ViewHolder> cells = ((RecyclerView) row.findViewById(R.id.list)).getAdapter();
            List<String> titles = new ArrayList<>();
            for (int j = 0; j < cells.getItemCount(); j++) {
                // A row with two issues gives two bindings here, at positions 0 and 1, in adapter
                // order.
                RecyclerView.ViewHolder cell = cells.createViewHolder(row.findViewById(R.id.list), 0);
                cells.bindViewHolder(cell, j);
                titles.add(((TextView) cell.itemView.findViewById(R.id.cell_title)).getText().toString());
            }
            // The LinkedHashMap keeps screen order, so toString gives e.g. "{Alpha_Weekly=[Issue
            // 2, Issue 1], ...}"; a second row with the same title would replace the first.
            rows.put(((TextView) row.findViewById(R.id.row_title)).getText().toString(), titles);
        }
        return rows;
    }

    /** Where the library keeps the cover downloaded from that address. */
    static File cachedCover(Context context, String url) {
        // The file name is the md5 of the whole URL plus ".jpg", so the same path on another
        // server host or port maps to a different file.
        return new File(context.getCacheDir(), FlipbookUtils.md5(url) + ".jpg");
    }

    /** Holds the time of the last library update. */
    static SharedPreferences refreshHistory(Context context) {
        // Tests read and write the "last_refresh" key here as milliseconds, and use its presence
        // to tell when an update has run.
        return context.getSharedPreferences("refreshhistory", Context.MODE_PRIVATE);
    }

    @Test
    public void feedInEachLayoutShowsItsPublicationsAndIsSaved() throws Exception {
        ContentServer content = new ContentServer();
        // Each entry holds a feed path, the rows it must give, and a cover URL that must end up
        // cached: the current JSON layout, an older JSON layout and an XML layout.
        String[][] layouts = {
                {"library.json", "{Alpha_Weekly=[Issue 2, Issue 1], Gamma_Daily=[Summer], Beta_Monthly=[Spring]}",
                        "pubs/gamma/t100/pages/mobile/1.jpg"},
                {"old/library.json", "{Old_Alpha=[Issue 2, Issue 1], Old_Beta=[Spring]}",
                        "pubs/beta/t90xml/files/pages/smartphone/1.jpg"},
                {"xml/library.xml", "{Xml_Alpha=[Issue 2, Issue 1], Xml_Beta=[Spring]}",
                        "pubs/beta/t90xml/files/pages/smartphone/1.jpg"}};
        for (String[] layout : layouts) {
            MainActivity library = AppDriver.startLibrary(content.url(layout[0]), "Spring");
            // The expected orders are not alphabetical (Gamma_Daily before Beta_Monthly), so rows
            // are neither sorted by title nor by issue name.
            assertEquals(layout[0], layout[1], rows(library).toString());
            File cover = cachedCover(library, content.url(layout[2]));
            // Covers download apart from the rows, so the test polls for the file instead of
            // checking it at once.
            AppDriver.waitFor("the cover " + layout[2], cover::exists);

            List<TdiLibrary> saved = new TdiController(library).libraries;
            assertEquals(1, saved.size());
            assertEquals(content.url(layout[0]), saved.get(0).getLibraryUrl());
            // The saved publication list is a ", "-joined string; for library.json it must split
            // into 3, one per row.
            assertEquals(rows(library).size(), saved.get(0).publicationlist().split(", ").length);

            Intent spring = AppDriver.tapIssue(library, "Spring");
            // In all three layouts "Spring" leads to the same beta issue folder, which is passed
            // as the "flipbook" extra.
            assertEquals(content.url("pubs/beta/t90xml/"), spring.getStringExtra("flipbook"));
            // Removing the saved file and the cover lets the next layout start with no saved
            // library and download its cover afresh; assertTrue makes a missing file fail the
            // test.
            assertTrue(new File(library.getFilesDir(), "savedLibraries.3di").delete());
            cover.delete();
        }
    }

    @Test
    public void savedLibrariesShowAfterRestartAndRefreshAfterTenMinutes() throws Exception {
        ContentServer content = new ContentServer();
        MainActivity first = AppDriver.startLibrary(content.url("library.json"), "Issue 2");
        TdiPublication alpha = TdiController.getInstance().publicationWithTitle("Alpha_Weekly");
        // Removing Issue 2 locally and saving makes the saved copy differ from the feed, so the
        // later starts show which one the screen uses.
        alpha.removeIssue(alpha.getIssue("Issue 2"), true);
        TdiController.getInstance().saveToDisk(first);

        // One minute old is inside the ten-minute window, so the next start must not fetch the
        // feed; commit writes at once, before that start reads it.
        long recent = System.currentTimeMillis() - 60_000;
        refreshHistory(first).edit().putLong("last_refresh", recent).commit();
        // Draining what is already recorded leaves only requests made by the second start for the
        // check below.
        while (content.server.takeRequest(10, TimeUnit.MILLISECONDS) != null) {
            // what the first start asked for; a cover may still be loading after this
        }
        // A null link starts from the saved libraries alone.
        MainActivity second = AppDriver.startLibrary(null, "Issue 1");
        // The pause gives any feed request time to reach the server before the recorded requests
        // are checked.
        Thread.sleep(300);
        assertEquals("[Issue 1]", rows(second).get("Alpha_Weekly").toString());
        for (RecordedRequest request; (request = content.server.takeRequest(10, TimeUnit.MILLISECONDS)) != null; ) {
            assertFalse(request.getPath(), request.getPath().startsWith("/library.json"));
        }
        // No refresh ran, so the stored time is still the one written above.
        assertEquals(recent, refreshHistory(first).getLong("last_refresh", 0));

        // Eleven minutes is past the ten-minute window, so this start refreshes, Issue 2 comes
        // back from the feed and a newer time is stored.
        long old = System.currentTimeMillis() - 11 * 60_000;
        refreshHistory(first).edit().putLong("last_refresh", old).commit();
        MainActivity third = AppDriver.startLibrary(null, "Issue 2");
        assertEquals("[Issue 2, Issue 1]", rows(third).get("Alpha_Weekly").toString());
        AppDriver.waitFor("the refresh time", () -> refreshHistory(first).getLong("last_refresh", 0) > old);
    }

    @Test
    public void downloadFileAddsItsLibraryAndOpensTheNamedIssue() throws Exception {
        ContentServer content = new ContentServer();
        MainActivity library = AppDriver.startLibrary(content.url("pubs/alpha/t90json/files/data/download.xml"), "Issue 1");
        // The download file points at library.json, so that feed, not the link itself, becomes the
        // one saved library.
        AppDriver.waitFor("the library saved", () -> new TdiController(library).libraries.size() == 1);
        assertEquals(content.url("library.json"), new TdiController(library).libraries.get(0).getLibraryUrl());
        AppDriver.waitFor("the issue to open", () -> shadowOf(library).peekNextStartedActivity() != null);
        Intent opened = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The data URI uses the viewflipbook scheme with the host and no port, while the extras
        // keep the full http URLs.
        assertEquals("viewflipbook://" + content.server.getHostName() + "/pubs/alpha/t90json/", opened.getDataString());
        assertEquals(content.url("pubs/alpha/t90json/"), opened.getStringExtra("flipbook"));
        assertEquals(content.url("pubs/alpha/t90json/files/data/bookinfo.json"), opened.getStringExtra("bookinfoUrl"));
        // After another second of looper time no second activity has started, so the issue opens
        // only once.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("opened once", shadowOf(library).getNextStartedActivity());
    }

    @Test
    public void secureLinksKeepTheirScheme() throws Exception {
        // Port 1 is unreachable, yet the saved library URL must keep https.
        String secure = "https://localhost:1/";
        AppDriver.startLibrary(secure + "library.json", null);
        assertEquals(secure + "library.json", TdiController.getInstance().libraries.get(0).getLibraryUrl());

        // Unreachable, the download file falls back to its issue.
        AppDriver.startLibrary(secure + "pubs/alpha/t90json/files/data/download.xml", null);
        // With the download file unreachable, the issue is built from the link path and kept under
        // the "nourl" library, named by its folder.
        AppDriver.waitFor("the issue of the download file", () -> TdiController.getInstance().libraryExists("nourl") != null);
        TdiIssue issue = TdiController.getInstance().libraryExists("nourl").publicationWithTitle("    ").getIssue("t90json");
        // The issue URL keeps https and is cut back to the issue folder.
        assertEquals(secure + "pubs/alpha/t90json/", issue.url);
    }

    @Test
    public void singleIssueLinkAddsItUnderTheOneIssueLibrary() throws Exception {
        ContentServer content = new ContentServer();
        // The page name and query are dropped, leaving the issue folder as its URL and "t90json"
        // as its title.
        MainActivity library = AppDriver.startLibrary(content.url("pubs/alpha/t90json/index.html?page=2"), "t90json");
        TdiLibrary single = TdiController.getInstance().libraryExists("nourl");
        TdiIssue issue = single.publicationWithTitle("    ").getIssue("t90json");
        assertEquals(content.url("pubs/alpha/t90json/"), issue.url);
        Intent opened = AppDriver.tapIssue(library, "t90json");
        assertEquals(content.url("pubs/alpha/t90json/files/data/bookinfo.json"), opened.getStringExtra("bookinfoUrl"));
    }

    @Test
    public void xmlFeedRefreshFollowsTheChangedFile() throws Exception {
        // A one-element array lets the dispatcher see the body set later; while null, the normal
        // file is served.
        String[] changed = {null};
        ContentServer content = new ContentServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                boolean feed = changed[0] != null && request.getPath().startsWith("/xml/library.xml");
                return feed ? new MockResponse().setBody(changed[0]) : super.dispatch(request);
            }
        };
        MainActivity library = AppDriver.startLibrary(content.url("xml/library.xml"), "Spring");
        TdiIssue first = TdiController.getInstance().publicationWithTitle("Xml_Alpha").getIssue("Issue 1");

        // Xml_Beta is gone, Xml_Gamma is new and comes first, and the last, Xml_Alpha, lost Issue 2.
        String publication = "<item sTitle=\"%s\"><item sTitle=\"%s\" sURL=\"%s\" sDate=\"2019-05-01\"/></item>";
        changed[0] = "<menu>" + String.format(publication, "Xml_Gamma", "Summer", content.url("pubs/gamma/t100/index.html"))
                + String.format(publication, "Xml_Alpha", "Issue 1", content.url("pubs/alpha/t90json/index.html")) + "</menu>";
        // Clearing the history lets the wait below see the refresh end by the key coming back.
        refreshHistory(library).edit().clear().commit();
        // The refresh reads the feed on this thread, between two idles, so no layout runs while
        // the lists change; the rows are told of the change when it ends.
        List<Runnable> refresh = new ArrayList<>();
        // The menu click's background work is captured instead of run, and the executor is
        // restored so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(refresh::add);
        shadowOf(library).clickMenuItem(R.id.action_refresh);
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(getMainLooper()).idle();
        // The captured work runs on the test thread only after the main looper has idled.
        refresh.forEach(Runnable::run);
        AppDriver.waitFor("the refresh", () -> refreshHistory(library).contains("last_refresh"));
        // Xml_Beta is gone, and the Xml_Alpha row stays ahead of the new Xml_Gamma though the feed
        // lists Gamma first.
        assertEquals("{Xml_Alpha=[Issue 1], Xml_Gamma=[Summer]}", rows(library).toString());
        assertSame("the issue kept, not removed and made again", first,
                TdiController.getInstance().publicationWithTitle("Xml_Alpha").getIssue("Issue 1"));
    }

    @Test
    public void unreachableOrMalformedFeedLeavesTheScreenUsable() throws Exception {
        ContentServer content = new ContentServer();
        // One link points at a closed port, the other at a malformed feed.
        for (String link : new String[] {"http://localhost:1/library.json", content.url("badfeed/library.json")}) {
            // Cleared before each start so the wait sees this start's update, not an earlier one.
            refreshHistory(RuntimeEnvironment.getApplication()).edit().clear().commit();
            MainActivity library = AppDriver.startLibrary(link, null);
            // A failed update still records a refresh time, which is what this waits for.
            AppDriver.waitFor("the update of " + link, () -> refreshHistory(library).contains("last_refresh"));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The loading blocker must be hidden, the list empty and the activity left open.
            assertEquals(View.GONE, library.findViewById(R.id.loadingBlocker).getVisibility());
            assertTrue(rows(library).isEmpty());
            assertFalse(library.isFinishing());
            new File(library.getFilesDir(), "savedLibraries.3di").delete();
        }
    }

    @Test
    public void feedRules() throws Exception {
        ContentServer content = new ContentServer();
        AppDriver.startLibrary(content.url("feedrules/library.json"), "Undated");
        List<TdiPublication> publications = TdiController.getInstance().getPublications();
        // The feedrules feed has several publications, but only one keeps an issue that is shown.
        assertEquals("only publications with a shown issue", 1, publications.size());
        List<String> titles = new ArrayList<>();
        for (TdiIssue issue : publications.get(0).getIssueList()) {
            titles.add(issue.title);
        }
        assertEquals("newest first; a timestamp wins over the date; unpublished, unflagged and bare links hidden",
                "[Undated, Dash, Utc, Stamp]", titles.toString());
        TdiIssue undated = publications.get(0).getIssue("Undated");
        // The space in the folder name is percent-encoded and the URL ends at the issue folder.
        assertEquals(content.url("pubs/my%20issue/"), undated.url);
        assertEquals(8f, undated.version, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCellShowsOnlyItsOwnCoverAndACoverNotSavedIsFetchedAgain() throws Exception {
        // An AtomicBoolean because dispatch runs on the server's thread while the test changes it.
        AtomicBoolean broken = new AtomicBoolean(true);
        ContentServer content = new ContentServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Issue 1's cover comes as a page that is no image while broken.
                return broken.get() && request.getPath().equals("/pubs/alpha/t90json/files/pages/smartphone/1.jpg")
                        ? new MockResponse().setBody("<html>Not found</html>") : super.dispatch(request);
            }
        };
        MainActivity library = AppDriver.startLibrary(content.url("library.json"), "Issue 1");
        File issue1 = cachedCover(library, content.url("pubs/alpha/t90json/files/pages/smartphone/1.jpg"));
        // Issue 2's cover must be on disk before the two binds below.
        AppDriver.waitFor("Issue 2's cover", cachedCover(library, content.url("pubs/alpha/t91/files/pages/smartphone/1.jpg"))::exists);

        // One cell bound to Issue 2 and at once to Issue 1, as in a fast scroll.
        RecyclerView alpha = ((ListView) library.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.list);
        IssueListAdapter cells = (IssueListAdapter) alpha.getAdapter();
        IssueListAdapter.ViewHolder cell = cells.createViewHolder(alpha, 0);
        // The private task field holds the AsyncTask each bind starts, read by reflection to wait
        // on both loads.
        Field task = TdiWebImageView.class.getDeclaredField("task");
        task.setAccessible(true);
        // Position 0 is Issue 2 and position 1 is Issue 1, following the row order [Issue 2, Issue
        // 1].
        cells.bindViewHolder(cell, 0);
        AsyncTask<?, ?, ?> issue2Load = (AsyncTask<?, ?, ?>) task.get(cell.imageVIew);
        cells.bindViewHolder(cell, 1);
        AsyncTask<?, ?, ?> issue1Load = (AsyncTask<?, ?, ?>) task.get(cell.imageVIew);
        AppDriver.waitFor("both loads", () -> issue2Load.getStatus() == AsyncTask.Status.FINISHED
                && issue1Load.getStatus() == AsyncTask.Status.FINISHED);
        // A null bitmap means Issue 2's finished load drew nothing onto the rebound cell, and
        // Issue 1's non-image body gave no picture.
        assertNull("no cover of Issue 2 on Issue 1's cell", ((BitmapDrawable) cell.imageVIew.getDrawable()).getBitmap());
        assertFalse("no empty file kept for Issue 1's cover", issue1.exists());

        broken.set(false);
        // rows() binds every cell again, which starts a new fetch of Issue 1's cover now that the
        // server answers normally.
        rows(library);
        // Checking the length, not mere existence, requires a non-empty file.
        AppDriver.waitFor("Issue 1's cover fetched again", () -> issue1.length() > 0);
    }

    @Test
    public void cellTitleKeepsItsSizeInPixelsAfterALayout() throws Exception {
        ContentServer content = new ContentServer();
        MainActivity library = AppDriver.startLibrary(content.url("library.json"), "Spring");
        MeasureableTextView title = (MeasureableTextView) AppDriver.find(library.getWindow().getDecorView(), "Spring");
        // A new layout pass with 100 ms of looper time must leave the recorded size equal to the
        // view's real size.
        title.requestLayout();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(title.getWidth() > 0);
        // Compared as "WxH" strings so a failure shows both sizes side by side.
        assertEquals(title.getWidth() + "x" + title.getHeight(), title.width + "x" + title.height);
    }
}

/*
 * Tests that load books of template 90 (JSON and XML), 91 and 100 through BookInfo from a
 * ContentServer, as the reader and the library's download call it. Reader records BookInfoDelegate
 * calls as names in order, plus the colours, paths and failure message it is given; Downloader
 * counts BookInfoDownloadDelegate results and keeps every progress value. open builds a BookInfo
 * on the issue's files directory, starts loading and polls until "ready" or "failed", after which
 * assertSampleBook checks what the sample books share. AppDriver.resetApp runs before each test.
 */
package com.evrelio.nativeapp.bookinfo;

import static org.junit.Assert.*;

import android.content.Context;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo.Feature;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDelegate;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDownloadDelegate;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookinfoPreloadCallback;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu.ContentsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * Books of template 90 (JSON and XML) and 91 loaded through BookInfo as the reader and the
 * library's download call it.
 */
@RunWith(RobolectricTestRunner.class)
public class BookInfoTest {
    /**
     * Compared as a set with the book's enabled features, so their order does not matter.
     */
    static final EnumSet<Feature> SAMPLE_FEATURES = EnumSet.of(Feature.SHARING, Feature.THUMBNAILS, Feature.CONTENTS,
            Feature.PRINT, Feature.SEARCH, Feature.BOOKMARKS);

    /** Stands where FlipbookActivity stands: records the calls it gets. */
    static class Reader implements BookInfoDelegate {
        /**
         * Call names in arrival order, so tests can check order and count, e.g. "start" first and
         * "read" before "ready".
         */
        final List<String> calls = new ArrayList<>();
        final boolean online;
        /**
         * message holds the text of the last failure; preloader and background hold the local
         * paths handed over.
         */
        String message, preloader, background;
        int backgroundColour, preloaderColour;

        /**
         * online is what networkAvailable returns; false lets a test load a book with the network
         * off.
         */
        Reader(boolean online) {
            this.online = online;
        }

        public Context getBookContext(BookInfo book) {
            return RuntimeEnvironment.getApplication();
        }

        public String getFilesDirectoryForFlipbook(String flipbook) {
            // Uses the same static helper as the code under test, so both agree on the directory.
            return BookInfo.getFilesDirectoryForFlipbook(flipbook, RuntimeEnvironment.getApplication());
        }

        public boolean networkAvailable() {
            return online;
        }

        public void BookinfoDidStartReadingXml(BookInfo book) {
            calls.add("start");
        }

        public void bookinfoRetrievedBackgroundImageWithLocalPath(String path, BookInfo book) {
            background = path;
        }

        public void BookinfoRetrievedBackgroundColor(int colour, BookInfo book) {
            backgroundColour = colour;
        }

        public void BookinfoRetrievedPreloaderImageWithLocalPath(String path, BookInfo book) {
            preloader = path;
        }

        public void BookinfoRetrievedPreloaderTextColor(int colour, BookInfo book) {
            preloaderColour = colour;
        }

        public void BookinfoFinishedPreloadingPages(int preCacheAmount, BookInfo book) {
            calls.add("ready");
        }

        public void BookinfoDidFinishReadingXml(BookInfo book) {
            calls.add("read");
        }

        public void BookinfoFailedToReadXml(BookInfo book, String message) {
            calls.add("failed");
            this.message = message;
        }

        public void magazineIsNotValidForBookinfo(BookInfo book) {
            calls.add("invalid");
        }

        /**
         * Page downloads are not recorded; no test here checks them.
         */
        public void BookinfoFinishedDownloadingPage(int index, BookInfo book) {
        }
    }

    /** Stands where TdiIssue stands for a download. */
    static class Downloader implements BookInfoDownloadDelegate {
        /**
         * Every progress value in order; tests check it never falls and ends at 100.
         */
        final List<Float> progress = new ArrayList<>();
        /**
         * Both network and disk-space failures add to failed, so one count covers either.
         */
        int completed, failed;

        public void bookInfoUpdatingProgress(float value, BookInfo book) {
            progress.add(value);
        }

        public void bookInfoDownloadCompleted(BookInfo book) {
            completed++;
        }

        public void bookInfoDownloadFailedNetwork(BookInfo book) {
            failed++;
        }

        public void bookInfoDownloadFailedDiskSpace(BookInfo book) {
            failed++;
        }

        public boolean networkAvailable() {
            return true;
        }

        public Context getContext() {
            return RuntimeEnvironment.getApplication();
        }
    }

    /** Opens a book as FlipbookActivity does and waits until it is ready or has failed. */
    static BookInfo open(String bookinfoUrl, String issueUrl, Reader reader) {
        // The files directory is taken from issueUrl, not from bookinfoUrl.
        BookInfo book = new BookInfo(bookinfoUrl, BookInfo.getFilesDirectoryForFlipbook(issueUrl, RuntimeEnvironment.getApplication()), true);
        book.startLoadingWithDelegate(reader);
        // Waiting for either end call lets a failing book end the wait as well as a good one.
        AppDriver.waitFor(bookinfoUrl, () -> reader.calls.contains("ready") || reader.calls.contains("failed"));
        return book;
    }

    static List<String> types(Page page) {
        List<String> types = new ArrayList<>();
        for (InteractiveItem item : page.getInteractiveItems()) {
            types.add(item.getType());
        }
        return types;
    }

    static List<String> titles(List<ContentsItem> items) {
        List<String> titles = new ArrayList<>();
        for (ContentsItem item : items) {
            // Each entry reads "title@page", e.g. "Zebra@2", so title and page are checked
            // together.
            titles.add(item.getTitle() + "@" + item.getPage());
        }
        return titles;
    }

    /** What every sample book has: its calls, 3 pages of 480x640, menu, search and features. */
    static void assertSampleBook(BookInfo book, Reader reader) {
        assertEquals("start", reader.calls.get(0));
        // The book is read before its pages are ready.
        assertTrue(reader.calls.toString(), reader.calls.indexOf("read") < reader.calls.indexOf("ready"));
        // "ready" arrives exactly once.
        assertEquals(reader.calls.toString(), 1, Collections.frequency(reader.calls, "ready"));
        assertEquals(0xFFDDDDDD, reader.backgroundColour);
        assertEquals(0xFF222222, reader.preloaderColour);
        // The preloader path must point at a real file on disk.
        assertTrue(new File(reader.preloader).isFile());
        assertEquals(3, book.getPages().size());
        for (Page page : book.getPages()) {
            assertEquals(480, page.getOrgPageWidth());
            assertEquals(640, page.getOrgPageHeight());
        }
        assertEquals(Arrays.asList("Cover@1", "Zebra@2", "Back@3"), titles(book.getContentsMenu().getItems()));
        // One hit for "zebra", on page 2, the page the contents menu names "Zebra".
        assertEquals(1, book.getSearchProvider().findStringInData("zebra").size());
        assertEquals(2, book.getSearchProvider().findStringInData("zebra").get(0).pageNumber);
        assertFalse(book.isBannersEnabled());
        // copyOf turns whatever collection comes back into an EnumSet so equals compares members
        // only.
        assertEquals(SAMPLE_FEATURES, EnumSet.copyOf(book.getEnabledFeatures()));
        assertFalse(book.isRightToLeft());
        assertFalse(book.isUserLoginEnabled());
    }

    @Before
    public void newApp() {
        AppDriver.resetApp();
    }

    @Test
    public void loadsABookOfEachKind() throws Exception {
        ContentServer content = new ContentServer();

        Reader reader = new Reader(true);
        // The JSON book of template 90; the same issue folder is given as the issue URL.
        BookInfo book = open(content.url("pubs/alpha/t90json/files/data/bookinfo.json"), content.url("pubs/alpha/t90json/"), reader);
        assertSampleBook(book, reader);
        assertEquals(BookInfo.SkinTheme.LIGHT_THEME, book.getSkinTheme());
        assertEquals(0xFFFFFFFF, book.getFeaturePanelIconColor());
        assertEquals(0xFF333333, book.getFeaturePanelBackgroundColor());
        assertEquals(Arrays.asList("wpg"), types(book.getPage(0)));
        assertEquals(Arrays.asList("hot", "info"), types(book.getPage(1)));
        assertEquals("Info text", book.getPage(1).getInteractiveItems().get(1).getTextContent());
        assertEquals(Arrays.asList("img"), types(book.getPage(2)));
        assertEquals(2, book.getPage(2).getInteractiveItems().get(0).getGalleryItems().size());

        // The XML book, asked for as bookinfo.json as a search result or link asks for it.
        reader = new Reader(true);
        // The XML book is asked for by a bookinfo.json URL, yet must load the same sample content.
        book = open(content.url("pubs/beta/t90xml/files/data/bookinfo.json"), content.url("pubs/beta/t90xml/"), reader);
        assertSampleBook(book, reader);
        assertEquals(BookInfo.SkinTheme.DARK_THEME, book.getSkinTheme());
        assertEquals(Arrays.asList("wpg"), types(book.getPage(0)));
        assertEquals(Arrays.asList("hot", "info"), types(book.getPage(1)));
        InteractiveItem gallery = book.getPage(2).getInteractiveItems().get(0);
        assertEquals("A slate picture", gallery.getGalleryItems().get(0).description);
        assertEquals("An olive picture", gallery.getGalleryItems().get(1).description);
        assertEquals("Detail", book.getContentsMenu().getItems().get(1).getChildren().get(0).getTitle());

        reader = new Reader(true);
        BookInfo t91 = open(content.url("pubs/alpha/t91/files/data/bookinfo.json"), content.url("pubs/alpha/t91/"), reader);
        assertSampleBook(t91, reader);
        assertEquals(BookInfo.SkinTheme.LIGHT_THEME, t91.getSkinTheme());
        assertEquals(Arrays.asList("wpg", "info"), types(t91.getPage(0)));
        // Page 2's items of the t91 book become ready after the book does, so the test polls for
        // them.
        AppDriver.waitFor("the items of page 2", () -> t91.getPage(1).interativeItemsReady());
        assertEquals(Arrays.asList("img", "hot"), types(t91.getPage(1)));
    }

    @Test
    public void aBookThatCannotBeReadFailsWithAMessage() throws Exception {
        ContentServer content = new ContentServer();
        // Each entry pairs an issue path with a fragment its failure message must contain.
        String[][] books = {{"pubs/none/", "could not be read"}, {"badjson/pubs/alpha/t90json/", "could not be read"},
                {"nokey/pubs/alpha/t90json/", "value040"}, {"t100nokey/pubs/gamma/t100/", "pageCount"}};
        for (String[] issue : books) {
            Reader reader = new Reader(true);
            open(content.url(issue[0] + "files/data/bookinfo.json"), content.url(issue[0]), reader);
            // "failed" must be the last call, with no "ready" at all.
            assertEquals(issue[0], "failed", reader.calls.get(reader.calls.size() - 1));
            assertFalse(issue[0], reader.calls.contains("ready"));
            assertTrue(reader.message, reader.message.contains(issue[1]));
        }
    }

    @Test
    public void xmlBookinfoRules() throws Exception {
        Reader reader = new Reader(true);
        String issue = new ContentServer().url("xmlrules/pubs/beta/t90xml/");
        // Here the XML file is asked for by its own name.
        BookInfo book = open(issue + "files/data/bookinfo.xml", issue, reader);
        assertEquals(BookInfo.SkinTheme.LIGHT_THEME, book.getSkinTheme());
        assertTrue(book.isRightToLeft());
        assertEquals(BookInfo.UserLoginType.LOGIN_START, book.getUserLoginType());
        assertTrue(book.isBannersEnabled());
        assertEquals(1, book.banners.size());
        assertEquals("https://example.org/b", book.banners.get(0).link);
        assertEquals(300, book.getPage(1).getOrgPageWidth());
        // The info box is on its page once, however many items follow it.
        assertEquals(Arrays.asList("info"), types(book.getPage(0)));
        // Only one item sits on page 1, and it keeps its text.
        assertEquals("Info text", book.getPage(0).getInteractiveItems().get(0).getTextContent());
        assertEquals(Arrays.asList("img", "wpg"), types(book.getPage(1)));
        InteractiveItem gallery = book.getPage(1).getInteractiveItems().get(0);
        assertEquals("first", gallery.getGalleryItems().get(0).description);
        assertEquals("second", gallery.getGalleryItems().get(1).description);
    }

    @Test
    public void aFileCutShortIsDownloadedAgain() throws Exception {
        // The first answer for each preloader breaks off halfway through its body.
        Set<String> cut = ConcurrentHashMap.newKeySet();
        ContentServer content = new ContentServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = super.dispatch(request);
                if (request.getPath().endsWith("/pl.png") && cut.add(request.getPath())) {
                    // The body is sent in 32-byte chunks and the connection drops partway, so the
                    // first download of each preloader is incomplete.
                    response.setChunkedBody(response.getBody(), 32).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                return response;
            }
        };
        for (String issue : new String[] {"pubs/alpha/t90json/", "pubs/alpha/t91/"}) {
            Reader reader = new Reader(true);
            open(content.url(issue + "files/data/bookinfo.json"), content.url(issue), reader);
            // The saved preloader must match the stub file's full length, which holds only if the
            // cut file was fetched again.
            assertEquals(issue, new File("stubs/content/" + issue + "files/assets/preloader/pl.png").length(), new File(reader.preloader).length());
        }
        // Both preloaders were cut once each.
        assertEquals(2, cut.size());
    }

    @Test
    public void versionCheckFindsEachKindOnItsPort() throws Exception {
        ContentServer content = new ContentServer();
        // Each entry holds a link, the version expected and the base URL expected; the t100 base
        // is the issue folder without "files/".
        String[][] books = {{"pubs/alpha/t91/", "91", "pubs/alpha/t91/files/"}, {"pubs/alpha/t90json/index.html", "90", "pubs/alpha/t90json/files/"},
                {"pubs/beta/t90xml/files/data/bookinfo.xml", "70", "pubs/beta/t90xml/files/"}, {"pubs/gamma/t100/", "100", "pubs/gamma/t100/"}};
        for (String[] book : books) {
            List<String> found = new ArrayList<>();
            new BookInfo(content.url(book[0]), BookInfo.getFilesDirectoryForFlipbook(book[0], RuntimeEnvironment.getApplication()), false)
                    .preloadBookInfo(new BookinfoPreloadCallback() {
                        @Override
                        public void success(String url, String localPath, String baseUrl, int version) {
                            // Collects version, base URL and whether the local file exists, so one
                            // list compare checks all three.
                            found.addAll(Arrays.asList(String.valueOf(version), baseUrl, String.valueOf(new File(localPath).isFile())));
                        }

                        @Override
                        public void fail() {
                            found.add("failed");
                        }
                    });
            // Waits until either callback has added something.
            AppDriver.waitFor(book[0], () -> !found.isEmpty());
            assertEquals(Arrays.asList(book[1], content.url(book[2]), "true"), found);
        }
    }

    @Test
    public void aDownloadedBookLoadsWithoutTheNetwork() throws Exception {
        ContentServer content = new ContentServer();
        Context context = RuntimeEnvironment.getApplication();
        String issue = content.url("pubs/alpha/t91/");
        String paused = content.url("pubs/alpha/t90json/");
        Downloader download = new Downloader();
        Downloader pausedDownload = new Downloader();
        BookInfo stopped = new BookInfo(paused + "files/data/bookinfo.json", BookInfo.getFilesDirectoryForFlipbook(paused, context), false);
        // This download is started and then stopped; afterwards it must not count as downloading.
        stopped.startLoadingWithDownloadDelegate(pausedDownload);
        new BookInfo(issue + "files/data/bookinfo.json", BookInfo.getFilesDirectoryForFlipbook(issue, context), false)
                .startLoadingWithDownloadDelegate(download);
        // Right after starting, the other issue already counts as downloading.
        assertTrue(BookInfo.isFlipbookDownloading(issue, context));
        stopped.stopTasks();
        assertFalse(BookInfo.isFlipbookDownloading(paused, context));

        // Waits for either outcome, then requires success.
        AppDriver.waitFor("the download", () -> download.completed > 0 || download.failed > 0);
        assertEquals(0, download.failed);
        // Progress ends at exactly 100 and never goes down along the way.
        assertEquals(100f, download.progress.get(download.progress.size() - 1), 0);
        for (int i = 1; i < download.progress.size(); i++) {
            assertTrue(download.progress.toString(), download.progress.get(i - 1) <= download.progress.get(i));
        }
        assertTrue(BookInfo.isFlipbookDownloaded(issue, context));
        assertFalse(BookInfo.isFlipbookDownloading(issue, context));

        // With the server shut down and Reader(false), the book can only load from what was
        // downloaded.
        content.server.shutdown();
        Reader reader = new Reader(false);
        BookInfo book = open(issue + "files/data/bookinfo.json", issue, reader);
        assertEquals(reader.calls.toString(), "ready", reader.calls.get(reader.calls.size() - 1));
        assertEquals(3, book.getPages().size());
        // Page 3's large image is a real file from the download.
        assertTrue(new File(book.getPage(2).getLargeImagePath()).isFile());
        AppDriver.waitFor("the items of page 1", () -> book.getPage(0).interativeItemsReady());
        assertEquals(Arrays.asList("wpg", "info"), types(book.getPage(0)));
        // One completion for the finished download and no outcome at all for the stopped one.
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(download.completed, pausedDownload.completed, pausedDownload.failed));
        assertFalse(BookInfo.isFlipbookDownloaded(paused, context));
        // The stopped download is not marked downloaded and left no large image of page 1.
        assertFalse(new File(BookInfo.getFilesDirectoryForFlipbook(paused, context) + "files/pages/large/1.jpg").exists());
    }
}

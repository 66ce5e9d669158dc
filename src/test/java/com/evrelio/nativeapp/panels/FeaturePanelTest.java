/*
 * Robolectric tests that serve a book from a ContentServer, open it in the reader, press a
 * feature-panel button by its label and check the dialog, page or intent that follows. open sets
 * the content, controller and reader fields that every other helper reads, so each served-book
 * test calls it first. Two shadows replace printing: PrintSpy keeps each print job's name in a
 * static list that tests clear before printing, and PrintWebView remembers the last web view given
 * HTML and hands out an adapter that does nothing. The last tests drive PrintDialog and
 * SearchProvider directly, with no served book.
 */
package com.evrelio.nativeapp.panels;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.SearchProvider;
import com.evrelio.nativeapp.tdiflipbook.dialogs.PrintDialog;
import com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool.ClippingToolView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each feature of the reader's feature panel, opened from its button on a served book.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FeaturePanelTest.PrintSpy.class, FeaturePanelTest.PrintWebView.class})
public class FeaturePanelTest {
    private ContentServer content;
    private ActivityController<FlipbookActivity> controller;
    private FlipbookActivity reader;

    /** Records the jobs handed to the print manager. */
    @Implements(PrintManager.class)
    public static class PrintSpy {
        /**
         * Static, so it outlives a single test; each test that reads it clears it first.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // No job object is returned; the tests need only the name.
            return null;
        }
    }

    /** Remembers the last WebView given a document, and gives it a print adapter as a browser would. */
    @Implements(WebView.class)
    public static class PrintWebView extends ShadowWebView {
        /**
         * Static and overwritten by every loadDataWithBaseURL, so it points at whichever web view
         * was given HTML last.
         */
        static PrintWebView last;
        @RealObject
        WebView view;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Calling the parent keeps ShadowWebView's record, which the print test reads through
            // getLastLoadDataWithBaseURL.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            last = this;
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            // The layout and write callbacks are empty; PrintSpy never calls them, it only records
            // the name.
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c, LayoutResultCallback r, Bundle b) {
                }

                @Override
                public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c, WriteResultCallback r) {
                }
            };
        }
    }

    // Serves the feed, taps the titled issue in the library and opens it, then waits for buttons,
    // since they appear only after the book loads.
    private void open(String feed, String title) throws Exception {
        content = new ContentServer();
        controller = AppDriver.openReader(AppDriver.tapIssue(AppDriver.startLibrary(content.url(feed), title), title));
        reader = controller.get();
        AppDriver.waitFor("the feature panel", () -> !buttons().isEmpty());
    }

    private List<String> buttons() {
        // The buttons are the children of featureHolder's first child, each a Button whose text is
        // its label.
        ViewGroup row = (ViewGroup) ((ViewGroup) reader.findViewById(R.id.featureHolder)).getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            names.add(((Button) row.getChildAt(i)).getText().toString());
        }
        return names;
    }

    // The label must be one of buttons(); otherwise indexOf gives -1 and no child is found. Idling
    // after the click runs what the panel posts.
    private void press(String feature) {
        ViewGroup row = (ViewGroup) ((ViewGroup) reader.findViewById(R.id.featureHolder)).getChildAt(0);
        row.getChildAt(buttons().indexOf(feature)).performClick();
        shadowOf(getMainLooper()).idle();
    }

    // Panels are fragments found by tag; the wait covers their being added after the press.
    private DialogFragment panel(String tag) {
        AppDriver.waitFor(tag, () -> reader.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // Pages are counted from 1 here and by getCurrentPage, while goToPage takes a zero-based
    // index: goTo(2) calls goToPage(1).
    private void goTo(int page) {
        reader.goToPage(page - 1);
        waitForPage(page);
    }

    private void waitForPage(int page) {
        AppDriver.waitFor("page " + page, () -> reader.getCurrentPage() == page);
    }

    private static void tapRow(AdapterView<?> list, int position) {
        // Builds the row's view from the adapter and clicks it, with the position also passed as
        // the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void panelHasButtonsOnlyForTheBooksFeatures() throws Exception {
        open("library.json", "Issue 1");
        // The order of the labels is checked, not just which labels are there.
        assertEquals(Arrays.asList("SHARING", "THUMBNAILS", "CONTENTS", "PRINT", "SEARCH", "BOOKMARKS"), buttons());
    }

    @Test
    public void contentsEntryGoesToItsPage() throws Exception {
        open("library.json", "Issue 1");
        press("CONTENTS");
        AdapterView<?> list = (AdapterView<?>) panel("contentsMenu").getView();
        // The third of three contents entries, "Back", leads to page 3.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Back", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
        tapRow(list, 2);
        waitForPage(3);
    }

    @Test
    public void searchListsMatchingPagesAndGoesToOne() throws Exception {
        open("library.json", "Issue 1");
        press("SEARCH");
        View view = panel("searchFragment").getView();
        EditText box = view.findViewById(R.id.searchText);
        AdapterView<?> results = view.findViewById(R.id.searchResults);
        box.setText("nothing here");
        // The search is started through the keyboard's search action.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, results.getAdapter().getCount());
        // With no hits the list is empty and the empty-results view is shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.searchEmpty).getVisibility());

        box.setText("Zebra");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "Zebra" matches a single page, whose snippet is the matching text in its own lower case;
        // tapping it goes to page 2.
        assertEquals(1, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("zebra crossing", ((TextView) row.findViewById(R.id.searchResultSnippet)).getText().toString());
        tapRow(results, 0);
        waitForPage(2);
    }

    @Test
    public void bookmarkIsListedAfterARestartAndGoesToItsPage() throws Exception {
        open("library.json", "Issue 1");
        // The intent is kept so the same book can be reopened after the activity is destroyed.
        Intent intent = reader.getIntent();
        goTo(2);
        press("BOOKMARKS");
        View view = panel("bookmarkFragment").getView();
        view.findViewById(R.id.bookmarkAddButton).performClick();
        assertEquals(1, ((AdapterView<?>) view.findViewById(R.id.bookmarkGrid)).getAdapter().getCount());

        // Destroying the activity and opening a new one shows the bookmark is stored beyond one
        // activity; the new reader starts on page 1, not on the bookmarked page.
        controller.pause().stop().destroy();
        controller = AppDriver.openReader(intent);
        reader = controller.get();
        AppDriver.waitFor("the feature panel", () -> !buttons().isEmpty());
        assertEquals(1, reader.getCurrentPage());
        press("BOOKMARKS");
        AdapterView<?> grid = panel("bookmarkFragment").getView().findViewById(R.id.bookmarkGrid);
        assertEquals(1, grid.getAdapter().getCount());
        tapRow(grid, 0);
        waitForPage(2);
    }

    @Test
    public void thumbnailGoesToItsPage() throws Exception {
        open("library.json", "Issue 1");
        press("THUMBNAILS");
        AdapterView<?> grid = (AdapterView<?>) panel("thumbnailFragment").getView();
        // One thumbnail for each page of the three-page book; the third leads to page 3.
        assertEquals(3, grid.getAdapter().getCount());
        tapRow(grid, 2);
        waitForPage(3);
    }

    @Test
    public void printsTheChosenRange() throws Exception {
        open("library.json", "Issue 1");
        PrintSpy.jobs.clear();
        press("PRINT");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.printRange)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.printFrom)).setText("2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        String html = PrintWebView.last.getLastLoadDataWithBaseURL().data;
        assertFalse(html, html.contains("/1.jpg"));
        assertTrue(html, html.contains("/2.jpg") && html.contains("/3.jpg"));
        // The shadow web view never finishes loading by itself, so the test calls onPageFinished,
        // which is what hands the page to the print manager.
        PrintWebView.last.getWebViewClient().onPageFinished(PrintWebView.last.view, null);
        shadowOf(getMainLooper()).idle();
        // Exactly one job, named by the app's name followed by " flipbook".
        assertEquals(Arrays.asList(reader.getString(R.string.app_name) + " flipbook"), PrintSpy.jobs);
    }

    @Test
    public void shareSendsTheCurrentPagesLink() throws Exception {
        open("library.json", "Issue 1");
        goTo(2);
        press("SHARING");
        // Sharing starts a chooser wrapping a SEND intent whose text is the book's web address
        // with the current page as its page parameter.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(content.url("pubs/alpha/t90json/index.html?page=2"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadOpensThePdfAfterConfirming() throws Exception {
        open("files/library.json", "Full");
        // The "Full" book shows every feature, in this order, including download, translate and
        // the clipping tool.
        assertEquals(Arrays.asList("DOWNLOAD", "TRANSLATE", "SHARING", "THUMBNAILS", "CONTENTS", "PRINT", "SEARCH", "BOOKMARKS", "CLIPPING TOOL"), buttons());
        press("DOWNLOAD");
        // Nothing is opened until the confirmation dialog's positive button is pressed.
        assertNull(shadowOf(reader).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(content.url("files/pubs/alpha/t90json/offline/download.pdf"), view.getDataString());
    }

    @Test
    public void translateOffersTheVisiblePageAndOpensItsLink() throws Exception {
        open("files/library.json", "Full");
        goTo(2);
        press("TRANSLATE");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In portrait one page is visible, so the list has one entry, "Page 2", and choosing it
        // opens that page's web address.
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        assertEquals("Page 2", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);
        Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(content.url("files/pubs/alpha/t90json/index.html?page=2"), view.getDataString());
    }

    @Test
    public void clipShowsTheImageAndSharesSavesAndPrintsIt() throws Exception {
        open("files/library.json", "Full");
        goTo(2);
        press("CLIPPING TOOL");
        ViewGroup container = reader.getFullScreenContainer();
        // The clipping tool is the last view added to the full-screen container.
        ClippingToolView tool = (ClippingToolView) container.getChildAt(container.getChildCount() - 1);
        tool.findViewById(R.id.clip_button).performClick();
        shadowOf(getMainLooper()).idle();
        // Clipping removes the tool from the container and opens a dialog with the captured bitmap
        // and the page's web address.
        assertEquals(-1, container.indexOfChild(tool));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((ImageView) dialog.findViewById(R.id.snap_image)).getDrawable() instanceof BitmapDrawable);
        assertEquals(content.url("files/pubs/alpha/t90json/index.html?page=2"),
                ((TextView) dialog.findViewById(R.id.textView5)).getText().toString());

        // The write permission is granted first so the share goes ahead and its SEND intent
        // carries a stream.
        shadowOf(reader.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        dialog.findViewById(R.id.btn_save).performClick();
        // Saving reports through a new alert dialog titled "Saved".
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        PrintSpy.jobs.clear();
        dialog.findViewById(R.id.btn_print).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, PrintSpy.jobs.size());
        // Printing a clip starts one job whose name begins with "Flipbook Clipping".
        assertTrue(PrintSpy.jobs.get(0).startsWith("Flipbook Clipping"));
    }

    @Test
    public void autoFlipTurnsPagesAtItsIntervalAndStopsAtTheLast() throws Exception {
        open("files/library.json", "Auto");
        // The "Auto" book has only autoflip, already running: the first press toasts "Paused",
        // after which 1300 ms pass with no turn.
        assertEquals(Arrays.asList("AUTO FLIP"), buttons());
        press("AUTO FLIP");
        assertEquals("Autoflip Paused", ShadowToast.getTextOfLatestToast());
        idleFor(1300);
        assertEquals(1, reader.getCurrentPage());

        press("AUTO FLIP");
        assertEquals("Autoflip Resumed", ShadowToast.getTextOfLatestToast());
        // Measured in wall-clock time, as this class's idleFor is; the first turn after resuming
        // comes at least 1000 ms later.
        long resumed = System.currentTimeMillis();
        waitForPage(2);
        assertTrue(System.currentTimeMillis() - resumed >= 1000);
        waitForPage(3);
        idleFor(1300);
        // After 1300 ms on the last page a press reports "Resumed", so reaching page 3 had left
        // autoflip paused.
        press("AUTO FLIP");
        assertEquals("Autoflip Resumed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "land")
    public void inSpreadsPanelsGoToTheSpreadAndTranslationOffersBothPages() throws Exception {
        open("files/library.json", "Full");
        press("CONTENTS");
        // In landscape the contents entry lands on page 2, which opens a spread with page 3, so
        // translation offers both pages.
        tapRow((AdapterView<?>) panel("contentsMenu").getView(), 2);
        waitForPage(2);
        press("TRANSLATE");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Page 3", dialog.getListView().getAdapter().getItem(1).toString());
        dialog.dismiss();

        press("BOOKMARKS");
        DialogFragment bookmarks = panel("bookmarkFragment");
        // A bookmark added on that spread, later chosen from page 1, must return to page 2.
        bookmarks.getView().findViewById(R.id.bookmarkAddButton).performClick();
        bookmarks.dismiss();
        goTo(1);
        press("BOOKMARKS");
        tapRow(panel("bookmarkFragment").getView().findViewById(R.id.bookmarkGrid), 0);
        waitForPage(2);
    }

    @Test
    public void printDialogHandsOnTheChosenPages() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // An 8-page book built directly, so the dialog's ranges can be checked without a served
        // book.
        BookInfo book = new BookInfo(null, null, true);
        book.setNumPages(8);
        // Worked cases on an 8-page book: current page 5 gives 5-5; spread pairs an even page with
        // the next, so pages 5 and 4 both give 4-5 and page 1 gives 0-1; all gives 1-8; range with
        // the start field left as the dialog fills it gives 5-8; an empty start hands on no range.
        assertEquals("5-5", print(activity, book, 5, R.id.printCurrent, null));
        assertEquals("4-5", print(activity, book, 5, R.id.printSpread, null));
        assertEquals("4-5", print(activity, book, 4, R.id.printSpread, null));
        assertEquals("0-1", print(activity, book, 1, R.id.printSpread, null));
        assertEquals("1-8", print(activity, book, 5, R.id.printAll, null));
        assertEquals("5-8", print(activity, book, 5, R.id.printRange, null));
        assertEquals("", print(activity, book, 5, R.id.printRange, ""));
    }

    // Opens a PrintDialog at the given page, checks the given option, optionally types a start,
    // confirms, and returns every range the callback received as "start-end", comma-joined; an
    // empty string means none.
    private static String print(Activity activity, BookInfo book, int page, int choice, String from) {
        List<String> ranges = new ArrayList<>();
        new PrintDialog(activity, book, page, (start, end) -> ranges.add(start + "-" + end)).show();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(choice)).setChecked(true);
        if (from != null) {
            ((EditText) dialog.findViewById(R.id.printFrom)).setText(from);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return String.join(",", ranges);
    }

    @Test
    public void searchIgnoresCaseAndRegexAndSnipsFromJustBeforeTheHit() throws Exception {
        File file = File.createTempFile("search", ".json");
        Files.write(file.toPath(), ("{\"results\":{\"page\":[{\"pageNumber\":\"4\",\"data\":\"The striped (Zebra) runs\"},"
                + "{\"pageNumber\":\"7\",\"data\":\"zebras at rest\"}]}}").getBytes(StandardCharsets.UTF_8));
        SearchProvider provider = new SearchProvider(file.getPath(), null, 90);
        // The file is read by parse, which must run before any search.
        provider.parse();
        // Matching ignores case: "ZEBRA" finds both pages, listed 4 then 7 as in the file.
        assertEquals("4,7", search(provider, "ZEBRA", false));
        // The query is matched as plain text, parentheses included, and the snippet begins five
        // characters before the hit: "(Zebra)" starts at index 12, so the snippet starts at 7 with
        // "iped"; "rest" at 10 gives "s at rest"; a hit at 0 keeps the whole text.
        assertEquals("4:iped (Zebra) runs", search(provider, "(Zebra)", true));
        assertEquals("7:s at rest", search(provider, "rest", true));
        assertEquals("7:zebras at rest", search(provider, "zebras", true));
        // ".*" taken literally appears on no page, so nothing is found.
        assertEquals("", search(provider, ".*", false));
    }

    // Lists the page numbers, each followed by ":" and its snippet when snippets is true,
    // comma-joined.
    private static String search(SearchProvider provider, String query, boolean snippets) {
        List<String> found = new ArrayList<>();
        for (SearchProvider.SearchResult result : provider.findStringInData(query)) {
            found.add(result.pageNumber + (snippets ? ":" + result.snippet : ""));
        }
        return String.join(",", found);
    }

    // Lets millis of wall-clock time pass in 50 ms sleeps, idling the main looper after each one
    // so tasks posted meanwhile run.
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }
}

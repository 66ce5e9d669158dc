/*
 * Robolectric tests that follow a template 100 book end to end, reading what was parsed back from
 * the BookInfo. The first test starts the library from the served library.json, downloads the
 * issue with a long press, and opens the reader from it. The second opens the book straight from
 * its data/issue.json through the BookInfoTest helpers. Both check pages, sizes, colours,
 * features, search hits, the contents menu and interactive items against the served data.
 * Interactive items arrive asynchronously, so each test polls for them before reading their types.
 */
package com.evrelio.nativeapp.bookinfo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.dissuereader.IssueListAdapter;
import com.evrelio.dissuereader.LibraryController.TdiIssue;
import com.evrelio.dissuereader.MainActivity;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo.Feature;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Template 100 books (data/issue.json) in the library, the download and the reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Template100Test {

    @Test
    public void aTemplate100IssueIsListedDownloadedAndRead() throws Exception {
        MainActivity library = AppDriver.startLibrary(new ContentServer().url("library.json"), "Summer");
        View cell = AppDriver.find(library.getWindow().getDecorView(), "Summer");
        // Climbs from the view showing the title to the ancestor whose tag is the adapter's
        // ViewHolder, because the issue object is held on that holder and not on the text view.
        while (!(cell.getTag() instanceof IssueListAdapter.ViewHolder)) {
            cell = (View) cell.getParent();
        }
        TdiIssue issue = ((IssueListAdapter.ViewHolder) cell.getTag()).issue;
        // The long press asks whether to download, and the positive button of the newest alert
        // dialog confirms it.
        cell.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The folder is joined to each relative path with no separator added, so these checks pass
        // only when the returned folder already ends with one.
        AppDriver.waitFor("the download", () -> issue.isDownloaded(library));
        String folder = BookInfo.getFilesDirectoryForFlipbook(issue.url, library);
        // The large and mobile images of the last page plus a gallery thumbnail show that both
        // page sizes and the item assets were fetched.
        for (String file : new String[] {"files/pages/large/3.jpg", "files/pages/mobile/3.jpg", "files/assets/gallery/a_t.jpg"}) {
            assertTrue(file, new File(folder + file).isFile());
        }

        // tapIssue gives the intent the library would start, and openReader launches the reader
        // with it.
        FlipbookActivity reader = AppDriver.openReader(AppDriver.tapIssue(library, "Summer")).get();
        BookInfo book = reader.getBookInfo();
        assertEquals(100, book.getVersion());
        assertEquals(3, book.getPages().size());
        // getPage is 0-based, so index 2 is the third and last of the three pages and index 1 is
        // the second, whose thumbnail is mobile/2.jpg.
        assertEquals(480, book.getPage(2).getOrgPageWidth());
        assertEquals(640, book.getPage(2).getOrgPageHeight());
        assertEquals(folder + "files/pages/mobile/2.jpg", book.getPage(1).getThumbImagePath());
        assertTrue(new File(book.getPreloaderImagePath()).isFile());
        assertEquals(0xFF222222, book.getPreLoaderColor());
        // The reader's full-screen background is a separate colour from the preloader colour, and
        // both are compared as opaque ARGB ints.
        assertEquals(0xFFDDDDDD, ((ColorDrawable) reader.findViewById(R.id.FullScreenContainer).getBackground()).getColor());
        // EnumSet.copyOf makes the comparison ignore order, but it throws on an empty collection
        // that is not an EnumSet, so a book with no features fails here instead of comparing.
        assertEquals(EnumSet.of(Feature.SEARCH, Feature.CONTENTS, Feature.THUMBNAILS, Feature.CLIPPING_TOOL), EnumSet.copyOf(book.getEnabledFeatures()));
        assertEquals(2, book.getSearchProvider().findStringInData("zebra").get(0).pageNumber);
        // Each title is paired with its 1-based page, and "Zebra@2" agrees with the search hit on
        // page 2 above.
        assertEquals(Arrays.asList("Cover@1", "Zebra@2", "Back@3"), BookInfoTest.titles(book.getContentsMenu().getItems()));
        assertEquals("Detail", book.getContentsMenu().getItems().get(1).getChildren().get(0).getTitle());
        AppDriver.waitFor("the items of page 1", () -> {
            // Advances the main looper 100 ms on each poll so that work posted to it can run
            // before the ready flag is read again.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return book.getPage(0).interativeItemsReady();
        });
        // The second item, "img", is the one that carries the gallery read next.
        assertEquals(Arrays.asList("wpg", "img"), BookInfoTest.types(book.getPage(0)));
        assertEquals("A slate picture", book.getPage(0).getInteractiveItems().get(1).getGalleryItems().get(0).description);

        // A clip's link is the book's root with index.html?page=N.
        AppDriver.find(reader.getWindow().getDecorView(), "CLIPPING TOOL").performClick();
        ViewGroup container = reader.getFullScreenContainer();
        // The clip button is looked up in the container's last child, which is taken to be the
        // overlay just added by the clipping tool.
        container.getChildAt(container.getChildCount() - 1).findViewById(R.id.clip_button).performClick();
        // Idling lets the clip dialog show before its link text is read.
        shadowOf(getMainLooper()).idle();
        String link = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView5)).getText().toString();
        assertTrue(link, link.endsWith("/pubs/gamma/t100/index.html?page=1"));
    }

    /** A book opened by its issue.json, as a library search result opens it. */
    @Test
    public void issueJsonRules() throws Exception {
        // Starts from a reset app because here the book is opened from its URL, with no library
        // run first.
        AppDriver.resetApp();
        BookInfoTest.Reader reader = new BookInfoTest.Reader(true);
        String issue = new ContentServer().url("t100rules/pubs/gamma/t100/");
        BookInfo book = BookInfoTest.open(issue + "data/issue.json", issue, reader);
        // The last callback the reader recorded must be "ready", and reader.message serves as the
        // failure text.
        assertEquals(reader.message, "ready", reader.calls.get(reader.calls.size() - 1));
        assertEquals(2, book.getPages().size());
        assertEquals(300, book.getPage(1).getOrgPageWidth());
        // In this path the colours and background come through the reader's callback fields rather
        // than from the book.
        assertEquals(0xFF112233, reader.backgroundColour);
        assertEquals(0xFF445566, reader.preloaderColour);
        assertTrue(new File(reader.background).isFile());
        assertEquals(EnumSet.of(Feature.AUTO_FLIP, Feature.SEARCH), EnumSet.copyOf(book.getEnabledFeatures()));
        // This book has no contents menu, so getContentsMenu gives null rather than an empty menu.
        assertNull(book.getContentsMenu());
        assertEquals(3, book.getSearchProvider().findStringInData("violin").get(0).pageNumber);

        List<Page> loaded = new ArrayList<>();
        // Loads the items explicitly with a callback; failed adds nothing, so a failed load leaves
        // the list empty and the wait below unmet.
        book.getPage(0).loadInteractiveItemsWithCallBack(new Page.InterativeItemsCallback() {
            @Override
            public void success(ArrayList<InteractiveItem> items, Page page) {
                loaded.add(page);
            }

            @Override
            public void failed(Page page) {
            }
        }, book);
        AppDriver.waitFor("the items", () -> !loaded.isEmpty());
        // The unknown type is left out.
        assertEquals(Arrays.asList("hot", "info"), BookInfoTest.types(book.getPage(0)));
        InteractiveItem hotspot = book.getPage(0).getInteractiveItems().get(0);
        assertEquals("wpg", hotspot.getHotspotType());
        // The list mixes Integer and Float and is compared with equals, so the four position and
        // size getters must box to Integer and the rotation to Float for this to match.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5f), Arrays.asList(hotspot.getPosX(), hotspot.getPosY(), hotspot.getWidthItem(), hotspot.getHeightItem(), hotspot.getRotation()));
        assertEquals("Info text", book.getPage(0).getInteractiveItems().get(1).getTextContent());
    }
}

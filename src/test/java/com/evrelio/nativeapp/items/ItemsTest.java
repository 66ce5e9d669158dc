/*
 * Robolectric tests of the interactive items and word selection in the sample book "Issue 2",
 * opened through the library from a ContentServer. Shared static helpers open the reader, turn to
 * a page, find item views in the shown page cell by class name and text prefix, and tap them. They
 * poll with AppDriver.waitFor and idle the main looper because cells, items and dialogs appear
 * asynchronously. Item tests check the dialog fragment, web view or started intent that a tap
 * produces. The hub tests replace the server's dispatch with canned JSON. The selection tests
 * dispatch raw touch events to the WordsLayer and find the action-mode buttons by their text.
 */
package com.evrelio.nativeapp.items;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import java.util.Arrays;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookPageRecycler;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;
import com.evrelio.nativeapp.tdiflipbook.views.pages.WordsLayer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Items of the sample template 91 book ("Issue 2"), tapped in the reader opened from the library.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemsTest {

    /** Opens an issue of the feed at path from the library and waits for the book. */
    static FlipbookActivity open(String feed, String title) throws Exception {
        // Each call builds its own ContentServer and takes the URL of the feed from it.
        ContentServer content = new ContentServer();
        return AppDriver.openReader(AppDriver.tapIssue(AppDriver.startLibrary(content.url(feed), title), title)).get();
    }

    /** The page cell shown. */
    static PageCell cell(FlipbookActivity reader) {
        // Returns the first visible page cell, which may be null before layout; turnTo checks for
        // that.
        return ((FlipbookPageRecycler) reader.findViewById(R.id.pager)).getVisiblePageCells()[0];
    }

    /** Turns to the 1-based page and waits until it is the shown one. */
    static PageCell turnTo(FlipbookActivity reader, int page) {
        // goToPage takes a 0-based index while getCurrentPage reports the 1-based page, so
        // turnTo(reader, 3) calls goToPage(2) and waits for current page 3 with cell position 2.
        reader.goToPage(page - 1);
        AppDriver.waitFor("page " + page, () -> reader.getCurrentPage() == page && cell(reader) != null && cell(reader).getPosition() == page - 1);
        return cell(reader);
    }

    /** The item views of a type ("wpg", "hot, wpg", ...) laid out in the shown page cell. */
    static List<View> items(View view, String type, List<View> found) {
        // A view matches when its class is named IGButton and its toString starts with the type,
        // so "hot" also matches "hot, wpg"; a matched view's children are not searched further.
        if (view.getClass().getSimpleName().equals("IGButton") && view.toString().startsWith(type)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                items(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Waits for the item of that type on the shown page and taps it. */
    static void tap(FlipbookActivity reader, String type) {
        // The list built inside the wait is thrown away, so the search runs again, and the first
        // match in depth-first order is tapped.
        AppDriver.waitFor("a " + type + " item", () -> !items(cell(reader), type, new ArrayList<>()).isEmpty());
        items(cell(reader), type, new ArrayList<>()).get(0).performClick();
        // Idling runs the work the click posted, such as showing a dialog.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search that counts the view itself and returns the first instance of the class,
     * or null when there is none.
     */
    static <T extends View> T child(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = child(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static DialogFragment dialog(FlipbookActivity reader, String tag) {
        // Dialog fragments are added by tag after the tap, so this polls until the fragment
        // manager finds the tag, and the fragment's view is read only after that.
        AppDriver.waitFor(tag, () -> reader.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) reader.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void webLinkOpensWebPanel() throws Exception {
        FlipbookActivity reader = open("library.json", "Issue 2");
        tap(reader, "wpg");
        WebView web = dialog(reader, "webPageDialog").getView().findViewById(R.id.webPageView);
        assertEquals("https://example.org/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void infoItemShowsItsTextAndHandsOnItsLinks() throws Exception {
        FlipbookActivity reader = open("library.json", "Issue 2");
        tap(reader, "info");
        WebView web = dialog(reader, "infoDialog").getView().findViewById(R.id.infowebview);
        // Loaded with no base URL, the text is not read as URL-encoded: "#" and "%" stay in it.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Info text"));
        // A tapped link opens outside, and the dialog keeps showing its text.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/more"));
        assertEquals("https://example.org/more", shadowOf(reader).getNextStartedActivity().getDataString());
    }

    @Test
    public void hubItemListsItsArticlesAndOpensOne() throws Exception {
        FlipbookActivity reader = open("library.json", "Issue 2");
        turnTo(reader, 3);
        tap(reader, "hub");
        RecyclerView list = dialog(reader, "hubdialog").getView().findViewById(R.id.list);
        assertNotNull(list.getAdapter());
        assertEquals(2, list.getAdapter().getItemCount());
        // The adapter already counts two articles, but the rows are laid out later, so this waits
        // for children before clicking the first one.
        AppDriver.waitFor("the articles", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Intent tab = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // A custom tabs intent carries EXTRA_SESSION, so the article opens in a custom tab and not
        // in a plain browser intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(tab.getDataString().endsWith("/hub/demo/section/1/article/11?partial=true"));
    }

    @Test
    public void hubTweetWithoutTitleShowsItsSummaryAndOpensItsLink() throws Exception {
        // A single twitter section is answered; its item has no title, so the list is expected to
        // show summary_text.
        FlipbookActivity reader = openHub("[{\"id\":\"1\",\"title\":\"Tweets\",\"type\":\"twitter\",\"color\":\"#1976D2\",\"items_count\":1}]",
                "/hub/api/demo/sections/1/items", "[{\"item_id\":\"21\",\"summary_text\":\"Apple harvest\",\"url\":\"https://example.org/tweet\"}]");
        RecyclerView list = dialog(reader, "hubdialog").getView().findViewById(R.id.list);
        AppDriver.waitFor("the tweet", () -> AppDriver.find(list, "Apple harvest") != null);
        list.getChildAt(0).performClick();
        assertEquals("https://example.org/tweet", shadowOf(reader).getNextStartedActivity().getDataString());
    }

    @Test
    public void hubListLoadsMoreArticlesAtItsEnd() throws Exception {
        // The hub counts three articles in the section but sends two at first, the third after the second.
        FlipbookActivity reader = openHub("[{\"id\":\"1\",\"title\":\"News\",\"type\":\"articles\",\"color\":\"#1976D2\",\"items_count\":3}]",
                "/items?last_id=12&", "[{\"item_id\":\"13\",\"title\":\"Third story\",\"item_date\":\"2019-05-03\",\"section_id\":\"1\"}]");
        RecyclerView list = dialog(reader, "hubdialog").getView().findViewById(R.id.list);
        AppDriver.waitFor("the third article", () -> AppDriver.find(list, "Third story") != null);
        // The count grows from the two first sent to three, matching items_count, once the request
        // with last_id=12 has been answered.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /**
     * Opens the hub on page 3 of "Issue 2", its sections answered with sections and a request
     * whose path holds itemsPath with items.
     */
    private FlipbookActivity openHub(String sections, String itemsPath, String items) throws Exception {
        // An anonymous ContentServer answers the two hub requests with the given JSON and passes
        // every other request to the usual served files.
        ContentServer content = new ContentServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The "?" right after "sections" keeps this branch to the sections listing,
                // because an items path such as /hub/api/demo/sections/1/items does not start with
                // it and falls to the next branch.
                if (request.getPath().startsWith("/hub/api/demo/sections?")) {
                    return new MockResponse().setBody(sections);
                } else if (request.getPath().contains(itemsPath)) {
                    return new MockResponse().setBody(items);
                }
                return super.dispatch(request);
            }
        };
        FlipbookActivity reader = AppDriver.openReader(AppDriver.tapIssue(AppDriver.startLibrary(content.url("library.json"), "Issue 2"), "Issue 2")).get();
        turnTo(reader, 3);
        tap(reader, "hub");
        return reader;
    }

    @Test
    public void longPressSelectsWordsToCopyAndShare() throws Exception {
        FlipbookActivity reader = open("library.json", "Issue 2");
        // Finds the word layer in the shown cell, whose word children are added asynchronously.
        WordsLayer words = child(cell(reader), WordsLayer.class);
        AppDriver.waitFor("the words", () -> words.getChildCount() > 0);
        // A long press where no word is leaves the page as it was: it still swipes.
        longPress(words, words.getWidth() * 0.5f, words.getHeight() * 0.05f);
        // A horizontally scrollable pager means the long press on empty space did not block page
        // swipes.
        assertTrue(((RecyclerView) reader.findViewById(R.id.pager)).getLayoutManager().canScrollHorizontally());
        // Width 0.10 and height 0.78 is where the word "apple" lies, as the select helper also
        // relies on.
        longPress(words, words.getWidth() * 0.10f, words.getHeight() * 0.78f);
        // A drag that starts away from both cursors leaves the selection as it was.
        long down = SystemClock.uptimeMillis();
        // The drag runs from the middle of the layer at 0.2 height to 1.4 times x and 0.85 times
        // y, well away from the cursors at "apple".
        float x = words.getWidth() * 0.5f, y = words.getHeight() * 0.2f;
        words.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        words.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x * 1.4f, y * 0.85f, 0));
        words.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x * 1.4f, y * 0.85f, 0));
        shadowOf(getMainLooper()).idle();
        // The drag left the selection unchanged, so Copy still puts just "apple" on the clipboard.
        action(reader, "Copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("apple", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        action(reader, "Share").performClick();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("apple", share.getStringExtra(Intent.EXTRA_TEXT));
        // A second long press ends the selection and its actions.
        longPress(words, words.getWidth() * 0.10f, words.getHeight() * 0.78f);
        // A second of idle time lets the action mode finish closing before Copy is looked up.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(action(reader, "Copy"));
    }

    /** Long-presses the shown page's first word ("apple") and picks that action of the selection. */
    /** Long-presses the shown page's word at x, a share of the page's width ("apple" 0.10, "orchard" 0.50). */
    static WordsLayer select(FlipbookActivity reader, float x, String action) {
        // Long-presses at height 0.78, where both words lie, then clicks the named action and
        // idles so that the action's work runs.
        WordsLayer words = child(cell(reader), WordsLayer.class);
        AppDriver.waitFor("the words", () -> words.getChildCount() > 0);
        longPress(words, words.getWidth() * x, words.getHeight() * 0.78f);
        action(reader, action).performClick();
        shadowOf(getMainLooper()).idle();
        return words;
    }

    /** Whether the shown page draws its words ("apple", "orchard") marked. */
    static List<Boolean> marked(FlipbookActivity reader) {
        WordsLayer words = child(cell(reader), WordsLayer.class);
        AppDriver.waitFor("the words", () -> words.getChildCount() > 0);
        List<Boolean> marks = new ArrayList<>();
        // Only the first two children, the page's two words, are read; a word counts as marked
        // when its background is a ColorDrawable that is not transparent.
        for (int i = 0; i < 2; i++) {
            Drawable background = words.getChildAt(i).getBackground();
            marks.add(background instanceof ColorDrawable && ((ColorDrawable) background).getColor() != Color.TRANSPARENT);
        }
        return marks;
    }

    @Test
    public void highlightMarksTheWordsAlsoAfterTurningAndReopening() throws Exception {
        // The intent is kept so that the same issue can be reopened after the reader is destroyed.
        Intent intent = AppDriver.tapIssue(AppDriver.startLibrary(new ContentServer().url("library.json"), "Issue 2"), "Issue 2");
        ActivityController<FlipbookActivity> controller = AppDriver.openReader(intent);
        select(controller.get(), 0.10f, "Highlight");
        // Choosing Highlight ends the selection, so its Copy action is gone.
        assertNull(action(controller.get(), "Copy"));
        assertEquals(Arrays.asList(true, false), marked(controller.get()));
        // The landscape qualifier turns recreate into a configuration change, and the highlight
        // must survive it.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        assertEquals(Arrays.asList(true, false), marked(controller.get()));
        select(controller.get(), 0.50f, "Highlight");
        assertEquals(Arrays.asList(true, true), marked(controller.get()));
        // After a full teardown, a fresh reader from the same intent still shows both marks, so
        // the highlights outlive the activity instance.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(true, true), marked(AppDriver.openReader(intent).get()));
    }

    @Test
    public void annotateSavesItsCommentShownByATapAndCancelSavesNothing() throws Exception {
        FlipbookActivity reader = open("library.json", "Issue 2");
        select(reader, 0.10f, "Annotate");
        assertNull(action(reader, "Copy"));
        // Cancelling the annotation dialog must leave both words unmarked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(false, false), marked(reader));

        WordsLayer words = select(reader, 0.10f, "Annotate");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ripe");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false), marked(reader));
        long down = SystemClock.uptimeMillis();
        // A 50 ms tap on the annotated word shows its comment as a toast, and the idle second lets
        // the toast appear.
        words.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, words.getWidth() * 0.10f, words.getHeight() * 0.78f, 0));
        words.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, words.getWidth() * 0.10f, words.getHeight() * 0.78f, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Ripe", ShadowToast.getTextOfLatestToast());
    }

    static void longPress(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        // The down and up events share the same down time, and the main looper is advanced 700 ms
        // between them so that any long-press callback due within that time runs while the finger
        // is down.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700));
        // The up event takes its time after the looper has advanced, so it follows the hold.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** The action mode's button with that title, or null when none is shown. */
    static View action(FlipbookActivity reader, String title) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text or content description, and the first hit counts only
        // while it is shown, so a hidden leftover button reads as null.
        reader.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() || !found.get(0).isShown() ? null : found.get(0);
    }
}

/*
 * Drives the reader end to end against a served library. Each test starts the library, taps an
 * issue cell to get the reader's Intent and opens FlipbookActivity with it through AppDriver, then
 * acts on views and checks page state, visibility and saved data. The static helpers waitUntil,
 * open, counter and swipe are shared with the other reader tests. waitUntil is the one to poll
 * with whenever the app posts delayed work, because it advances the main looper's clock between
 * checks. Tests that must change the Intent or saved state before the reader starts build the
 * Intent themselves.
 */
package com.evrelio.nativeapp.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.dissuereader.MainActivity;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.FlipbookQuickStateData;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom.BetterZoomLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The reader on a phone in portrait, opened from a served book's cell in the library: mostly the
 * template-90 "Issue 1"; "Long" has 60 pages, "Missing" no bookinfo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    /** Like AppDriver.waitFor, but lets the app's clock run so animations and delays end. */
    static void waitUntil(String what, Callable<Boolean> condition) {
        // Each poll advances the paused main looper by 100 ms before checking. This lets posted
        // delays and animations run, so a condition that depends on them can become true between
        // polls.
        AppDriver.waitFor(what, () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** Taps the issue in the library of that feed and waits until the reader shows its first page. */
    static ActivityController<FlipbookActivity> open(ContentServer content, String library, String title) {
        // The title is passed both to startLibrary and to tapIssue. The controller, not the
        // activity, is returned so callers can drive the lifecycle later, as the pause, stop and
        // destroy steps in other tests do.
        Intent intent = AppDriver.tapIssue(AppDriver.startLibrary(content.url(library), title), title);
        return AppDriver.openReader(intent);
    }

    static TextView counter(FlipbookActivity reader) {
        // The counter holds the current page number as text, e.g. "2" after one swipe from the
        // cover.
        return reader.findViewById(R.id.page_counter);
    }

    /** A one-finger fling across the view. */
    static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        // The down, ten moves and up share one down time and are spaced 10 ms apart, with the up
        // at 110 ms. Each move covers a tenth of the distance. For example, from x=256 to x=32
        // each step moves 22.4 px left.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void opensOnTheSplashThenShowsTheFirstPage() throws Exception {
        ContentServer content = new ContentServer();
        MainActivity library = AppDriver.startLibrary(content.url("library.json"), "Issue 1");
        Intent intent = AppDriver.tapIssue(library, "Issue 1");
        // The preloader image is copied into the library's cache dir so the splash can load it
        // from a local path.
        File preloader = new File(library.getCacheDir(), "pl.png");
        Files.copy(Paths.get("stubs/content/pubs/alpha/t90json/files/assets/preloader/pl.png"), preloader.toPath());
        // The quick state is saved before the reader is created, since the splash is checked right
        // after create. It carries the book URL from the Intent's "flipbook" extra, the preloader
        // path, and the two colours the assertions below expect on the splash background and the
        // loading text.
        new FlipbookQuickStateData(intent.getStringExtra("flipbook"), null, preloader.getPath(), 0xFF123456, 0xFF654321)
                .saveWithPreferences(library.getSharedPreferences("flipbookquickstate", Context.MODE_PRIVATE));

        // Only create() runs here, so the splash can be checked before any page shows. The
        // remaining lifecycle steps come after the preloader check.
        ActivityController<FlipbookActivity> controller = Robolectric.buildActivity(FlipbookActivity.class, intent).create();
        FlipbookActivity reader = controller.get();
        View splash = reader.findViewById(R.id.splashContainer);
        assertEquals(0xFF123456, ((ColorDrawable) splash.getBackground()).getColor());
        assertEquals(0xFF654321, ((TextView) reader.findViewById(R.id.loadingText)).getCurrentTextColor());
        waitUntil("the preloader image", () -> ((ImageView) reader.findViewById(R.id.preloaderImage)).getDrawable() != null);

        // Once start through visible have run, the book loads and the splash goes GONE. The reader
        // then sits on page 1 with its counter shown, and for this book the audio panel stays
        // hidden.
        controller.start().postCreate(null).resume().visible();
        waitUntil("the pages", () -> splash.getVisibility() == View.GONE);
        assertEquals(1, reader.getCurrentPage());
        assertEquals("1", counter(reader).getText().toString());
        assertEquals(View.VISIBLE, counter(reader).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.audio_panel).getVisibility());
    }

    @Test
    public void aBookThatCannotLoadSaysSoAndCloses() throws Exception {
        ContentServer content = new ContentServer();
        // "Missing" has no bookinfo, so after setup the reader fails to load it and shows the
        // failure dialog. Its positive button finishes the activity once the main looper has run.
        Intent intent = AppDriver.tapIssue(AppDriver.startLibrary(content.url("reader/missing/library.json"), "Missing"), "Missing");
        FlipbookActivity reader = Robolectric.buildActivity(FlipbookActivity.class, intent).setup().get();
        waitUntil("the failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to open publication", shadowOf(failure).getTitle().toString());
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the click run before isFinishing is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(reader.isFinishing());

        // A book the reader cannot even set up (no book URL to keep it under) gets the "Sorry" dialog.
        intent.removeExtra("flipbook");
        // There is no wait here: the "Sorry" dialog is already the latest dialog when setup
        // returns.
        reader = Robolectric.buildActivity(FlipbookActivity.class, intent).setup().get();
        AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry", shadowOf(sorry).getTitle().toString());
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void pagesTurnBySwipeAndByJump() throws Exception {
        // In portrait the pager is a horizontal, left-to-right list showing one page that fills
        // its width.
        FlipbookActivity reader = open(new ContentServer(), "library.json", "Issue 1").get();
        RecyclerView pager = reader.findViewById(R.id.pager);
        LinearLayoutManager layout = (LinearLayoutManager) pager.getLayoutManager();
        assertEquals(LinearLayoutManager.HORIZONTAL, layout.getOrientation());
        assertFalse(layout.getReverseLayout());
        assertEquals(1, reader.numberOfPagesToDisplay(pager));
        assertEquals(pager.getWidth(), pager.getChildAt(0).getWidth());

        // A swipe from 80% to 10% of the width moves forward one page. The counter is polled on
        // its own because it may update after the page does.
        swipe(pager, pager.getWidth() * 0.8f, 100, pager.getWidth() * 0.1f, 100);
        waitUntil("page 2", () -> reader.getCurrentPage() == 2);
        waitUntil("the counter", () -> "2".contentEquals(counter(reader).getText()));

        // The string form of goToPage takes the page number as shown in the counter.
        reader.goToPage("3");
        waitUntil("page 3", () -> reader.getCurrentPage() == 3 && "3".contentEquals(counter(reader).getText()));

        // The same swipe in the other direction goes back one page.
        swipe(pager, pager.getWidth() * 0.1f, 100, pager.getWidth() * 0.8f, 100);
        waitUntil("back to page 2", () -> reader.getCurrentPage() == 2 && "2".contentEquals(counter(reader).getText()));

        // A jump asked for while the pager lays out its pages is made once the layout is over.
        View cell = pager.getChildAt(0);
        // The listener removes itself first, so the jump is asked for only once, from inside
        // onLayoutChange. The int form of goToPage takes an index from zero, so 0 must end on page
        // 1, as the wait below checks.
        cell.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                cell.removeOnLayoutChangeListener(this);
                reader.goToPage(0);
            }
        });
        // requestLayout forces the layout pass that fires the listener.
        cell.requestLayout();
        waitUntil("page 1", () -> reader.getCurrentPage() == 1 && "1".contentEquals(counter(reader).getText()));
    }

    @Test
    public void aPagePinchZoomsPansAndResetsOnBack() throws Exception {
        FlipbookActivity reader = open(new ContentServer(), "library.json", "Issue 1").get();
        BetterZoomLayout wrapper = reader.findViewById(R.id.pagerwrapper);
        RecyclerView pager = reader.findViewById(R.id.pager);
        // insert is the pager's parent, whose X moves when a zoomed page is panned. cell's child 0
        // is the small image and child 1 the large one.
        View insert = (View) pager.getParent();
        ViewGroup cell = (ViewGroup) pager.getChildAt(0);

        // A pinch that takes the zoom above 1.3 hides the thumbnail strip, the feature panel and
        // the close button.
        AppDriver.pinch(wrapper, 180, 400);
        shadowOf(getMainLooper()).idle();
        assertTrue(wrapper.getZoomLevel() > 1.3f);
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.thumbnailsHolder).getVisibility());
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.featurePanel).getVisibility());
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.flipbookClose).getVisibility());
        // Above 1.3 the page shows its large image over the small one.
        waitUntil("the large image", () -> cell.getChildAt(1).getVisibility() == View.VISIBLE && cell.getChildAt(0).getVisibility() == View.GONE);

        float x = insert.getX();
        // A drag while zoomed moves the page, so insert's X must change by more than half a pixel.
        swipe(wrapper, 200, 200, 250, 260);
        assertNotEquals(x, insert.getX(), 0.5f);
        // Dragged past the left edge, the page stops there and follows a drag back at once.
        swipe(wrapper, 10, 200, wrapper.getWidth() - 10, 200);
        assertEquals(0f, insert.getX(), 0f);
        swipe(wrapper, 300, 200, 250, 200);
        assertEquals(-50f, insert.getX(), 0.5f);

        // Pinching further stops at the book's own max zoom level from its bookinfo.
        AppDriver.pinch(wrapper, 180, 520);
        assertEquals(reader.getBookInfo().getMaxZoomLevel(), wrapper.getZoomLevel(), 0.01f);

        // Back while zoomed resets the zoom to 1 and brings the panels back instead of finishing
        // the reader. After the looper runs, the large image gives way to the small one.
        reader.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertFalse(reader.isFinishing());
        assertEquals(1f, wrapper.getZoomLevel(), 0f);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.thumbnailsHolder).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.flipbookClose).getVisibility());
        waitUntil("the small image", () -> cell.getChildAt(0).getVisibility() == View.VISIBLE && cell.getChildAt(1).getVisibility() == View.GONE);
    }

    @Test
    public void theThumbnailStripOpensClosesFollowsAndJumps() throws Exception {
        // "Long" has 60 pages, enough that the strip must scroll to follow the current page.
        FlipbookActivity reader = open(new ContentServer(), "reader/long/library.json", "Long").get();
        View holder = reader.findViewById(R.id.thumbnailsHolder);
        RecyclerView strip = reader.findViewById(R.id.thumbnailsPager);
        View button = reader.findViewById(R.id.thumbnailsButton);
        // When closed, the holder is translated down by exactly the strip's height. When open, its
        // translation is 0.
        assertEquals(strip.getHeight(), holder.getTranslationY(), 0f);

        button.performClick();
        waitUntil("the strip open", () -> holder.getTranslationY() == 0);
        // A thumbnail measures its 88 dp height as a plain size.
        View thumb = strip.getChildAt(0).findViewById(R.id.flipbookThumbnailImage);
        // getMeasuredHeightAndState equals the plain pixel size only when no
        // MEASURED_STATE_TOO_SMALL bit is set. For example, at density 2.0 it must be exactly 176.
        assertEquals(Math.round(88 * reader.getResources().getDisplayMetrics().density), thumb.getMeasuredHeightAndState());
        button.performClick();
        waitUntil("the strip closed", () -> holder.getTranslationY() == strip.getHeight());

        // Jumping while the strip is closed still scrolls it. Adapter positions start at 0, so
        // page 40 is position 39.
        reader.goToPage("40");
        waitUntil("page 40 in the strip", () -> reader.getCurrentPage() == 40 && strip.findViewHolderForAdapterPosition(39) != null);
        button.performClick();
        waitUntil("the strip open", () -> holder.getTranslationY() == 0);
        // Tapping position 37 jumps to page 38 and closes the strip by itself.
        strip.findViewHolderForAdapterPosition(37).itemView.performClick();
        waitUntil("page 38", () -> reader.getCurrentPage() == 38 && "38".contentEquals(counter(reader).getText()));
        waitUntil("the strip closed", () -> holder.getTranslationY() == strip.getHeight());
        // Jumping back to page 1 brings position 0 into the strip again.
        reader.goToPage("1");
        waitUntil("page 1 in the strip", () -> reader.getCurrentPage() == 1 && strip.findViewHolderForAdapterPosition(0) != null);
    }

    @Test
    public void closingRotatingAndTheRecentShortcut() throws Exception {
        ContentServer content = new ContentServer();
        MainActivity library = AppDriver.startLibrary(content.url("library.json"), "Issue 1");
        Intent intent = AppDriver.tapIssue(library, "Issue 1");
        // Search opens a book at a page number.
        intent.putExtra("page", 2);
        // With the "page" extra set, the reader opens at page 2 rather than the cover.
        ActivityController<FlipbookActivity> controller = AppDriver.openReader(intent);
        waitUntil("page 2", () -> controller.get().getCurrentPage() == 2);

        // The BookInfo from before rotation is kept so the test can check that the recreated
        // reader gets the same instance, not a reloaded copy, and stays on page 2.
        Object book = controller.get().getBookInfo();
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        FlipbookActivity reader = controller.get();
        assertSame(book, reader.getBookInfo());
        waitUntil("page 2 again", () -> reader.getCurrentPage() == 2);

        // The close button finishes the reader with the book_slide_in_right enter transition.
        reader.findViewById(R.id.flipbookClose).performClick();
        assertTrue(reader.isFinishing());
        assertEquals(R.anim.book_slide_in_right, shadowOf(reader).getPendingTransitionEnterAnimationResourceId());
        // The last page is checked only after destroy. The default of 0 makes a missing value fail
        // the check.
        controller.pause().stop().destroy();
        assertEquals(2, library.getSharedPreferences("flipbooks", Context.MODE_PRIVATE).getInt("lastIssuePage", 0));

        // Reading leaves a dynamic shortcut whose Intent carries recentLaunch. Opened from it, the
        // reader returns to the last page read, and back then closes it with the same transition
        // as the close button.
        Intent recent = library.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntent();
        assertTrue(recent.getBooleanExtra("recentLaunch", false));
        FlipbookActivity again = AppDriver.openReader(recent).get();
        waitUntil("the last page read", () -> again.getCurrentPage() == 2);
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(R.anim.book_slide_in_right, shadowOf(again).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void losingTheNetworkWhileDownloadingWarnsAndRegainingItReloads() throws Exception {
        // held keeps the later page requests waiting on the server's threads, so the book stays
        // mid-download for the whole test. The 30 s await bounds that wait.
        CountDownLatch held = new CountDownLatch(1);
        ContentServer content = new ContentServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The pages past the three loaded before the book shows stay downloading.
                if (request.getPath().matches(".*/pages/\\w+/([4-9]|\\d\\d)\\.jpg")) {
                    try {
                        held.await(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, then the response still goes out.
                        Thread.currentThread().interrupt();
                    }
                }
                return super.dispatch(request);
            }
        };
        FlipbookActivity reader = open(content, "reader/long/library.json", "Long").get();
        assertTrue(reader.getBookInfo().downloadsInProgress());
        // A one-element array lets the anonymous observer record the change from inside its
        // callback.
        boolean[] reloaded = {false};
        ((RecyclerView) reader.findViewById(R.id.pager)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                reloaded[0] = true;
            }
        });

        // A lost-connection broadcast while downloads are in progress shows the warning toast and
        // does not reload the pages.
        reader.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(getMainLooper()).idle();
        assertEquals("Internet connection lost, some pages or media may not load correctly.", ShadowToast.getTextOfLatestToast());
        assertFalse(reloaded[0]);

        // A broadcast without EXTRA_NO_CONNECTIVITY reads as connected again. The reader then
        // reloads the pager's data, which reaches onChanged.
        reader.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertTrue(reloaded[0]);
        // Releases the held requests so the server's threads can return.
        held.countDown();
    }
}

/*
 * Opens books whose layout differs from the portrait phone case and checks how the reader places
 * and turns their pages, reusing ReaderTest's open, swipe, counter and waitUntil helpers. The
 * screen size comes from each test's @Config qualifiers, and the book-specific behaviour comes
 * from the library served for each book. The tablet test also drives banner rotation, images and
 * background audio, then checks that destroying the reader leaves nothing scheduled.
 */
package com.evrelio.nativeapp.reader;

import static android.os.Looper.getMainLooper;
import static com.evrelio.nativeapp.reader.ReaderTest.counter;
import static com.evrelio.nativeapp.reader.ReaderTest.open;
import static com.evrelio.nativeapp.reader.ReaderTest.swipe;
import static com.evrelio.nativeapp.reader.ReaderTest.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookPageRecycler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The reader's layouts by book and screen: spreads in landscape, right-to-left and vertical books,
 * and a tablet book with banners, background and intro images and background audio.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderVariantsTest {

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeShowsTheCoverAloneThenSpreads() throws Exception {
        // In landscape the pager shows up to two pages, but page 1 stands alone across the full
        // width. getVisiblePageIndexes returns page numbers counted from 1.
        FlipbookActivity reader = open(new ContentServer(), "library.json", "Issue 1").get();
        FlipbookPageRecycler pager = reader.findViewById(R.id.pager);
        assertEquals(2, reader.numberOfPagesToDisplay(pager));
        assertArrayEquals(new int[] {1}, pager.getVisiblePageIndexes());
        assertEquals(pager.getWidth(), pager.getChildAt(0).getWidth());

        // One swipe forward from the cover lands on the spread of pages 2 and 3, each cell half
        // the pager's width. The counter shows the spread's first page.
        swipe(pager, pager.getWidth() * 0.8f, 100, pager.getWidth() * 0.1f, 100);
        waitUntil("the spread of pages 2 and 3", () -> pager.getVisiblePageIndexes().length == 2 && pager.getVisiblePageIndexes()[0] == 2);
        assertArrayEquals(new int[] {2, 3}, pager.getVisiblePageIndexes());
        assertEquals(pager.getWidth() / 2, pager.getVisiblePageCells()[1].getWidth());
        assertEquals("2", counter(reader).getText().toString());

        // Either page of a spread opens that spread.
        reader.goToPage("1");
        waitUntil("the cover", () -> pager.getVisiblePageIndexes().length == 1);
        // Going back to the cover between jumps makes each wait see a change. From page 1, both
        // "3" and "2" must bring back the same 2–3 spread.
        reader.goToPage("3");
        waitUntil("the spread again", () -> pager.getVisiblePageIndexes().length == 2);
        assertArrayEquals(new int[] {2, 3}, pager.getVisiblePageIndexes());
        reader.goToPage("1");
        waitUntil("the cover", () -> pager.getVisiblePageIndexes().length == 1);
        reader.goToPage("2");
        waitUntil("the spread again", () -> pager.getVisiblePageIndexes().length == 2);
        assertArrayEquals(new int[] {2, 3}, pager.getVisiblePageIndexes());
    }

    @Test
    public void aRightToLeftBookTurnsTheOtherWayAndKeepsItsPanelsOffWhenZoomed() throws Exception {
        // This book reverses both the pager and the thumbnail strip, so a swipe from left to right
        // moves forward.
        FlipbookActivity reader = open(new ContentServer(), "reader/rtl/library.json", "RTL").get();
        RecyclerView pager = reader.findViewById(R.id.pager);
        assertTrue(((LinearLayoutManager) pager.getLayoutManager()).getReverseLayout());
        assertTrue(((LinearLayoutManager) ((RecyclerView) reader.findViewById(R.id.thumbnailsPager)).getLayoutManager()).getReverseLayout());

        swipe(pager, pager.getWidth() * 0.1f, 100, pager.getWidth() * 0.8f, 100);
        waitUntil("page 2", () -> reader.getCurrentPage() == 2 && "2".contentEquals(counter(reader).getText()));

        // The book hides its bottom strip and feature panel; zooming in and out leaves them hidden.
        View strip = reader.findViewById(R.id.thumbnailsHolder);
        View features = reader.findViewById(R.id.featurePanel);
        assertEquals(View.INVISIBLE, strip.getVisibility());
        assertEquals(View.GONE, features.getVisibility());
        // As in a left-to-right book, zooming hides the close button and back shows it again. The
        // strip stays INVISIBLE and the feature panel GONE throughout.
        AppDriver.pinch(reader.findViewById(R.id.pagerwrapper), 180, 400);
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.flipbookClose).getVisibility());
        reader.onBackPressed();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.flipbookClose).getVisibility());
        assertEquals(View.INVISIBLE, strip.getVisibility());
        assertEquals(View.GONE, features.getVisibility());
    }

    @Test
    public void aVerticalBookScrollsDown() throws Exception {
        // This book lays the pager out vertically, so an upward swipe from 80% to 10% of the
        // height turns to page 2.
        FlipbookActivity reader = open(new ContentServer(), "reader/vertical/library.json", "Vertical").get();
        RecyclerView pager = reader.findViewById(R.id.pager);
        assertEquals(LinearLayoutManager.VERTICAL, ((LinearLayoutManager) pager.getLayoutManager()).getOrientation());

        swipe(pager, 100, pager.getHeight() * 0.8f, 100, pager.getHeight() * 0.1f);
        waitUntil("page 2", () -> reader.getCurrentPage() == 2 && "2".contentEquals(counter(reader).getText()));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aTabletBookShowsBannersImagesAndPlaysItsBackgroundAudio() throws Exception {
        // Every media source the shadow player is given reports a 5000 ms duration and no
        // preparation delay, so the seek bar's max can be checked against 5000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ActivityController<FlipbookActivity> controller = open(new ContentServer(), "reader/extras/library.json", "Extras");
        FlipbookActivity reader = controller.get();

        // On this tablet book the banner is visible, and a click starts an Intent carrying the
        // current banner's link. After 3 seconds of clock the banner has rotated, and the next
        // click opens the second link.
        View banner = reader.findViewById(R.id.bannerButton);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals("https://example.org/one", shadowOf(reader).getNextStartedActivity().getDataString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        banner.performClick();
        assertEquals("https://example.org/two", shadowOf(reader).getNextStartedActivity().getDataString());

        // The background and intro images load asynchronously, so their drawables are polled.
        ImageView background = reader.findViewById(R.id.flipbookBackgroundImageView);
        waitUntil("the background image", () -> background.getDrawable() != null);
        ImageView intro = reader.findViewById(R.id.introImage);
        assertEquals(View.VISIBLE, intro.getVisibility());
        waitUntil("the intro image", () -> intro.getDrawable() != null);

        // The book's background audio starts by itself and shows the audio panel. The seek bar's
        // max takes the player's duration once it is playing.
        View audio = reader.findViewById(R.id.audio_panel);
        assertEquals(View.VISIBLE, audio.getVisibility());
        assertTrue(reader.getBookInfo().isBackgroundAudioPlaying());
        waitUntil("the audio playing", () -> ((SeekBar) audio.findViewById(R.id.audio_seekbar)).getMax() == 5000);

        reader.goToPage("3");
        waitUntil("page 3", () -> reader.getCurrentPage() == 2);
        assertEquals(View.GONE, intro.getVisibility());

        // Closed, the reader leaves nothing to run later: its banners rotate no more.
        controller.pause().stop().destroy();
        // Ten seconds of idling outlast the 3 s banner period seen above. A next task time of zero
        // means the main looper has nothing left scheduled.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }
}

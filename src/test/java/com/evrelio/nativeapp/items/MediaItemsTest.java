/*
 * Robolectric tests that open the "Media" or "Audio book" book through the helpers imported from
 * ItemsTest, act on an item's hotspot or embedded view, and check what the reader shows or starts.
 * Every media player reports a two-second track, set before each test, so seek-bar waits and the
 * timing of page turns can count on 2000 ms. Time moves only by idling the main looper: idle()
 * runs tasks already due, while idleFor advances the looper's clock so delayed slideshows, tracks
 * and delays fire. Offline cases cut the network either by clearing the active network info or by
 * shutting down a served book's content server.
 */
package com.evrelio.nativeapp.items;

import static android.os.Looper.getMainLooper;
import static com.evrelio.nativeapp.items.ItemsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.fragments.VideoPlayerFragment;
import com.evrelio.nativeapp.tdiflipbook.views.VideoPlayerView;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;
import com.evrelio.nativeapp.tdiflipbook.views.imageGallery.ImageGalleryView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Items of the test-only books in src/test/resources/content: "Media" (video, audio, animation,
 * advert, full web link, gallery with slideshow, go-to-page and comment hotspots; page 3 starts its
 * audio and video by itself) and "Audio book" (tracks on pages 1 and 2, a delay on page 3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaItemsTest {

    @Before
    public void twoSecondTracks() {
        // Each source reports a 2000 ms duration and no preparation delay, which is why the audio
        // tests wait for a seek bar maximum of 2000 and the audio book expects at least 2000 ms
        // between turns.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    static FlipbookActivity media() throws Exception {
        return open("items/library.json", "Media");
    }

    /**
     * The base URL of the book's files; assets are named relative to it, so files(reader) +
     * "assets/v.mp4" is the embedded video's address.
     */
    static String files(FlipbookActivity reader) {
        return reader.getBookInfo().getFlipbookFilesUrl();
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due in that span,
     * so timers fire without real waiting.
     */
    static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void videoItemPlaysInThePopupAndClosesBackToThePage() throws Exception {
        FlipbookActivity reader = media();
        tap(reader, "pvl");
        View popup = reader.findViewById(R.id.popup_container);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The video is a fragment placed in the popup container itself, so a lookup by the
        // container's id finds it.
        VideoPlayerFragment video = (VideoPlayerFragment) reader.getSupportFragmentManager().findFragmentById(R.id.popup_container);
        assertNotNull(video);
        video.getView().findViewById(R.id.videoCloseButton).performClick();
        // The close removes the fragment through a transaction; idling lets it commit before the
        // container is checked empty and hidden.
        shadowOf(getMainLooper()).idle();
        assertNull(reader.getSupportFragmentManager().findFragmentById(R.id.popup_container));
        assertEquals(View.INVISIBLE, popup.getVisibility());
    }

    @Test
    public void embeddedVideoPlaysInPlace() throws Exception {
        FlipbookActivity reader = media();
        // The player is added to the page cell after the page loads, so the test waits for it
        // before reading it.
        AppDriver.waitFor("the embedded video", () -> child(cell(reader), VideoPlayerView.class) != null);
        VideoPlayerView player = child(cell(reader), VideoPlayerView.class);
        assertFalse(player.isPlaying());
        WebView web = child(player, WebView.class);
        // Online, a click on the web view starts playback there, and that web view's page must
        // carry the video's address.
        web.performClick();
        assertTrue(player.isPlaying());
        assertTrue(page(web).contains(files(reader) + "assets/v.mp4"));
        // Offline, a tap plays in the video view; after a page turn a tap plays it again.
        shadowOf((ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Two rounds, so the second proves that a video turned away from and back to can be
        // started again, not just once.
        for (int visit = 0; visit < 2; visit++) {
            turnTo(reader, 2);
            // Turning to page 2 and back to page 1 gives a cell whose player starts stopped.
            VideoPlayerView shown = child(turnTo(reader, 1), VideoPlayerView.class);
            assertFalse(shown.isPlaying());
            tapCentre(shown);
            assertTrue(shown.isPlaying());
            // Offline playback is seen through the VideoView being visible.
            assertEquals(View.VISIBLE, child(shown, VideoView.class).getVisibility());
        }
    }

    /** The page a web view shows: loadData's text is a data: URL, which ends at its first '#'. */
    static String page(WebView web) {
        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        // Falls back to the last loadDataWithBaseURL text, taken whole, when loadData has not been
        // called.
        return data != null ? data.data.split("#")[0] : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    static void tapCentre(View view) {
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same centre point 50 ms apart make a tap rather than a drag;
        // idling afterwards runs any click handling the view posts.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void galleryItemSwipesFollowsThumbnailsRunsItsSlideshowAndOpensDescriptions() throws Exception {
        FlipbookActivity reader = media();
        turnTo(reader, 2);
        tap(reader, "img");
        ImageGalleryView gallery = dialog(reader, "ImageGalleryDialogFragment").getView().findViewById(R.id.galleryView);
        // The gallery's first child is the full-size list and its second the thumbnail strip; this
        // gallery has two images, so two thumbnails.
        RecyclerView master = (RecyclerView) gallery.getChildAt(0);
        RecyclerView thumbnails = (RecyclerView) gallery.getChildAt(1);
        AppDriver.waitFor("the gallery", () -> master.getChildCount() > 0 && thumbnails.getChildCount() == 2);
        assertEquals(0, shown(master));

        float y = master.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A 200-pixel leftward drag, x from 300 to 100 over 20 ms, pages the master list on by one
        // image, from 0 to 1.
        master.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, y, 0));
        master.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        master.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 100, y, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shown(master));

        // Tapping the first thumbnail brings the master list back to image 0.
        thumbnails.getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, shown(master));

        // After 2000 ms of looper time with no touch, the slideshow has moved on by one image.
        idleFor(2000);
        assertEquals(1, shown(master));

        // Position 1's row is taken from the layout manager, which can only return rows that are
        // laid out.
        View holder = master.getLayoutManager().findViewByPosition(1);
        TextView description = holder.findViewById(R.id.galleryItemDescription);
        assertEquals(View.GONE, description.getVisibility());
        // Tapping the title shows the description that was GONE.
        holder.findViewById(R.id.gallerItemTitle).performClick();
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("An olive picture", description.getText().toString());
        // An open description stops the slideshow.
        idleFor(2500);
        // 2500 ms is more than the 2000 ms step seen above, so staying on image 1 shows the
        // slideshow halted.
        assertEquals(1, shown(master));
    }

    @Test
    public void embeddedGalleryOpensItsDescriptionsInTheInfoPanel() throws Exception {
        FlipbookActivity reader = media();
        turnTo(reader, 2);
        // Both the gallery and a bound title row are awaited, since the rows are filled after the
        // gallery view appears.
        AppDriver.waitFor("the embedded gallery", () -> child(cell(reader), ImageGalleryView.class) != null
                && child(cell(reader), ImageGalleryView.class).findViewById(R.id.gallerItemTitle) != null);
        child(cell(reader), ImageGalleryView.class).findViewById(R.id.gallerItemTitle).performClick();
        // In the embedded gallery the title opens the description in the "infoDialog" panel rather
        // than under the image; its web view receives the text through loadDataWithBaseURL.
        WebView web = dialog(reader, "infoDialog").getView().findViewById(R.id.infowebview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("A slate picture"));
    }

    static int shown(RecyclerView list) {
        // The first visible position stands for the image on show; the tests read it only after
        // idling has let scrolling settle.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void audioItemPlaysInTheAudioPanelAndCloses() throws Exception {
        FlipbookActivity reader = media();
        tap(reader, "pal");
        ViewGroup panel = reader.findViewById(R.id.audio_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        SeekBar seekBar = panel.findViewById(R.id.audio_seekbar);
        // The seek bar's maximum reaching the provider's 2000 ms shows the track has been loaded
        // into the panel.
        AppDriver.waitFor("the track to start", () -> seekBar.getMax() == 2000);
        reader.findViewById(R.id.audio_close).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Closing removes the seek bar from the panel as well as hiding it, and leaves the reader
        // on page 1.
        assertNull(panel.findViewById(R.id.audio_seekbar));
        assertEquals(1, reader.getCurrentPage());
    }

    @Test
    public void audioBookPagesTurnOnceAfterTheirTrackAndDelay() throws Exception {
        FlipbookActivity reader = open("items/library.json", "Audio book");
        View panel = reader.findViewById(R.id.audio_panel);
        // Page 1's track is under way once the panel shows and its seek bar has the 2000 ms
        // length.
        AppDriver.waitFor("page 1's track", () -> panel.getVisibility() == View.VISIBLE && ((SeekBar) panel.findViewById(R.id.audio_seekbar)).getMax() == 2000);
        List<Integer> pages = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        ((RecyclerView) reader.findViewById(R.id.pager)).addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView list, int dx, int dy) {
                if (pages.isEmpty() || pages.get(pages.size() - 1) != reader.getCurrentPage()) {
                    pages.add(reader.getCurrentPage());
                    times.add(SystemClock.uptimeMillis());
                    assertEquals(View.GONE, panel.getVisibility());
                }
            }
        });
        // 8000 ms covers page 1's 2000 ms track, page 2's 2000 ms track and page 3's 1000 ms
        // delay, about 5000 ms, with room left for the turns themselves.
        idleFor(8000);
        // Exactly three turns, each page reached once and in order.
        assertEquals(Arrays.asList(2, 3, 4), pages);
        // Page 2's track plays to its end and page 3's delay item holds it for one second.
        assertTrue(times.get(1) - times.get(0) >= 2000);
        assertTrue(times.get(2) - times.get(1) >= 1000);
    }

    @Test
    public void animationItemOpensTheAnimation() throws Exception {
        FlipbookActivity reader = media();
        tap(reader, "ani");
        WebView web = dialog(reader, "animationFragment").getView().findViewById(R.id.ani_webview);
        // The animation is loaded by URL from the book's anim folder, not handed over as data.
        assertEquals(files(reader) + "anim/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void advertItemOpensTheAdvertAndItsLink() throws Exception {
        // This test serves its own book instead of calling media(), so it holds the server and can
        // shut it down.
        ContentServer content = new ContentServer();
        FlipbookActivity reader = AppDriver.openReader(AppDriver.tapIssue(AppDriver.startLibrary(content.url("items/library.json"), "Media"), "Media")).get();
        // Offline, the advert shows the copy of its image (240 x 180) that the book downloaded.
        File saved = new File(reader.getBookInfo().getLocalFilesDirectory() + "files/assets/gallery/b.jpg");
        // The download counts as done when the saved copy is as long as the served stub file; only
        // then is the server shut down.
        AppDriver.waitFor("the advert's image", () -> saved.length() == new File("stubs/content/pubs/alpha/t91/files/assets/gallery/b.jpg").length());
        content.server.shutdown();
        tap(reader, "adv");
        DialogFragment advert = dialog(reader, "advertFragment");
        ImageView image = advert.getView().findViewById(R.id.adimageview);
        // 3 × width equals 4 × height for a 4:3 image: 3 × 240 = 720 = 4 × 180.
        assertEquals(3 * image.getDrawable().getIntrinsicWidth(), 4 * image.getDrawable().getIntrinsicHeight());
        image.performClick();
        // Tapping the image starts a custom tab, a VIEW intent carrying the custom-tabs session
        // extra.
        Intent tab = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(files(reader) + "assets/gallery/b.jpg", tab.getDataString());
        // An advert whose type is relative links to its image the same way.
        advert.dismiss();
        // Page 2 holds the second advert, whose relative type must resolve to a.jpg under the same
        // files URL.
        turnTo(reader, 2);
        tap(reader, "adv");
        dialog(reader, "advertFragment").getView().findViewById(R.id.adimageview).performClick();
        assertEquals(files(reader) + "assets/gallery/a.jpg", shadowOf(reader).getNextStartedActivity().getDataString());
    }

    @Test
    public void fullWebLinkOpensACustomTab() throws Exception {
        FlipbookActivity reader = media();
        // A full web link opens its address as given, without the book's files URL in front.
        tap(reader, "fwp");
        Intent tab = shadowOf(reader).getNextStartedActivity();
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals("https://example.org/full", tab.getDataString());
    }

    @Test
    public void pageHotspotGoesToItsPage() throws Exception {
        FlipbookActivity reader = media();
        tap(reader, "hot, iem");
        // The turn to page 3 may finish after the tap returns, so the test waits for it.
        AppDriver.waitFor("page 3", () -> reader.getCurrentPage() == 3);
    }

    @Test
    public void commentHotspotSendsTheCommentByMail() throws Exception {
        FlipbookActivity reader = media();
        // Page 1 carries two hotspots of this class; the second is the comment hotspot.
        AppDriver.waitFor("the hotspots", () -> items(cell(reader), "hot, iem", new ArrayList<>()).size() == 2);
        items(cell(reader), "hot, iem", new ArrayList<>()).get(1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        child(dialog.getWindow().getDecorView(), EditText.class).setText("Nice page");
        // The positive button sends the typed comment, and idling runs the send before the started
        // intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent mail = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.c", mail.getDataString());
        // The subject names the page the comment came from; the body starts with the typed text
        // and may carry more after it.
        assertEquals("Comment on page 1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Nice page"));
    }

    @Test
    public void autoStartItemsStartWithTheirPageOnly() throws Exception {
        FlipbookActivity reader = media();
        View panel = reader.findViewById(R.id.audio_panel);
        // Page 1 has no auto-start item.
        AppDriver.waitFor("page 1's video", () -> child(cell(reader), VideoPlayerView.class) != null);
        // assertNotEquals lets the panel be GONE or INVISIBLE, only not shown.
        assertNotEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(child(cell(reader), VideoPlayerView.class).isPlaying());

        // Turning to page 3 must start both its audio track and its video without any tap.
        PageCell page3 = turnTo(reader, 3);
        AppDriver.waitFor("page 3's audio", () -> panel.getVisibility() == View.VISIBLE);
        AppDriver.waitFor("page 3's video", () -> child(page3, VideoPlayerView.class) != null && child(page3, VideoPlayerView.class).isPlaying());
        // Settling on the page again starts no second track.
        reader.goToPage(2);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) panel).getChildCount());
    }
}

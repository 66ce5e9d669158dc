/*
 * Tests download handling in the library, run against a ContentServer. One test downloads an issue
 * from its cell, pauses it with a tap, resumes it and deletes it through the long-press dialogs.
 * Others check that a rebound cell acts on its new issue and that disk-full and network failures
 * show their dialogs. The last checks the quick state the preloader service writes to preferences,
 * which the reader shows before any book loads. Each test starts a new server and library through
 * AppDriver.startLibrary. The cell helper looks the holder up again on each call, because the
 * RecyclerView rebinds cells as their state changes.
 */
package com.evrelio.dissuereader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.dissuereader.LibraryController.TdiIssue;
import com.evrelio.dissuereader.services.preloader.DataPreloader;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.FlipbookQuickStateData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Downloading issues for offline reading from their library cells, and the quick state the
 * library stores for the reader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {

    /**
     * Wraps AppDriver.waitFor. Before each check it also moves the main looper clock on by 50 ms,
     * so delayed posts run as well as those already due.
     */
    static void waitFor(String what, Callable<Boolean> condition) {
        AppDriver.waitFor(what, () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** The cell that shows the issue with that title now, as the list rebinds it. */
    static Supplier<IssueListAdapter.ViewHolder> cell(MainActivity library, String title) {
        // The title must already be shown. If it is not, find returns null and getTag throws a
        // NullPointerException.
        View view = AppDriver.find(library.getWindow().getDecorView(), title);
        while (!(view.getTag() instanceof IssueListAdapter.ViewHolder)) {
            view = (View) view.getParent();
        }
        // The cell view that carries the ViewHolder tag is a direct child of the list.
        RecyclerView list = (RecyclerView) view.getParent();
        int position = list.getChildAdapterPosition(view);
        // The position is taken once. Each get returns whatever holder sits at that position now,
        // which is null if the list has no holder there.
        return () -> (IssueListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Clicks a button of the latest dialog, then idles so the work the click posts runs before the
     * caller checks anything.
     */
    static void chooseInDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * A folder that does not exist lists as null, so it counts as empty; a fully deleted book
     * folder passes.
     */
    static boolean isEmpty(String folder) {
        String[] files = new File(folder).list();
        return files == null || files.length == 0;
    }

    @Test
    public void downloadPauseAndDeleteFromTheCell() throws Exception {
        MainActivity library = AppDriver.startLibrary(new ContentServer().url("library.json"), "Issue 1");
        Supplier<IssueListAdapter.ViewHolder> cell = cell(library, "Issue 1");
        TdiIssue issue = cell.get().issue;

        // The download button starts the download on the issue bound to this cell.
        cell.get().downloadButton.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(issue.isDownloading(library));
        assertEquals(View.VISIBLE, cell.get().progressBar.getVisibility());
        // A tap on the cell while it downloads pauses it.
        cell.get().itemView.performClick();
        assertFalse(issue.isDownloading(library));
        assertEquals(TdiIssue.DOWNLOAD_STATE.NOTSTARTED, issue.downloadState);
        // The cell's new visibilities are applied from posted work, so the looper is idled before
        // they are checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, cell.get().progressBar.getVisibility());
        assertEquals(View.INVISIBLE, cell.get().progressText.getVisibility());
        assertEquals(View.VISIBLE, cell.get().downloadButton.getVisibility());

        // The long click opens a dialog; its positive button starts the download again, and the
        // progress text shows.
        cell.get().itemView.performLongClick();
        chooseInDialog(AlertDialog.BUTTON_POSITIVE);
        shadowOf(getMainLooper()).idle();
        // The current holder is kept so that the final progress is read from the cell that showed
        // the download.
        IssueListAdapter.ViewHolder downloading = cell.get();
        assertEquals(View.VISIBLE, downloading.progressText.getVisibility());
        waitFor("the download", () -> issue.isDownloaded(library));
        // The last progress is posted before the book is marked downloaded.
        shadowOf(getMainLooper()).idle();
        assertEquals(100, downloading.progressBar.getProgress());
        assertEquals("100%", downloading.progressText.getText().toString());
        // The cell may be rebound after the download ends, so the wait reads the current holder.
        // It waits for the download_complete image on the button.
        waitFor("the downloaded cell", () -> cell.get().downloadButton.getVisibility() == View.VISIBLE
                && shadowOf(cell.get().downloadButton.getDrawable()).getCreatedFromResId() == R.drawable.download_complete);
        String folder = BookInfo.getFilesDirectoryForFlipbook(issue.url, library);
        assertTrue(new File(folder + "files/pages/large/3.jpg").isFile());

        // On a downloaded issue, the negative button of the first dialog and then the positive
        // button of the next one empty the book folder.
        cell.get().itemView.performLongClick();
        chooseInDialog(AlertDialog.BUTTON_NEGATIVE);
        chooseInDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(isEmpty(folder));
        assertFalse(issue.isDownloaded(library));
    }

    @Test
    public void aCellReboundToADownloadedIssueActsOnThatIssue() throws Exception {
        MainActivity library = AppDriver.startLibrary(new ContentServer().url("library.json"), "Issue 1");
        TdiIssue downloaded = cell(library, "Issue 1").get().issue;
        cell(library, "Issue 1").get().downloadButton.performClick();
        // The wait needs both conditions: the issue is downloaded and its title is shown again
        // after the list rebinds.
        waitFor("the downloaded cell", () -> downloaded.isDownloaded(library) && AppDriver.find(library.getWindow().getDecorView(), "Issue 1") != null);

        // The list binds the cell that showed Issue 2 to the downloaded Issue 1.
        IssueListAdapter.ViewHolder reused = cell(library, "Issue 2").get();
        TdiIssue other = reused.issue;
        RecyclerView list = (RecyclerView) reused.itemView.getParent();
        // The holder is bound to Issue 1's adapter position, so its button now belongs to the
        // downloaded issue.
        list.getAdapter().bindViewHolder(reused, list.getChildAdapterPosition(cell(library, "Issue 1").get().itemView));
        reused.downloadButton.performClick();
        // Issue 2 stays untouched. The tap opens the reader on Issue 1's url instead of starting a
        // download.
        assertEquals(TdiIssue.DOWNLOAD_STATE.NOTSTARTED, other.downloadState);
        assertEquals(downloaded.url, shadowOf(library).getNextStartedActivity().getStringExtra("flipbook"));
        downloaded.pauseDownloading();
    }

    @Test
    public void aFailedDownloadShowsItsDialog() throws Exception {
        ContentServer content = new ContentServer();
        MainActivity library = AppDriver.startLibrary(content.url("library.json"), "Issue 1");
        TdiIssue issue = cell(library, "Issue 1").get().issue;
        cell(library, "Issue 1").get().downloadButton.performClick();
        // Progress above zero means the download task has written data, so stopping it tests the
        // failure in mid-download.
        waitFor("the progress", () -> issue.downloadProgress > 0);
        // What the download task does when a write finds the disk full.
        Field running = TdiIssue.class.getDeclaredField("bookinfo");
        running.setAccessible(true);
        BookInfo book = (BookInfo) running.get(issue);
        book.stopTasks();
        book.noDiskSpace();
        waitFor("the disk space dialog", () -> "Low disk space".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        chooseInDialog(AlertDialog.BUTTON_POSITIVE);
        // After the dialog's positive button, the partly downloaded files are gone and the issue
        // is back to NOTSTARTED.
        assertTrue(isEmpty(BookInfo.getFilesDirectoryForFlipbook(issue.url, library)));
        assertEquals(TdiIssue.DOWNLOAD_STATE.NOTSTARTED, issue.downloadState);

        // With the server shut down, the next download fails to connect and shows the network
        // dialog instead.
        content.server.shutdown();
        cell(library, "Issue 2").get().downloadButton.performClick();
        waitFor("the network dialog", () -> "Network Error".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Issue 2 could not be downloaded"));
        assertFalse(cell(library, "Issue 2").get().issue.isDownloading(library));
    }

    @Test
    public void quickStateIsStoredForEachIssueAndShownByTheReader() throws Exception {
        ContentServer content = new ContentServer();
        MainActivity library = AppDriver.startLibrary(content.url("library.json"), "Issue 1");
        Intent started;
        // Skips started services until the DataPreloader; the loop fails with a
        // NullPointerException if none was started.
        do {
            started = shadowOf(library).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(DataPreloader.class.getName()));
        // Runs the preloader's work on the test thread.
        Robolectric.buildIntentService(DataPreloader.class, started).create().handleIntent();

        SharedPreferences preferences = library.getSharedPreferences("flipbookquickstate", Context.MODE_PRIVATE);
        // Each row holds a book path on the server and its preloader image path inside the book's
        // local folder. The first book keeps its image under assets/preloader; the others keep it
        // at the top of the folder.
        String[][] issues = {{"pubs/alpha/t90json/", "assets/preloader/pl.png"}, {"pubs/alpha/t91/", "pl.png"}, {"pubs/gamma/t100/", "pl.png"}};
        for (String[] issue : issues) {
            String url = content.url(issue[0]);
            String preloader = BookInfo.getFilesDirectoryForFlipbook(url, library) + issue[1];
            // Both the preference and the image are written off the main thread, so the test waits
            // for both.
            waitFor(issue[0], () -> preferences.contains(url) && new File(preloader).isFile());
            FlipbookQuickStateData data = FlipbookQuickStateData.dataFromPreferencesForUrl(url, preferences);
            assertEquals(0xFFDDDDDD, data.getBackgroundColor());
            assertEquals(0xFF222222, data.getPreloadColor());
            assertEquals(preloader, data.getPreloaderImage());
        }

        // The reader is only created, so no book is loaded yet. The null BookInfo shows that the
        // colours below come from the stored quick state.
        FlipbookActivity reader = Robolectric.buildActivity(FlipbookActivity.class, AppDriver.tapIssue(library, "Issue 1")).create().get();
        assertNull(reader.getBookInfo());
        assertEquals(0xFFDDDDDD, ((ColorDrawable) reader.findViewById(com.evrelio.nativeapp.R.id.FullScreenContainer).getBackground()).getColor());
        assertEquals(0xFF222222, ((TextView) reader.findViewById(com.evrelio.nativeapp.R.id.loadingText)).getCurrentTextColor());
    }
}

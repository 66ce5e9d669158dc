/*
 * Robolectric tests of books that lock behind a login dialog at start, on one page, on zoom or
 * after a timer. Each test opens its book from the served items library and keeps the controller
 * in a field, so the @After method can stop and destroy the reader. The helpers read the newest
 * shadow alert dialog: one waits for a shown dialog holding the login button, and the other idles
 * and reports whether any alert is showing. In the start test a refused login closes the dialog,
 * keeps the username, and then shows the dialog again.
 */
package com.evrelio.nativeapp.items;

import static android.os.Looper.getMainLooper;
import static com.evrelio.nativeapp.items.ItemsTest.turnTo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The login lock of the test-only books "Login start" (with a forgot-password link and an audio
 * track on page 1), "Login page" (page 2), "Login zoom" and "Login time" (after one second). The
 * sign-in host can't be reached, so a login is refused and the book stays locked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginLockTest {
    /**
     * Set by open, which every test calls first, and read by closeReader.
     */
    private ActivityController<FlipbookActivity> controller;

    private FlipbookActivity open(String title) throws Exception {
        ContentServer content = new ContentServer();
        controller = AppDriver.openReader(AppDriver.tapIssue(AppDriver.startLibrary(content.url("items/library.json"), title), title));
        return controller.get();
    }

    /** A real stop ends the lock, which is kept in a static for a recreated reader. */
    @After
    public void closeReader() {
        // Runs after each test, so the lock state does not carry over into the next test's reader.
        controller.pause().stop().destroy();
    }

    /** The login dialog, once shown. */
    private static AlertDialog loginDialog() {
        // Requiring the login button keeps any other alert dialog from passing for the login
        // dialog.
        AppDriver.waitFor("the login dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.loginButton) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean locked() {
        // Idles first so that a dialog posted by the last step is shown before this checks.
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
    }

    @Test
    public void loginAtStartLocksTheBookAndARefusedLoginLocksAgain() throws Exception {
        FlipbookActivity reader = open("Login start");
        AlertDialog dialog = loginDialog();
        // Page 1's track waits for the login.
        assertNotEquals(View.VISIBLE, reader.findViewById(R.id.audio_panel).getVisibility());

        // The forgot-password link is started as an activity with its URL as data.
        dialog.findViewById(R.id.loginForgot).performClick();
        assertEquals("https://example.org/forgot", shadowOf(reader).getNextStartedActivity().getDataString());

        ((EditText) dialog.findViewById(R.id.loginUsername)).setText("reader");
        ((EditText) dialog.findViewById(R.id.loginPassword)).setText("secret");
        dialog.findViewById(R.id.loginButton).performClick();
        // The dialog closes as soon as the login is submitted, before any answer, and the entered
        // username is already on the book.
        assertFalse(dialog.isShowing());
        assertEquals("reader", reader.getBookInfo().getUsername());
        // String.valueOf turns a missing toast text into "null", so the poll keeps waiting rather
        // than throwing.
        AppDriver.waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("A network error"));
        // After the refusal the login dialog is shown again and the user stays unauthenticated.
        assertTrue(loginDialog().isShowing());
        assertFalse(reader.getBookInfo().isUserAuthenticated());
        assertNotEquals(View.VISIBLE, reader.findViewById(R.id.audio_panel).getVisibility());
    }

    @Test
    public void loginPageLocksOnThatPageOnly() throws Exception {
        FlipbookActivity reader = open("Login page");
        // The book does not lock on pages 1 and 3, and locks only when page 2 is shown.
        assertFalse(locked());
        turnTo(reader, 3);
        assertFalse(locked());
        turnTo(reader, 2);
        loginDialog();
    }

    @Test
    public void loginOnZoomLocksWhenAPageIsZoomed() throws Exception {
        FlipbookActivity reader = open("Login zoom");
        assertFalse(locked());
        // Pinching on the pager wrapper zooms the shown page, which triggers the lock.
        AppDriver.pinch(reader.findViewById(R.id.pagerwrapper), 113, 453);
        loginDialog();
    }

    @Test
    public void loginOnTimeLocksAfterItsSeconds() throws Exception {
        FlipbookActivity reader = open("Login time");
        loginDialog();
        // The timer flag on the book records that the lock came from the time rule.
        assertTrue(reader.getBookInfo().timerLocked);
    }
}

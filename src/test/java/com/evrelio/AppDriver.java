package com.evrelio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrelio.dissuereader.MainActivity;
import com.evrelio.dissuereader.PublicationControllerFragment;
import com.evrelio.dissuereader.LibraryController.TdiController;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Drives the app as a person would in tests: starts the library with a link, taps an issue and
 * opens the reader on the intent the library started.
 */
public class AppDriver {
    /** Runs posted work and background threads until the condition holds, failing after 15 s. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
                shadowOf(getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Forgets the app's singletons of an earlier test: a test gets a new application, as a new
     * process would.
     */
    public static void resetApp() {
        // Native graphics first used on the main thread: first used by an image loader's thread it
        // can abort the JVM ("Class not found: java/nio/FloatBuffer").
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        try {
            for (Class<?> type : new Class<?>[] {TdiController.class, FlipbookUtils.class, PublicationControllerFragment.class}) {
                for (Field field : type.getDeclaredFields()) {
                    field.setAccessible(true);
                    if (Modifier.isStatic(field.getModifiers()) && (field.getType() == type || field.getType() == Picasso.class)) {
                        field.set(null, null);
                    } else if (Modifier.isStatic(field.getModifiers()) && field.getType() == ArrayList.class) {
                        ((ArrayList<?>) field.get(null)).clear();
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the launcher with a link (or none) and waits until its screen shows the text. */
    public static MainActivity startLibrary(String link, String waitForText) {
        resetApp();
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (waitForText != null) {
            final View root = activity.getWindow().getDecorView();
            waitFor(waitForText, () -> find(root, waitForText) != null);
        }
        return activity;
    }

    /** The first shown view whose text is the given text, or null. */
    public static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the library cell of the issue with that title and returns the intent it started. */
    public static Intent tapIssue(MainActivity library, String title) {
        waitFor(title + " shown", () -> find(library.getWindow().getDecorView(), title) != null);
        View view = find(library.getWindow().getDecorView(), title);
        while (view.getTag() == null || view.getTag() instanceof com.evrelio.dissuereader.LibraryController.TdiIssue) {
            view = (View) view.getParent();
        }
        view.performClick();
        Intent started = shadowOf(library).getNextStartedActivity();
        if (started == null) {
            fail("the library opened nothing for " + title);
        }
        return started;
    }

    /** Opens the reader on an intent and waits until its book is ready and its preloader gone. */
    public static ActivityController<FlipbookActivity> openReader(Intent intent) {
        ActivityController<FlipbookActivity> reader = Robolectric.buildActivity(FlipbookActivity.class, intent).setup();
        waitFor("the book", () -> reader.get().getBookInfo() != null && reader.get().getBookInfo().readyToView()
                && reader.get().findViewById(R.id.splashContainer).getVisibility() == View.GONE);
        // The book's callbacks posted before it became ready (its colours) run before any check.
        shadowOf(getMainLooper()).idle();
        return reader;
    }

    /** Two fingers on the view's diagonal moving from one distance apart to another. */
    public static void pinch(View view, float fromSpan, float toSpan) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        for (int i = 0; i <= 11; i++) {
            float span = (fromSpan + (toSpan - fromSpan) * Math.min(i, 10) / 10) / 2.83f;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = cx - span;
            coords[0].y = cy - span;
            coords[1].x = cx + span;
            coords[1].y = cy + span;
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN : i == 11 ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_MOVE;
            if (i == 0) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action | (i % 11 == 0 ? 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : 0),
                    2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            if (i == 11) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
    }
}

package com.evrelio.nativeapp.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evrelio.AppDriver;
import com.evrelio.ContentServer;
import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDownloadTask;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom.BetterZoomLayout;
import com.evrelio.nativeapp.tdiflipbook.views.pageTiler.TDIGSIVImage;
import com.evrelio.nativeapp.tdiflipbook.views.pageTiler.TDIGSIVImageCanvasLayer;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Tiled pages: a book with tiler data ("Tiled": 480x640 base, 1024 px tiles, 3 zoom levels; its
 * page 1 tiles are blue, green and red by level) shows finer tiles when pinched above a level.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TilesTest {

    @Test
    public void pinchAboveThresholdShowsFinerTiles() throws Exception {
        Intent intent = AppDriver.tapIssue(AppDriver.startLibrary(new ContentServer().url("tiles/library.json"), "Tiled"), "Tiled");
        FlipbookActivity reader = AppDriver.openReader(intent).get();
        assertEquals(3f, reader.getBookInfo().getMaxZoomLevel(), 0);
        ViewGroup pager = reader.findViewById(R.id.pager);
        TDIGSIVImage[] page = new TDIGSIVImage[1];
        AppDriver.waitFor("page 1 in tiles", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                PageCell cell = (PageCell) pager.getChildAt(i);
                for (int j = 0; cell.getLastPageNumber() == 1 && j < cell.getChildCount(); j++) {
                    if (cell.getChildAt(j) instanceof TDIGSIVImage) {
                        page[0] = (TDIGSIVImage) cell.getChildAt(j);
                    }
                }
            }
            return page[0] != null && page[0].getWidth() > 0;
        });
        assertEquals(3, page[0].getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(480 * (i + 1), ((TDIGSIVImageCanvasLayer) page[0].getChildAt(i)).getLayerWidth().intValue());
        }
        AppDriver.waitFor("the first tiles", () -> centre(page[0]) != Color.WHITE);
        assertTrue(Color.red(centre(page[0])) < 50);
        BetterZoomLayout wrapper = reader.findViewById(R.id.pagerwrapper);
        pinch(wrapper, 4);
        assertEquals(3f, wrapper.getCurrentZoomLevel(), 0.01);
        AppDriver.waitFor("the finest tiles", () -> Color.red(centre(page[0])) > 200 && Color.green(centre(page[0])) < 50);
    }

    @Test
    public void layersGrowByBaseSizeInWholeTiles() throws Exception {
        BookInfo book = new BookInfo("http://host/b/files/data/bookinfo.json", "/tmp/b/", true);
        JSONObject tiler = new JSONObject("{\"tilewidth\":\"256\",\"basewidth\":\"500\",\"baseheight\":\"700\",\"zoomlevels\":\"2\"}");
        assertTrue(BookInfoDownloadTask.TilerLayerCalculator.calculateLayerSizes(tiler, book));
        assertEquals("{\"zoom\":1,\"layerwidth\":1000,\"columns\":4,\"rows\":6}", book.getLayers().getJSONObject(1).toString());
        assertEquals(2, book.getLayers().length());
        assertEquals(2f, book.getMaxZoomLevel(), 0);
        BookInfo flat = new BookInfo("http://host/b/files/data/bookinfo.json", "/tmp/b/", true);
        assertFalse(BookInfoDownloadTask.TilerLayerCalculator.calculateLayerSizes(tiler.put("zoomlevels", "0"), flat));
        assertFalse(flat.isGsivEnabled());
    }

    /** The colour at the centre of the view as drawn. */
    private static int centre(View view) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Two fingers spread diagonally over the view's centre until they are factor times apart. */
    private static void pinch(View view, float factor) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 1);
        for (int i = 1; i <= 10; i++) {
            touch(view, down, down + i * 20, MotionEvent.ACTION_MOVE, 2, 1 + (factor - 1) * i / 10);
        }
        touch(view, down, down + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, factor);
        touch(view, down, down + 240, MotionEvent.ACTION_UP, 1, factor);
    }

    private static void touch(View view, long down, long time, int action, int fingers, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -60 : 60) * spread;
            coords[i].y = view.getHeight() / 2f + (i == 0 ? -70 : 70) * spread;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}

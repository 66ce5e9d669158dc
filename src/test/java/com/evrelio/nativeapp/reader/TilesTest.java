package com.evrelio.nativeapp.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
        AppDriver.pinch(wrapper, 184, 737);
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
}

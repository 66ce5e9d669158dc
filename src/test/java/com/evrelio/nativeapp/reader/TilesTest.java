/*
 * Checks tiled page rendering. A book whose bookinfo has tiler data gets one canvas layer per zoom
 * level, and the colour drawn at the page's centre tells which layer is showing. open starts the
 * "Tiled" book, and firstPage finds page 1's tiled image once it has a size. centre draws that
 * image to a bitmap so isRed can recognise the finest layer. The last test calls the layer
 * calculator directly on a BookInfo without starting the app.
 */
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
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Tiled pages: a book with tiler data ("Tiled": 480x640 base, 1024 px tiles, 3 zoom levels; its
 * page 1 tiles are blue, green and red by level) shows finer tiles when pinched above a level,
 * and asks again for a tile whose download failed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TilesTest {

    @Test
    public void pinchAboveThresholdShowsFinerTiles() throws Exception {
        // Three zoom levels give a max zoom of 3 and three layers on the page. Layer i is 480 × (i
        // + 1) wide: 480, 960 and 1440.
        FlipbookActivity reader = open(new ContentServer());
        assertEquals(3f, reader.getBookInfo().getMaxZoomLevel(), 0);
        TDIGSIVImage page = firstPage(reader);
        assertEquals(3, page.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(480 * (i + 1), ((TDIGSIVImageCanvasLayer) page.getChildAt(i)).getLayerWidth().intValue());
        }
        // The centre is white until the first tiles arrive, and those first tiles are not red.
        AppDriver.waitFor("the first tiles", () -> centre(page) != Color.WHITE);
        assertTrue(Color.red(centre(page)) < 50);
        BetterZoomLayout wrapper = reader.findViewById(R.id.pagerwrapper);
        // This pinch takes the zoom to the max of 3, where the finest layer's red tiles take over.
        AppDriver.pinch(wrapper, 184, 737);
        assertEquals(3f, wrapper.getCurrentZoomLevel(), 0.01);
        AppDriver.waitFor("the finest tiles", () -> isRed(centre(page)));
    }

    @Test
    public void aTileWhoseDownloadFailedIsAskedForAgainOnThePan() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        ContentServer content = new ContentServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the first request for this one tile fails with 500; later requests are
                // served normally.
                if (request.getPath().endsWith("/p1_2_0_0.jpg") && asked.incrementAndGet() == 1) {
                    return new MockResponse().setResponseCode(500);
                }
                return super.dispatch(request);
            }
        };
        FlipbookActivity reader = open(content);
        TDIGSIVImage page = firstPage(reader);
        BetterZoomLayout wrapper = reader.findViewById(R.id.pagerwrapper);
        AppDriver.pinch(wrapper, 184, 737);
        // Each poll pans 20 px, which makes the reader ask again for the tile it lacks. Two
        // requests in all means one failure and exactly one retry.
        AppDriver.waitFor("the finest centre tile after a pan", () -> {
            ReaderTest.swipe(wrapper, 200, 200, 220, 200);
            return isRed(centre(page));
        });
        assertEquals(2, asked.get());
    }

    private static FlipbookActivity open(ContentServer content) {
        Intent intent = AppDriver.tapIssue(AppDriver.startLibrary(content.url("tiles/library.json"), "Tiled"), "Tiled");
        return AppDriver.openReader(intent).get();
    }

    /** Page 1's tiled image, once it has a size. */
    private static TDIGSIVImage firstPage(FlipbookActivity reader) {
        // A cell counts only when getLastPageNumber is 1. The wait also needs a non-zero width,
        // because centre builds a bitmap of the view's size, and a zero size would make
        // Bitmap.createBitmap throw.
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
        return page[0];
    }

    /** The finest layer's colour. */
    private static boolean isRed(int colour) {
        // High red with low green separates the finest layer from the blue and green ones.
        return Color.red(colour) > 200 && Color.green(colour) < 50;
    }

    @Test
    public void layersGrowByBaseSizeInWholeTiles() throws Exception {
        BookInfo book = new BookInfo("http://host/b/files/data/bookinfo.json", "/tmp/b/", true);
        // With tile width 256, a 500x700 base and 2 levels, the layer at index 1 has zoom 1 and is
        // twice the base: 1000 x 1400. That gives ceil(1000/256) = 4 columns and ceil(1400/256) =
        // 6 rows, and the max zoom equals the level count, 2.
        JSONObject tiler = new JSONObject("{\"tilewidth\":\"256\",\"basewidth\":\"500\",\"baseheight\":\"700\",\"zoomlevels\":\"2\"}");
        assertTrue(BookInfoDownloadTask.TilerLayerCalculator.calculateLayerSizes(tiler, book));
        assertEquals("{\"zoom\":1,\"layerwidth\":1000,\"columns\":4,\"rows\":6}", book.getLayers().getJSONObject(1).toString());
        assertEquals(2, book.getLayers().length());
        assertEquals(2f, book.getMaxZoomLevel(), 0);
        BookInfo flat = new BookInfo("http://host/b/files/data/bookinfo.json", "/tmp/b/", true);
        // With zero levels the calculator returns false, and the book is not marked for tiled
        // display.
        assertFalse(BookInfoDownloadTask.TilerLayerCalculator.calculateLayerSizes(tiler.put("zoomlevels", "0"), flat));
        assertFalse(flat.isGsivEnabled());
    }

    /** The colour at the centre of the view as drawn. */
    private static int centre(View view) {
        // Idles 100 ms first so pending tile loads and redraws finish before the view is drawn
        // into the bitmap.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}

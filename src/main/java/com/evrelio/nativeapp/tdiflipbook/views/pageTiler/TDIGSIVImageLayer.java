/*
 * Shows one zoom level of a flipbook page as a grid of image tiles. Each tile is a child image
 * view whose picture comes from a local file or, failing that, from a download into that same
 * file. The constructor builds the grid and the tile URLs. Size and layout callbacks then place
 * and size the tiles, using a tile width asked of the parent, which becomes the delegate when the
 * layer is attached. loadImagesInRect fills tiles near a given area and empties far ones, and
 * imagesSet records which tiles have a request started; updatePageIndex and clearImages reset that
 * state.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageTiler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.views.measureableViews.MeasureableImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Objects;

public class TDIGSIVImageLayer extends RelativeLayout implements TDIGSIVImageLayerType {

    /**
     * The three tile arrays share one column-major index, index = column * rows + row, so with 2
     * rows index 3 is column 1, row 1.
     */
    private String[] imageUrls;
    private MeasureableImageView[] imageViews;
    /**
     * True once a load has been started for that tile and false after release; download callbacks
     * read it to drop results for tiles no longer wanted.
     */
    private Boolean[] imagesSet;
    private boolean isBaseLayer;
    private Integer columns;
    private Integer rows;
    private Integer pageIndex;
    private Integer zoomLevel;
    private Integer layerWidth;
    private Integer layerIndex;
    private String localFilesDir;
    private TDIGSIVImageLayerDelegate delegate;
    /**
     * Main-thread handler used to defer requestLayout until the current layout pass has returned.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Hardware bitmaps from API 26 on, ARGB_8888 before that.
     */
    private static final Bitmap.Config config = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? Bitmap.Config.HARDWARE : Bitmap.Config.ARGB_8888;
    /**
     * Last size from onSizeChanged; both stay 0 until the first size change.
     */
    private int w, h;
    private final String TAG = "TDIGSIVImageLayer";

    public TDIGSIVImageLayer(Context context) {
        super(context);
    }

    public TDIGSIVImageLayer(Context context, String url, Integer columns, Integer rows, Integer index, Integer pageIndex, Integer zoomLevel, Integer layerWidth, String localFilesDir) {
        super(context);
        this.columns = columns;
        this.rows = rows;
        this.layerIndex = index;
        this.zoomLevel = zoomLevel;
        this.pageIndex = pageIndex;
        this.layerWidth = layerWidth;
        // Collapses each doubled slash to one, since the tile's relative path is later appended
        // straight to this directory.
        this.localFilesDir = localFilesDir.replace("//", "/");

        // Columns are the outer loop, so tiles are stored column by column, and each URL carries
        // page, zoom, column and row: page 3, zoom 2, column 1, row 0 gives ".../p3_2_1_0.jpg".
        int imagesLength = columns * rows;
        this.imageViews = new MeasureableImageView[imagesLength];
        this.imageUrls = new String[imagesLength];
        this.imagesSet = new Boolean[imagesLength];
        int loopCount = 0;
        for ( int c = 0; c < columns; c++ ) {
            for ( int r = 0; r < rows; r++ ) {
                MeasureableImageView imgView = new MeasureableImageView(context);
                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                imgView.setBackgroundColor(Color.TRANSPARENT);
                Paint p = new Paint();
                p.setAntiAlias(true);
                imgView.setLayerType(View.LAYER_TYPE_HARDWARE, p);

                this.imageViews[loopCount] = imgView;
                this.imageUrls[loopCount++] = url + "/p" + pageIndex + "_" + zoomLevel + "_" + c + "_" + r + ".jpg";
                // Put defaults into the array
                this.imagesSet[loopCount-1] = false;
                // A 40dp square starting size, which layoutImageViews replaces once the layer size
                // and tile width are known.
                int dim = Math.round(FlipbookUtils.densityPixelsToPixels(getContext(), 40));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dim, dim);
                addView(imgView, params);
            }
        }
    }

    @Override
    public void setBaseLayer(boolean isBaseLayer) {
        this.isBaseLayer = isBaseLayer;
    }

    @Override
    public boolean isBaseLayer() {
        return isBaseLayer;
    }

    @Override
    public Integer getLayerWidth() {
        return layerWidth;
    }

    /**
     * Width from the last onSizeChanged, 0 before it.
     */
    int getViewWidth() {
        return w;
    }

    /**
     * Tile width in pixels from the delegate. Without a delegate it is 0, and layoutImageViews
     * then gives every column but the last zero width (plus the 1px overlap) and gives the last
     * column the whole layer width.
     */
    private float getTileWidth() {
        if(delegate != null) {
            return delegate.tileWidthForLayer(this);
        } else {
            return 0f;
        }
    }

    /**
     * Only the direct parent is checked. If it doesn't implement the delegate interface, delegate
     * keeps its previous value and the problem is only logged.
     */
    private void findDelegate() {
        boolean delegateFound = false;
        if(getParent() == null) {
            Log.w(TAG, "Layer has no parent view group for layer: " + this.layerIndex + " on page: " + this.pageIndex);
        } else {
            if(getParent() instanceof TDIGSIVImageLayerDelegate) {
                delegate = (TDIGSIVImageLayerDelegate) getParent();
                delegateFound = true;
                Log.i(TAG, "Layer delegate found for layer: " + this.layerIndex + " on page: " + this.pageIndex);
            }
            if (!delegateFound) {
                Log.e(TAG, "Layer parent does not implement TDIGSIVImageLayerDelegate for layer: " + this.layerIndex + " on page: " + this.pageIndex);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Looked up on each attach, because the parent is known only once the layer is attached.
        findDelegate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored before layout because layoutImageViews clips the last column and row against
        // these values.
        this.w = w;
        this.h = h;
        this.layoutImageViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if(changed) {
            layoutImageViews();
        }
    }

    /**
     * Places tiles column by column from the top-left. A tile gets the full tile width unless it
     * is in the last column or row or would pass the layer edge; in those cases it takes what
     * remains. Example: with w 600, tile width 256 and 3 columns, the widths are 256, 256 and 600
     * - 512 = 88.
     */
    private void layoutImageViews() { // Very specific to our tile layout

        int tileWidth = (int) Math.floor(getTileWidth());

        Log.v(TAG, "Layer " + this.layerIndex + " on page " + this.pageIndex + " received layout signal. W: " + this.w + ", H: " + this.h + ", Tile Width:" + tileWidth);

        int column = 0;
        int row = 0;

        int x = 0;
        int y = 0;

        // For each tile, column by column
        for (MeasureableImageView reusable : this.imageViews) {

            // Size
            int width = column < this.columns - 1 && x + tileWidth <= this.w ? tileWidth : this.w - x;
            int height = row != this.rows - 1 && y + tileWidth <= this.h ? tileWidth : this.h - y;

            // Movement
            reusable.setX(x);
            reusable.setY(y);

            // Resize
            reusable.setY(y);
            // The extra pixel in each direction makes neighbouring tiles overlap by one pixel.
            LayoutParams params = new LayoutParams(Math.round(width + 1), Math.round(height + 1));
            reusable.setScaleX(1);
            reusable.setScaleY(1);
            reusable.getLayoutParams().width = params.width;
            reusable.getLayoutParams().height = params.height;
            reusable.setLayoutParams(reusable.getLayoutParams());
            y += height;

            // Set cursor
            row++;
            // After the last row of a column, the cursor moves right by that column's width and
            // back to the top.
            if (row >= this.rows) {
                column++;
                row = 0;
                x += width;
                y = 0;
            }
        }

        // Posted rather than called directly, so the request runs after the current layout or
        // size-change pass has returned.
        if (this.getVisibility() == VISIBLE) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    public void loadImagesInRect(Rect rect) {
        loadImagesInRect(rect, false);
        this.requestLayout();
    }

    /**
     * Grows rect by 100dp on each side, which changes the caller's Rect, then walks every tile. A
     * tile not fully inside the grown rect is cancelled and emptied, except on the base layer, on
     * layer 0, or when isOutSideViewHierarchy is true, where every tile is kept. Kept tiles that
     * are not yet set start loading.
     */
    public void loadImagesInRect(Rect rect, boolean isOutSideViewHierarchy) {
        this.setVisibility(VISIBLE);

        float padding = 100 * getResources().getDisplayMetrics().density; // 100dp buffer around edges
        rect.left = (int)(rect.left - padding);
        rect.top = (int)(rect.top - padding);
        rect.right = (int)(rect.right + padding);
        rect.bottom = (int)(rect.bottom + padding);

        for ( int i = 0; i < this.imageViews.length; i++ ) { // Iterate through the flattened 2D array of the images
            MeasureableImageView imgView = this.imageViews[i];

            // viewOnScreen needs the tile's whole visible rect inside the grown rect, so a tile
            // only partly inside counts as off screen.
            if(!viewOnScreen(imgView, rect) && !isBaseLayer() && !isOutSideViewHierarchy && layerIndex != 0) {
                imagesSet[i] = false;
                FlipbookUtils.getPicasso().cancelRequest(this.imageViews[i]);
                this.imageViews[i].setImageDrawable(null);
            } else {
                if(!this.imagesSet[i]) {
                    // imagesSet stops a second request from starting for a tile already loading or
                    // loaded.
                    loadImageAtPosition(imgView, i);
                }
            }
        }
    }

    /**
     * Maps the tile URL to a local file: the part of the URL path from "files/" on is appended to
     * localFilesDir, and dirPath is that file path without its last segment. Example: URL path
     * ".../files/b/p3_2_1_0.jpg" with localFilesDir "/data/x/" gives
     * "/data/x/files/b/p3_2_1_0.jpg". An existing file is shown at once and downloaded again only
     * if decoding fails; a missing file is downloaded first and then shown from disk.
     */
    private void loadImageAtPosition(final ImageView imgView, final int i) {
        final String url = imageUrls[i];
        final Uri uri = Uri.parse(url);

        String absolutePath = uri.getPath();
        String relativePath = absolutePath.substring(absolutePath.indexOf("files/"));
        final String filePath = localFilesDir + relativePath;
        final File file = new File(filePath);
        final String dirPath = filePath.replace(uri.getLastPathSegment(), "");

        // Decodes at up to twice the view's current size. onlyScaleDown leaves smaller files at
        // their own size. A view not laid out yet has no size, so the screen's size bounds it then.
        final int w = (imgView.getWidth() > 0 ? imgView.getWidth() : getResources().getDisplayMetrics().widthPixels) * 2;
        final int h = (imgView.getHeight() > 0 ? imgView.getHeight() : getResources().getDisplayMetrics().heightPixels) * 2;

        if(file.exists()) {
            FlipbookUtils.getPicasso().load(file).noFade().priority(Picasso.Priority.HIGH).config(config).resize(w, h).onlyScaleDown().into(imgView, new Callback() {
                @Override
                public void onSuccess() {

                }
                @Override
                public void onError() {
                    // The download targets the same directory and file name that just failed to
                    // decode, and that file is then loaded again.
                    AndroidNetworking.download(url, dirPath, uri.getLastPathSegment())
                            .build()
                            .startDownload(new DownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    // A tile released or moved to another page meanwhile is not filled.
                                    if (!imagesSet[i] || !url.equals(imageUrls[i])) {
                                        return;
                                    }
                                    FlipbookUtils.getPicasso().load(file).noFade().priority(Picasso.Priority.HIGH).resize(w, h).onlyScaleDown().config(config).into(imgView, new Callback() {
                                        @Override
                                        public void onSuccess() {
                                        }

                                        @Override
                                        public void onError() {
                                            Log.e(TAG, "Layer " + layerIndex + " Failed to set tile from disk: " + uri.getLastPathSegment());
                                        }
                                    });
                                }

                                @Override
                                public void onError(ANError anError) {
                                    Log.e(TAG, "Layer " + layerIndex + " Failed to set tile from network: " + anError.toString());
                                }
                            });
                }
            });
        } else {
            AndroidNetworking.download(url, dirPath, uri.getLastPathSegment())
                .build()
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // A tile released or moved to another page meanwhile is not filled.
                        if (!imagesSet[i] || !url.equals(imageUrls[i])) {
                            return;
                        }
                        FlipbookUtils.getPicasso().load(file).noFade().priority(Picasso.Priority.HIGH).resize(w, h).onlyScaleDown().config(config).into(imgView, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                Log.e(TAG, "Layer " + layerIndex + " Failed to set tile from disk: " + uri.getLastPathSegment());
                            }
                        });
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e(TAG, "Layer " + layerIndex + " Failed to set tile from network: " + anError.toString());
                    }
                });
        }

        // Set as soon as the requests are started. The download callbacks arrive later, so they
        // see true unless the tile was released or cleared in between.
        this.imagesSet[i] = true;
    }

    /**
     * A different page empties every tile first. Each URL's "p<old>_" then becomes "p<new>_", so
     * going from page 3 to 4 turns "p3_2_0_1.jpg" into "p4_2_0_1.jpg", and the tiles are laid out
     * again. No tile loads until loadImagesInRect runs again.
     */
    @Override
    public void updatePageIndex(Integer pageIndex) {
        if(!Objects.equals(pageIndex, this.pageIndex)) {
            clearImages();
        }
        for ( int c = 0; c < this.imageUrls.length; c++ ) {
            String url = this.imageUrls[c];
            if(url != null) {
                this.imageUrls[c] = url.replace("p" + this.pageIndex + "_", "p" + pageIndex + "_");
            }
        }
        this.pageIndex = pageIndex;
        layoutImageViews();
    }

    @Override
    public void clearImages() {
        // Cancels pending image requests and resets each flag, so a download that finishes later
        // skips the tile and the next loadImagesInRect loads it from scratch.
        for ( int c = 0; c < imagesSet.length; c++ ) {
            this.imagesSet[c] = false;
            FlipbookUtils.getPicasso().cancelRequest(this.imageViews[c]);
            this.imageViews[c].setImageDrawable(null);
        }
    }

    /**
     * Uses the tile's visible part in global (root view) coordinates, so rect is compared in those
     * coordinates too.
     */
    private boolean viewOnScreen(View view, Rect rect) {
        Rect vis = new Rect();
        view.getGlobalVisibleRect(vis);
        return rect.contains(vis);
    }

    @Override
    public Integer getLayerIndex() {
        return layerIndex;
    }
}

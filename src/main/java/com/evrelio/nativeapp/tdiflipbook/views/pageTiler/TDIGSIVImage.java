/*
 * Shows one page as a stack of tiled image layers, one per zoom level, built from a JSON array of
 * layer properties. The zoom scale passed to zoomChanged selects a layer, which then loads the
 * tiles inside this view's visible screen rectangle, and other layers are cleared when zooming
 * back out. Layout and size changes resize every layer to this view and reload the current layer
 * for the new visible area. The layers call back through tileWidthForLayer to size their tiles
 * from this view's width.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageTiler;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class TDIGSIVImage extends RelativeLayout implements TDIGSIVImageLayerDelegate {
    private final String TAG = "TDIGSIVImage";
    /**
     * Indexed by zoom level; a slot stays null if its JSON entry could not be built.
     */
    private TDIGSIVImageCanvasLayer[] layers;
    private int currentLayer;
    /**
     * Lowest layer used for display; layers below it are never loaded or cleared by zoomChanged.
     */
    private int baseLayerIndex = 0;
    private int zoomLevels;
    private float gsivColumnScale;
    private float scale;
    private float tileWidth;
    private boolean zooming = false;
    private int pageIndex;
    private int basePageWidth;
    private int w;
    private int h;
    private int psw;
    private int psh;
    private int baseTileWidth;

    public TDIGSIVImage(Context context) {
        super(context);
    }

    public TDIGSIVImage(final Context context, final int pageIndex, String remoteTileDir, final int zoomLevels, final float gsivColumnScale, JSONArray pageOfProperties, int basePageWidth, final float tileWidth, String localFilesDir, int bookInfoVersion) {
        super(context);

        float dpiScale = context.getResources().getDisplayMetrics().density;
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Only narrow pages are affected: devices with high density or memory start at a higher
        // layer. memoryClass is in megabytes. For example, density 2.0 with 3 zoom
        // levels gives base layer 2.
        if(basePageWidth < 620) {
            if ((dpiScale >= 2f || memoryClass >= 180) && zoomLevels > 2) {
                baseLayerIndex = 2;
            } else if ((dpiScale >= 1.5 || memoryClass >= 128) && zoomLevels > 1) {
                baseLayerIndex = 1;
            }
        }

        scale = 1.0f;
        this.tileWidth = tileWidth;
        this.gsivColumnScale = gsivColumnScale;
        this.zoomLevels = zoomLevels;
        this.pageIndex = pageIndex;
        // −1 means no layer has been chosen, so the first zoomChanged call always runs the layer
        // check, and positionChanged loads nothing until then.
        this.currentLayer = -1;
        this.basePageWidth = basePageWidth;

        this.layers = new TDIGSIVImageCanvasLayer[zoomLevels];

        this.addOnLayoutChangeListener(this.layoutChangeListener);


        // Each JSON entry supplies columns, rows, zoom and layerwidth for one level. If an entry
        // fails, the error is logged and that slot stays null; the other methods skip it.
        for(int n = 0; n < zoomLevels; n++) {
            try {
                JSONObject layer = pageOfProperties.getJSONObject(n);

                TDIGSIVImageCanvasLayer l = new TDIGSIVImageCanvasLayer(
                        context,
                        remoteTileDir,
                        layer.getInt("columns"),
                        layer.getInt("rows"),
                        n,
                        pageIndex,
                        layer.getInt("zoom"),
                        layer.getInt("layerwidth"),
                        localFilesDir
                );

                l.setBaseLayer(n == baseLayerIndex);

                layers[n] = l;

                addView(l);
                // Layers scale from their top-left corner rather than their centre.
                l.setPivotX(0);
                l.setPivotY(0);
            }
            catch (Exception err) {
                Log.e(TAG, "Exception while initialising layers", err);
            }
        }

    }

    public void zoomingBegan() {
        this.zooming = true;
        this.setDrawingCacheEnabled(true);
    }

    public void zoomingEnded(float scale, View viewToLayout) {
        this.zooming = false;
        this.zoomChanged(scale, viewToLayout);
    }

    public void zoomChanged(float scale, View viewToLayout) {
        zoomChanged(scale, viewToLayout, 0.3f);
    }

    private void zoomChanged(float scale, View viewToLayout, float correctionFactor) {
        this.scale = scale;

        // Adding 0.3 before rounding moves to the next layer early: scale 1.2 becomes round(1.5) =
        // 2 and picks base + 1, while 1.1 becomes round(1.4) = 1 and stays on the base layer.
        int correctedScale = Math.round(scale + correctionFactor);

        // Then clamped to base..last: with base 0 and 3 layers, scale 4 gives index 4, which is
        // capped to 2.
        int layerIndex = (correctedScale - 1) + baseLayerIndex;

        if (layerIndex < baseLayerIndex) {
            layerIndex = baseLayerIndex;
        } else if (layerIndex >= layers.length) {
            layerIndex = layers.length -1;
        }

        Rect targetRect = new Rect();

        getGlobalVisibleRect(targetRect);

        // Tiles change only when the chosen layer changes; scale updates within the same layer do
        // nothing more.
        if(layerIndex != currentLayer) {
            Log.d(TAG, "Checking layers began");
            for(int n = baseLayerIndex; n < layers.length; n++) {

                TDIGSIVImageCanvasLayer l = layers[n];
                if (l == null) {
                    continue;
                }

                if(n == layerIndex) {
                    Log.d(TAG, "Showing layer: " + n + ". For zoom level: " + scale + ". On page: " + pageIndex);
                    // The base layer is skipped here because updatePageIndex loads its tiles.
                    if(layerIndex != currentLayer && !l.isBaseLayer()) {
                        l.loadImagesInRect(targetRect);
                    }
                }
                else {
                    // Clearing happens only when moving to a lower layer, and then every non-base
                    // layer from the base upward except the target is cleared; zooming in leaves
                    // the lower layers' tiles in place.
                    if(currentLayer > layerIndex && !l.isBaseLayer()) {
                        Log.d(TAG, "Clearing layer: " + n  + ". For zoom level: " + scale + ". On page: " + pageIndex);
                        l.clearImages();
                    }
                }
            }
            Log.d(TAG, "Checking layers ended");
            currentLayer = layerIndex;
        }
    }

    /**
     * Called on every layout change of this view; it reloads only the current layer for the new
     * visible rectangle, so moving the page fetches the tiles now on screen.
     */
    public void positionChanged() {
        Rect targetRect = new Rect();
        this.getGlobalVisibleRect(targetRect);

        for(int n = 0; n < layers.length; n++) {
            TDIGSIVImageCanvasLayer layer = layers[n];

            if(n == currentLayer && layer != null) {
                Log.i(TAG, "Layer " + n + " should be loading tiles in position");
                layer.loadImagesInRect(targetRect);
            }
        }
    }

    /**
     * Used when the view is reused for another page: every layer gets the new index, and the base
     * layer and layer 0 reload their tiles for the visible area straight away.
     */
    public void updatePageIndex(int newIndex) {
        this.pageIndex = newIndex;

        for (int n = 0; n < this.layers.length; n++) {
            TDIGSIVImageCanvasLayer aLayer = this.layers[n];
            if (aLayer == null) {
                continue;
            }
            aLayer.updatePageIndex(newIndex);
            if (aLayer.isBaseLayer() || n == 0) {
                Rect rect = new Rect();
                getGlobalVisibleRect(rect);
                aLayer.loadImagesInRect(rect);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The stored size is read by tileWidthForLayer and layoutLayers.
        this.w = w;
        this.h = h;

        this.layoutLayers();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if(changed) {
            this.layoutLayers();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private OnLayoutChangeListener layoutChangeListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            positionChanged();
        }
    };

    @Override
    public float tileWidthForLayer(TDIGSIVImageLayerType layer) {
        // Tile width is scaled by view width over layer width: with a view width of 500, a layer
        // width of 1000 and a tile width of 256, tiles are 128 wide. Before the first size change
        // w is 0, which gives 0.
        float imageWidth = this.w;
        float layerWidth = layer.getLayerWidth();

        float tileScale = imageWidth / layerWidth;

        float layerTileWidth = this.tileWidth * tileScale;

        if(layer.getLayerIndex() == 0) {
            Log.i(TAG, "Page: " + pageIndex + " Layer: " + layer.getLayerIndex() + ". LayerWidth: " + layerWidth + ", imageWidth: " + imageWidth + " layerScale: " + tileScale + ", t: " + layerTileWidth);
        }

        return layerTileWidth;
    }

    private void layoutLayers() {
        Log.v(TAG, "Image " + pageIndex + " received layout signal");
        for(TDIGSIVImageCanvasLayer aLayer : layers) {
            if (aLayer == null) {
                continue;
            }
            // The same params object is passed back to setLayoutParams so that the change triggers
            // a new layout.
            aLayer.getLayoutParams().width = this.w;
            aLayer.getLayoutParams().height = this.h;
            aLayer.setLayoutParams(aLayer.getLayoutParams());
        }
        Log.v(TAG, "Requesting layout");

    }
}

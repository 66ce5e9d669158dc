/*
 * A View that draws one zoom layer of a page as a column-by-column grid of bitmap tiles, each with
 * its own URL, local file path, load request and drawing rectangle. The parent, if it implements
 * TDIGSIVImageLayerDelegate, is picked up on attach and supplies the tile width; onSizeChanged
 * then turns that width into drawingRects. loadImagesInRect chooses which tiles to fetch,
 * loadImageAtPosition reads each from a local copy or downloads it first, Picasso decodes it into
 * a per-tile Target, and onDraw paints whatever bitmaps have arrived. All per-tile arrays share
 * one index, column * rows + row, so drawingRects must exist before loadImagesInRect runs.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageTiler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;

public class TDIGSIVImageCanvasLayer
  extends View
  implements TDIGSIVImageLayerType
{
  private final String TAG = "TDIGSIVImageLayer";
  private Handler handler = new Handler(Looper.getMainLooper());
  private int w;
  private int h;
  
  private Integer columns;
  private Integer rows;
  private Integer pageIndex;
  /**
   * Parallel per-tile arrays of length totalTiles; index pos = column * rows + row, matching the
   * URL order built in the constructor.
   */
  private boolean[] shouldBeSet;
  /**
   * Set when Picasso cannot decode a tile; loadImageAtPosition skips such tiles until clearImages
   * resets the flag.
   */
  private boolean[] failed;
  private Bitmap[] images;
  private Rect[] imageRects;
  private Rect[] drawingRects;
  /**
   * A non-null entry marks a tile whose load is in flight; Picasso keeps only a weak reference to
   * a Target, so this array is what keeps the callback alive.
   */
  private Target[] targets;
  private Paint paint = new Paint();
  private Integer zoomLevel;
  private Integer layerIndex;
  private Integer layerWidth;
  private int totalTiles;
  private String[] imageUrls;
  private String localFilesDir;
  
  public TDIGSIVImageCanvasLayer(Context context)
  {
    super(context);
  }
  
  public TDIGSIVImageCanvasLayer(Context context, String baseUrl, Integer layerColumns, Integer layerRows, Integer layer, Integer page, Integer zoom, Integer layerWidth, String localFilesDir)
  {
    super(context);
    this.columns = layerColumns;
    this.rows = layerRows;
    this.layerIndex = layer;
    this.zoomLevel = zoom;
    this.pageIndex = page;
    this.layerWidth = layerWidth;
    // Collapses doubled slashes, so "a//b" becomes "a/b".
    this.localFilesDir = localFilesDir.replace("//", "/");
    totalTiles = (columns * rows);
    
    images = new Bitmap[totalTiles];
    imageRects = new Rect[totalTiles];
    targets = new Target[totalTiles];
    imageUrls = new String[totalTiles];
    shouldBeSet = new boolean[totalTiles];
    failed = new boolean[totalTiles];
    
    // Tile URLs are stored column by column
    int pos = 0;
    for (int i = 0; i < layerColumns; i++) {
      for (int j = 0; j < layerRows; j++) {
        // For page 4, zoom 2, column 1, row 0 this yields baseUrl + "/p4_2_1_0.jpg".
        imageUrls[pos] = (baseUrl + "/p" + page + "_" + zoom + "_" + i + "_" + j + ".jpg");
        pos++;
      }
    }
  }
  

  /**
   * Base layers and layer 0 load every tile, not only the visible ones.
   */
  private boolean isBaseLayer;
  


  public void setBaseLayer(boolean baseLayer)
  {
    this.isBaseLayer = baseLayer;
  }
  
  public boolean isBaseLayer() {
    return this.isBaseLayer;
  }
  
  public Integer getLayerWidth() {
    return this.layerWidth;
  }
  
  /**
   * Returns 0 until a delegate has been found on attach, which makes every tile but the last
   * column and row zero-sized.
   */
  private float getTileWidth() {
    if (this.delegate != null) {
      return this.delegate.tileWidthForLayer(this);
    }
    return 0.0F;
  }
  
  private TDIGSIVImageLayerDelegate delegate;
  private void findDelegate() {
    if (getParent() == null) {
      Log.w(TAG, "Layer has no parent view group for layer: " + this.layerIndex + " on page: " + this.pageIndex);
    } else if ((getParent() instanceof TDIGSIVImageLayerDelegate)) {
      this.delegate = ((TDIGSIVImageLayerDelegate)getParent());
      Log.i(TAG, "Layer delegate found for layer: " + this.layerIndex + " on page: " + this.pageIndex);
    } else {
      Log.e(TAG, "Layer parent does not implement TDIGSIVImageLayerDelegate for layer: " + this.layerIndex + " on page: " + this.pageIndex);
    }
  }
  
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    findDelegate();
  }
  
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    this.w = w;
    this.h = h;
    layoutImageViews();
  }
  
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
  }
  
  /**
   * Walks the tiles in the same column-major order as the URLs, stacking rows down one column
   * before moving right.
   */
  private void layoutImageViews() {
    int tileWidth = (int)Math.floor(getTileWidth());
    Log.v(TAG, "Layer " + this.layerIndex + " on page " + this.pageIndex + " received layout signal. W: " + this.w + ", H: " + this.h + ", Tile Width:" + tileWidth);
    
    int column = 0;
    int row = 0;
    int posX = 0;
    int posY = 0;
    
    Rect[] rects = new Rect[totalTiles];
    for (int i = 0; i < totalTiles; i++)
    {
      // Inner tiles are tileWidth square; the last column takes the remaining width, and any tile
      // that would pass the edge is cut to fit, e.g. w=250 and tileWidth=100 over 3 columns gives
      // widths 100, 100, 50 at x 0, 100, 200.
      int newTileWidth = column < this.columns - 1 ? tileWidth : this.w - posX;
      if ((posX + tileWidth > this.w)) {
        newTileWidth = this.w - posX;
      }
      
      int newTileHeight = row != this.rows - 1 ? tileWidth : this.h - posY;
      if ((posY + tileWidth > this.h)) {
        newTileHeight = this.h - posY;
      }
      
      // Each rect is one pixel wider and taller than its step, so neighbouring tiles overlap and
      // no gap shows between them.
      int tw = Math.round(newTileWidth + 1.0F);
      int th = Math.round(newTileHeight + 1.0F);
      
      Rect rect = new Rect();
      rect.set(posX, posY, posX + tw, posY + th);
      

      rects[i] = rect;
      
      posY += newTileHeight;
      row++;
      if (row >= this.rows) {
        row = 0;
        column++;
        posX += newTileWidth;
        posY = 0;
      }
    }
    this.drawingRects = rects;
    
    // Invalidating is skipped while a layout pass is running.
    if (!isInLayout()) {
      invalidate();
    }
  }
  
  public void loadImagesInRect(Rect r)
  {
    loadImagesInRect(r, false);
  }
  
  public void loadImagesInRect(Rect r, boolean force)
  {
    setBackgroundColor(Color.TRANSPARENT);
    Log.v(TAG, "Layer " + this.layerIndex + " on page " + this.pageIndex + ". Should be loading images...");
    // Goes through the overridden setVisibility; VISIBLE keeps the images.
    setVisibility(VISIBLE);
    
    float density = getResources().getDisplayMetrics().density;
    float basePadding = 100.0F * density;
    
    r.left = (int)(r.left - basePadding);
    r.top = (int)(r.top - basePadding);
    r.right = (int)(r.right + basePadding);
    r.bottom = (int)(r.bottom + basePadding);
    
    Rect visible = new Rect();
    // Tiles are tested against the part of this view currently on screen, in local coordinates.
    getLocalVisibleRect(visible);
    ArrayList<Integer> imagesToSetLater = new ArrayList<>();
    ArrayList<Integer> imagesToSetNow = new ArrayList<>();
    
    for (int i = 0; i < this.images.length; i++) {
      Rect tileRect = new Rect();
      tileRect.set(this.drawingRects[i]);
      
      boolean isPartialIntersect = Rect.intersects(visible, tileRect);
      boolean isFullIntersect = visible.contains(tileRect);
      
      // Unless forced, on the base layer or on layer 0, an off-screen tile only has its pending
      // request cancelled; a bitmap it already holds is kept.
      if (!force && !isBaseLayer() && this.layerIndex != 0 && !isPartialIntersect) {
        FlipbookUtils.getPicasso().cancelRequest(this.targets[i]);
        this.targets[i] = null;
      } else {
        this.shouldBeSet[i] = true;
        // Only tiles with neither a bitmap nor a request in flight are queued, so repeated calls
        // do not start duplicate loads.
        if (this.images[i] == null && this.targets[i] == null) {
          // Tiles lying fully inside the visible area are loaded first
          if (isFullIntersect) {
            imagesToSetNow.add(i);
          } else {
            imagesToSetLater.add(i);
          }
        }
      }
    }
    
    // Fully visible tiles start before partly visible ones.
    for (Integer pos : imagesToSetNow) {
      loadImageAtPosition(pos);
    }
    for (Integer pos : imagesToSetLater) {
      loadImageAtPosition(pos);
    }
  }
  
  private void loadImageAtPosition(final Integer pos) {
    // Failed tiles are not retried until clearImages, which a page change also runs, resets the
    // flag.
    if (this.failed[pos]) {
      return;
    }
    if (this.images == null) {
      this.images = new Bitmap[this.totalTiles];
    }
    final String url = this.imageUrls[pos];
    final Uri uri = Uri.parse(url);
    // Keeps the six characters before "pages/" and everything after, so
    // "/data/ab123/pages/p1_2_0_0.jpg" gives "ab123/pages/p1_2_0_0.jpg"; a path without "pages/"
    // makes substring throw.
    final String relPath = uri.getPath().substring(uri.getPath().indexOf("pages/") - 6);
    // Concatenated directly, so localFilesDir supplies any separator.
    final String localPath = this.localFilesDir + relPath;
    final File file = new File(localPath);
    
    if (this.images == null) {
      this.images = new Bitmap[this.shouldBeSet.length];
    }
    // Picasso calls these on the main thread; a loaded bitmap is kept whole as the source rect and
    // scaled into its drawing rect.
    final Target lTarget = new Target() {
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        String source = "";
        if (from == Picasso.LoadedFrom.DISK) {
          source = "Disk";
        } else if (from == Picasso.LoadedFrom.MEMORY) {
          source = "Memory";
        } else {
          source = "Network";
        }
        Log.i(TAG, "Layer " + layerIndex + " Image loaded Successfully from " + source);
        targets[pos] = null;
        images[pos] = bitmap;
        imageRects[pos] = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
      }
      
      public void onBitmapFailed(Drawable d) {
        failed[pos] = true;
        shouldBeSet[pos] = false;
        targets[pos] = null;
        Log.e(TAG, "Layer " + layerIndex + " Failed to set tile from network: " + uri.getLastPathSegment());
      }
      
      public void onPrepareLoad(Drawable d) {}
    };
    this.targets[pos] = lTarget;
    
    // A cached file is decoded directly; otherwise the tile is downloaded to that same path and
    // decoded once the download completes.
    if (file.exists()) {
      FlipbookUtils.getPicasso().load(file).into(lTarget);
    } else {
      // Strips the file name to get the directory the download writes into.
      String dirPath = file.getPath().replace(uri.getLastPathSegment(), "");
      AndroidNetworking.download(url, dirPath, uri.getLastPathSegment()).build().startDownload(new DownloadListener() {
        public void onDownloadComplete() {
          // A target replaced or cleared meanwhile (page change, hidden layer) is not filled.
          if (targets[pos] == lTarget) {
            FlipbookUtils.getPicasso().load(file).into(lTarget);
          }
        }
        
        // The target is dropped and failed stays false, so a later load requests this tile again.
        public void onError(ANError error) {
          if (targets[pos] == lTarget) {
            targets[pos] = null;
          }
          Log.e(TAG, "Layer " + layerIndex + " Failed to set tile from network: " + error.toString());
        }
      });
    }
  }
  


  /**
   * Rewrites "p<old>_" to "p<new>_" in every URL, e.g. "p4_" to "p5_", after dropping the old
   * page's tiles when the page really changes.
   */
  public void updatePageIndex(Integer pageIndex)
  {
    if (!pageIndex.equals(this.pageIndex)) {
      clearImages();
    }
    for (int i = 0; i < this.imageUrls.length; i++) {
      String url = this.imageUrls[i];
      if (url != null) {
        url = url.replace("p" + this.pageIndex + "_", "p" + pageIndex + "_");
        this.imageUrls[i] = url;
      }
    }
    
    this.pageIndex = pageIndex;
    layoutImageViews();
  }
  
  /**
   * Any state other than VISIBLE cancels all requests and drops the bitmaps.
   */
  public void setVisibility(int visibility)
  {
    super.setVisibility(visibility);
    if (visibility != VISIBLE) {
      clearImages();
    }
  }
  
  /**
   * Resetting failed lets previously failing tiles be requested again on the next load.
   */
  public void clearImages() {
    setBackgroundColor(Color.TRANSPARENT);
    for (int i = 0; i < this.shouldBeSet.length; i++) {
      this.shouldBeSet[i] = false;
      
      if (this.targets[i] != null) {
        FlipbookUtils.getPicasso().cancelRequest(this.targets[i]);
      }
      this.targets[i] = null;
      this.images[i] = null;
      this.failed[i] = false;
    }
  }
  

  public Integer getLayerIndex()
  {
    return this.layerIndex;
  }
  
  /**
   * Draws only tiles whose bitmap has arrived; the rest stay transparent.
   */
  protected void onDraw(Canvas canvas) {
    for (int i = 0; i < this.images.length; i++) {
      if (this.images[i] != null) {
        canvas.drawBitmap(this.images[i], this.imageRects[i], this.drawingRects[i], this.paint);
        if (this.layerIndex == 0) {
          Log.v(TAG, "Drawing bitmap " + i + " in rect: " + this.drawingRects[i].toString() + ". On Page " + this.pageIndex);
        }
      }
    }
    super.onDraw(canvas);
  }
}

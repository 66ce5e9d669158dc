/*
 * Displays one flipbook page inside a pager cell, with a words layer, an interactive-item grid and
 * a loading spinner stacked above the page image. The first configureWithItems call fixes the mode
 * for the cell's life. One mode uses two FIT_XY image views, a small image with a large one over
 * it, loaded through Picasso from a local file when one exists and otherwise from a remote path.
 * The other mode uses a single tiled TDIGSIVImage. updateFrame asks the parent recycler and the
 * book info for the page rectangle, and setFrame applies it to every child. Zoom and pan calls
 * either swap the small and large images around a scale of 1.3 or pass through to the tiled view.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.PageObserver;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookDataProvider;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookPageRecycler;
import com.evrelio.nativeapp.tdiflipbook.views.pageTiler.TDIGSIVImage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the bound Page's observer, so item changes arrive through the two
 * interactiveItemsChanged overrides at the end.
 */
public class PageCell extends RelativeLayout implements PageObserver {
    
    private static String TAG = "PageCell";

    private ImageView smallImageView;
    private TDIGSIVImage giantImage;
    private ImageView bigImageView;
    private ProgressBar spinner;
    /**
     * Last zoom scale reported by the zoom callbacks; it resets to 1.0 whenever a different page
     * number is bound.
     */
    private float currentScaledLevel;
    /**
     * Path last requested for either image view; the image setters compare against it to skip
     * reloading the same file. It starts as a placeholder rather than null.
     */
    private String currentImagePath;
    /**
     * Set when a large-image load starts and cleared by setSmallImage; the small image's load
     * callback reads it to decide whether to hide the large view.
     */
    private boolean showingLargeImage;
    private boolean zoomInProgress;
    /**
     * Starts at -1 so the first bind always counts as a page change, which clears and loads items.
     */
    private int lastPageNumber;
    /**
     * Last rectangle applied by setFrame; an equal frame is skipped, so configureWithItems nulls
     * this to force the next frame through.
     */
    private PageFrame frame;

    /**
     * Mode actually built by completeInit, which copies it from gsivEnabled; all image and zoom
     * methods branch on this flag.
     */
    private boolean gsiv;
    private boolean gsivEnabled = false;
    private Integer baseWidth;
    private Integer tileWidth;
    private Integer layers;
    private String remoteTileDir;
    /**
     * Filled from the first entry of the layer description; a JSON error leaves it unset.
     */
    public Integer baseColumns;
    private JSONArray layerDescription;
    private float columnScale;
    private String localFilesDir;

    private float maxScale;
    /**
     * Child views are created only once, so the mode chosen on the first bind stays for later
     * pages too.
     */
    private boolean completedInit;
    private int largeImageShownAtWidth = 0;
    /**
     * Adapter position of this cell; updateFrame uses it to pick the left or right side and the
     * first-page offset.
     */
    private int position;
    private int largepageW;
    private int viewWidth;
    private int viewHeight;
    private int largepageH;

    private Page page;

    private PageInteractiveGrid interactiveGrid;
    private WordsLayer wordsLayer;

    /**
     * Each constructor only resets state; no children are added until the first
     * configureWithItems.
     */
    public PageCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon(context);
    }

    public PageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public PageCell(Context context) {
        super(context);
        initCommon(context);
    }

    /**
     * Stores the tiling parameters that completeInit passes to the TDIGSIVImage constructor, so it
     * must run before completeInit. Setting gsivEnabled here is what selects tiled mode.
     */
    private void configureGSIV(String remoteTileDir, JSONArray layerDescription, float columnScale, Integer layers, int baseWidth, int tileWidth, String localFilesDir) {
        gsivEnabled = true;
        this.tileWidth = tileWidth;
        this.remoteTileDir = remoteTileDir;
        this.layerDescription = layerDescription;
        this.columnScale = columnScale;
        this.layers = layers;
        this.baseWidth = baseWidth;
        this.localFilesDir = localFilesDir;

        try {
            JSONObject base = layerDescription.getJSONObject(0);
            this.baseColumns = Integer.parseInt(base.getString("rows"));
            this.baseColumns = Integer.parseInt(base.getString("columns"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getLastPageNumber() {
        return lastPageNumber;
    }

    /**
     * Sets the defaults that configureWithItems and the zoom methods rely on. The spinner is
     * created hidden here but added to the layout only in completeInit.
     */
    private void initCommon(Context context) {
        completedInit = false;
        currentScaledLevel = 1.0f;
        currentImagePath = "empty";
        showingLargeImage = false;
        zoomInProgress = false;
        lastPageNumber = -1;

        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
    }

    /**
     * Adds children in bottom-to-top order: the page image(s), then the grid, then the spinner,
     * with the words layer inserted just under the grid. Tiled mode reads page here, so the page
     * must be assigned first, as configureWithItems does.
     */
    private void completeInit(Context context) {
        completedInit = true;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (!gsivEnabled) {
            gsiv = false;

            try {
                smallImageView = new ImageView(context);
                smallImageView.setBackgroundColor(Color.WHITE);
                smallImageView.setScaleType(ImageView.ScaleType.FIT_XY);

                bigImageView = new ImageView(context);
                bigImageView.setBackgroundColor(Color.TRANSPARENT);
                bigImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            } catch (NullPointerException e) {
                Log.e(TAG, "Fresco failed to initialise due to a null pointer error.");
                e.printStackTrace();
            }

            // The small view is added first so the large view draws over it when both are visible.
            addView(smallImageView, params);
            addView(bigImageView, params);

            interactiveGrid = new PageInteractiveGrid(context);
            addView(interactiveGrid, params);
            RelativeLayout.LayoutParams spinparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            spinparams.addRule(CENTER_IN_PARENT);
            // The spinner is a fixed 80dp square centred in the cell in image mode; in tiled mode
            // it is added with match-parent params instead.
            spinparams.width = Math.round(FlipbookUtils.densityPixelsToPixels(context, 80));
            spinparams.height = Math.round(FlipbookUtils.densityPixelsToPixels(context, 80));
            addView(spinner, spinparams);
        } else {
            gsiv = true;
            giantImage = new TDIGSIVImage(context, 1, remoteTileDir, layers, columnScale, layerDescription, baseWidth, tileWidth, localFilesDir, page.getBookInfoVersion());
            giantImage.setBackgroundColor(Color.WHITE);
            addView(giantImage, params);

            interactiveGrid = new PageInteractiveGrid(context);
            addView(interactiveGrid, params);

            addView(spinner, params);

        }

        // Under the grid, so item buttons keep their taps; sharing the grid's layout params keeps
        // it at the page's size.
        wordsLayer = new WordsLayer(context);
        // Inserting at the grid's current index pushes the grid one position up, which places the
        // words layer directly beneath it.
        addView(wordsLayer, indexOfChild(interactiveGrid), interactiveGrid.getLayoutParams());
    }

    /**
     * Any size change of the cell recomputes and reapplies the page rectangle.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        updateFrame();
    }

    /**
     * Expects the parent to be a FlipbookPageRecycler and the context to implement
     * FlipbookDataProvider. Without a provider, the frame passed on is null. The base rectangle
     * comes from rectForImage and is then shifted for the cover and for left or right placement.
     */
    public void updateFrame() {
        PageFrame pageFrame;
        FlipbookPageRecycler thisRecycler = (FlipbookPageRecycler) this.getParent();

        if (getContext() instanceof FlipbookDataProvider) {
            FlipbookDataProvider dataProvider = (FlipbookDataProvider) getContext();
            BookInfo bookInfo = dataProvider.getBookInfo();
            setLargepageW(bookInfo.getOrgPageWidth());
            setLargepageH(bookInfo.getOrgPageHeight());
            boolean isPageOnRight = thisRecycler.isPageOnRight(position);
            pageFrame = rectForImage(isPageOnRight, bookInfo);

            // In a two-page left-to-right spread, the first page moves right by one page width so
            // it sits in the right half, or by half a width when covers are centred. For example,
            // with a width of 500 it moves 500 or 250.
            if (position == 0 && !bookInfo.isRightToLeft()) {
                if (dataProvider.numberOfPagesToDisplay(this.getParent()) == 2) {
                    if (bookInfo.centerCovers) {
                        pageFrame.x += pageFrame.width / 2;
                    } else {
                        pageFrame.x += pageFrame.width;
                    }
                }
            } else {
                // In every remaining case a right-hand page is pinned to x 0 against the spine,
                // and a left-hand page keeps the x from rectForImage.
                if (bookInfo.getNumPages() % 2 == 0) {
                    if (dataProvider.numberOfPagesToDisplay(this.getParent()) == 2 && bookInfo.centerCovers && position == bookInfo.getNumPages() - 1) {
                        pageFrame.x = !isPageOnRight ? pageFrame.x : 0;
                    } else if (dataProvider.numberOfPagesToDisplay(this.getParent()) == 2 && bookInfo.centerCovers && position == bookInfo.getNumPages() - 1 && bookInfo.getNumPages() % 2 == 0) {
                        pageFrame.x += pageFrame.width / 2;
                    } else {
                        pageFrame.x = !isPageOnRight ? pageFrame.x : 0;
                    }
                } else {
                    pageFrame.x = !isPageOnRight ? pageFrame.x : 0;
                }
            }

            maxScale = dataProvider.maxScale();
        } else {
            pageFrame = null;
        }
        setFrame(pageFrame);
    }

    /*
    Method used to inform interactive items to begin auto playing when pager has stopped scrolling.
     */
    public void pagerBecameIdle() {
        Log.i(TAG, "Pager scrolling ended, informing interactive items so that auto play items may start");
        if (interactiveGrid != null) {
            Handler threadHandler = new Handler(getContext().getMainLooper());
            if (!page.usesDynamicInteractiveItems()) {
                Log.i(TAG, "Setting Static int items");
                interactiveGrid.setLayoutInteractiveItems(page.getInteractiveItems(), page.getOrgPageWidth(), page.getOrgPageHeight(), page.getPageNumber());
                interactiveGrid.launchAutoStartItems();
            } else {
                if (page.getInteractiveItems().size() > 0) {
                    Log.i(TAG, "Setting Cached int items");
                    threadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            interactiveGrid.setLayoutInteractiveItems(page.getInteractiveItems(), page.getOrgPageWidth(), page.getOrgPageHeight(), page.getPageNumber());
                            interactiveGrid.launchAutoStartItems();
                        }
                    });

                } else {
                    Log.i(TAG, "Requires items to load");
                }

            }
        }

        if (gsivEnabled) {
            if (FlipbookUtils.isDeviceSmartphone(this.getContext())) {
                giantImage.zoomingEnded(1.3f, this);
            } else {
                giantImage.zoomingEnded(2.0f, this);
            }
        }
    }

    /**
     * Rebinds a possibly reused cell to a new page. It moves the observer over, builds the
     * children on first use, restores the image, and reloads items only when the page number
     * changed.
     */
    public void configureWithItems(@NonNull final Page pageInfo, @NonNull final BookInfo bookInfo) {
        Log.i(TAG, "page configuring for page numbered " + pageInfo.pageNumber);

        // Detaching the previous page's observers stops that page's item changes from redrawing
        // this cell after reuse.
        if (this.page != null) {
            this.page.removePageObservers();
        }

        if (pageInfo.getPageNumber() > 3) {
            Log.d(TAG,"");
        }
        this.frame = null;
        this.page = pageInfo;
        this.page.setPageObserver(this);
        // The mode is decided only by the first page bound to this cell; later pages with a
        // different gsivEnabled value keep the existing children.
        if (!completedInit) {
            if (pageInfo.gsivEnabled) {
                configureGSIV(pageInfo.remoteTileDir, pageInfo.layerDescription, pageInfo.columnScale, pageInfo.layers,
                        pageInfo.baseWidth, pageInfo.tileWidth, pageInfo.localFilesDir);
            }
            completeInit(getContext());
        }

        // A reused cell that was showing the large image keeps that resolution for the new page;
        // otherwise it gets the small image.
        if(this.gsiv){
            giantImage.updatePageIndex(pageInfo.pageNumber);
        } else if (this.showingLargeImage) {
            setLargeImage();
        } else {
            setSmallImage();
        }

        // Rebinding the same page number leaves items, words and zoom level untouched. The words
        // layer receives the remote files URL and the local directory with "files/" appended.
        if (pageInfo.pageNumber != this.lastPageNumber) {
            interactiveGrid.clearItems();
            wordsLayer.update(pageInfo.pageNumber, bookInfo.getFlipbookFilesUrl(), bookInfo.getLocalFilesDirectory() + "files/");
            lastPageNumber = pageInfo.pageNumber;
            currentScaledLevel = 1.0f;
            final Handler threadHandler = new Handler(getContext().getMainLooper());

            // On success, the page number is compared with the currently bound page so results for
            // a page the cell no longer shows are discarded. On failure, whatever items the
            // current page already holds are laid out on the main thread.
            if (pageInfo.usesDynamicInteractiveItems() && !pageInfo.interativeItemsReady()) {
                pageInfo.loadInteractiveItemsWithCallBack(new Page.InterativeItemsCallback() {
                    @Override
                    public void success(ArrayList<InteractiveItem> items, Page page) {
                        // check if we still want to show these interacive items
                        if (page.pageNumber == PageCell.this.page.pageNumber) {
                            interactiveGrid.setLayoutInteractiveItems(items, page.getOrgPageWidth(), page.getOrgPageHeight(), page.getPageNumber());

                        } else {
                            // The cell may have been reused for another page while the items were loading
                            Log.e(TAG, "Tried setting interactive items but the page number has changed from " + page.pageNumber + " to " + PageCell.this.page.pageNumber);
                        }
                    }

                    @Override
                    public void failed(Page page) {
                        if(page.pageNumber == PageCell.this.page.pageNumber) {
                            Runnable itemsRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    interactiveGrid.setLayoutInteractiveItems(PageCell.this.page.getInteractiveItems(), PageCell.this.page.getOrgPageWidth(), PageCell.this.page.getOrgPageHeight(), PageCell.this.page.getPageNumber());
                                }
                            };
                            threadHandler.post(itemsRunnable);
                        }
                    }
                }, bookInfo);

            }

            // Items the page already holds are posted for layout straight away, whether or not a
            // load was also started above, so cached items appear without waiting.
            if (this.page.getInteractiveItems().size() > 0) {
                threadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        interactiveGrid.setLayoutInteractiveItems(PageCell.this.page.getInteractiveItems(), page.getOrgPageWidth(), page.getOrgPageHeight(), page.getPageNumber());

                    }
                });
            }

        } else {
            Log.i(TAG, "Not setting page info pageNumber:" + pageInfo.pageNumber + ", lastpage: " + lastPageNumber);
        }

        if (this.frame != null) {

            setFrame(this.frame);
            if (this.gsiv) {
                if (giantImage != null) {
                    giantImage.zoomChanged(currentScaledLevel, this);
                }
            }
        }
    }

    /**
     * Only the tiled view reacts to panning.
     */
    public void pan() {
        if(this.gsiv){
            giantImage.positionChanged();
        }

    }

    /**
     * In image mode the scale chooses the resolution. At 1.5 the large image is requested
     * (setLargeImage returns false if it is already shown); at exactly 1.3 or below the small one
     * is used.
     */
    public void didZoom(float scale) {
        currentScaledLevel = scale;

        if (this.gsiv) {
            Log.d(TAG,"Given Zoom Level: " + scale);
            giantImage.zoomChanged(scale, this);
        } else {
            if (currentScaledLevel > 1.3) {
                setLargeImage();
            } else {
                setSmallImage();
            }
        }
    }

    /**
     * Records the new scale; only the tiled view is notified.
     */
    public void zoomingBegan(float newScale) {
        zoomInProgress = true;
        currentScaledLevel = newScale;

        if (this.gsiv) {
            giantImage.zoomingBegan();
        }
    }

    /**
     * A final scale at or below 1.3 drops back to the small image, which does nothing in tiled
     * mode. Switching up to the large image happens only in didZoom. The tiled view gets
     * zoomChanged before zoomingEnded.
     */
    public void zoomingEnded(float newScale) {
        zoomInProgress = false;
        currentScaledLevel = newScale;

        if(newScale <=1.3) {
            setSmallImage();
        }
        if (this.gsiv) {
            Log.d(TAG,"Given Zoom Level: " + newScale);
            giantImage.zoomChanged(newScale, this);
        }
        if (this.gsiv) {
            giantImage.zoomingEnded(newScale, this);
        }
    }

    public WordsLayer getWordsLayer() {
        return wordsLayer;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Unlike zoomingEnded, this does not store the new scale.
     */
    public void zoomingCanceled(float newScale) {
        zoomInProgress = false;
        if(newScale <=1.3) {
            setSmallImage();
        }
    }

    /**
     * An equal frame only reapplies the grid's layout params and returns. Otherwise the frame is
     * stored, and if a page is bound, every child is moved with setX/setY and sized through its
     * layout params.
     */
    public void setFrame(PageFrame newFrame) {
        if ((this.frame != null) && (this.frame.isEqualTo(newFrame))) {
            if (interactiveGrid != null) {
                ViewGroup.LayoutParams params = interactiveGrid.getLayoutParams();
                interactiveGrid.setLayoutParams(params);
            }

            Log.e(TAG, "Frame is the same, so there's no point in setting it. Page:" + page.pageNumber + ", Frame: " + newFrame.toString());
            return;
        } else {
            this.frame = newFrame;
        }

        // Before a page is bound the children may not exist, so the frame is only stored and a
        // layout requested.
        if (this.page != null) {
            if (this.gsiv) {
                giantImage.setX(newFrame.x);
                giantImage.setY(newFrame.y);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) giantImage.getLayoutParams();
                layoutParams.width = Math.round(newFrame.width);
                layoutParams.height = Math.round(newFrame.height);
                giantImage.setLayoutParams(layoutParams);
            } else {
                smallImageView.setX(newFrame.x);
                smallImageView.setY(newFrame.y);
                smallImageView.getLayoutParams().height = Math.round(newFrame.height);
                smallImageView.getLayoutParams().width = Math.round(newFrame.width);
                bigImageView.setX(newFrame.x);
                bigImageView.setY(newFrame.y);
                bigImageView.getLayoutParams().height = Math.round(newFrame.height);
                bigImageView.getLayoutParams().width = Math.round(newFrame.width);
            }

            // The grid's old size is captured before being overwritten, so its onSizeChanged
            // receives both old and new values.
            int oldHeight = interactiveGrid.viewHeight;
            int oldWidth = interactiveGrid.viewWidth;

            interactiveGrid.setX(newFrame.x);
            interactiveGrid.setY(newFrame.y);
            // The words layer shares the grid's layout params object, so only its position needs
            // setting here.
            wordsLayer.setX(newFrame.x);
            wordsLayer.setY(newFrame.y);
            interactiveGrid.viewHeight = Math.round(newFrame.height);
            interactiveGrid.viewWidth = Math.round(newFrame.width);
            interactiveGrid.getLayoutParams().height = Math.round(newFrame.height);
            interactiveGrid.getLayoutParams().width = Math.round(newFrame.width);
            // The grid's own size fields are updated by hand and its onSizeChanged called directly
            // with old and new sizes.
            interactiveGrid.onSizeChanged(interactiveGrid.viewWidth, interactiveGrid.viewHeight, oldWidth, oldHeight);

            // The params were edited in place, so passing the same object back to setLayoutParams
            // is what makes the new sizes take effect.
            if (this.gsiv) {
                giantImage.setLayoutParams(giantImage.getLayoutParams());
            } else {
                smallImageView.setLayoutParams(smallImageView.getLayoutParams());
                bigImageView.setLayoutParams(bigImageView.getLayoutParams());
            }

            interactiveGrid.setLayoutParams(interactiveGrid.getLayoutParams());

            spinner.setLayoutParams(spinner.getLayoutParams());
        }

        Log.v(TAG, "Requesting layout");
        this.requestLayout();
    }

    /**
     * Reattaching may come with a different parent state or position, so the frame is recomputed.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.updateFrame();

    }

    /**
     * Does nothing in tiled mode. The image reloads only when its path differs from
     * currentImagePath, for example after the large image was shown. A local file is preferred; a
     * remote load shows the spinner until Picasso reports success or error.
     */
    public void setSmallImage() {
        if(this.gsiv){
            return;
        }
        smallImageView.setVisibility(VISIBLE);
        String smallImagePath = page.getSmallImagePath();
        showingLargeImage = false;

        if (currentImagePath == null || !smallImagePath.equalsIgnoreCase(currentImagePath)) {
            currentImagePath = smallImagePath;

            Uri uri;
            File newFile = new File(smallImagePath);
            if (newFile.exists()) {
                uri = Uri.parse("file://" + smallImagePath);
            } else {
                spinner.setVisibility(VISIBLE);
                uri = Uri.parse(page.getRemoteSmallImagePath());
            }

            Callback callback = new Callback() {
                @Override public void onSuccess() {
                    // The large view is hidden and cleared only after the small image has loaded,
                    // so the page is never blank while switching; a zoom in meanwhile keeps it.
                    if (!showingLargeImage) {
                        bigImageView.setVisibility(GONE);
                        bigImageView.setImageURI(null);
                    }
                    spinner.setVisibility(GONE);
                }

                @Override public void onError() {
                    spinner.setVisibility(GONE);
                }
            };

            Picasso.with(getContext())
                    .load(uri.toString())
                    .noFade()
                    .into(smallImageView, callback);

        }
    }

    /**
     * Returns false only when this page's large image is already showing. It returns true in tiled
     * mode and whenever a load starts. The large view is made visible at once over the small one,
     * which is hidden only after the large image loads. If the load fails, the large view is
     * hidden and the small one shown again. Large loads show no spinner.
     */
    public boolean setLargeImage() {
        if(this.gsiv){
            return true;
        }
        String largeImagePath = page.getLargeImagePath();
        if(largeImagePath.equalsIgnoreCase(currentImagePath) && showingLargeImage) {
            return false;
        } else {
            currentImagePath = largeImagePath;
        }

        Uri uri;
        File newFile = new File(largeImagePath);
        if (newFile.exists()) {

            uri = Uri.parse("file://" + largeImagePath);
        } else {

            uri = Uri.parse(page.getRemoteLargeImagePath());
        }
        bigImageView.setVisibility(VISIBLE);
        currentImagePath = largeImagePath;


        showingLargeImage = true;
        Callback callback = new Callback() {
            @Override public void onSuccess() {
                smallImageView.setVisibility(GONE);
            }

            @Override public void onError() {
                bigImageView.setVisibility(GONE);
                smallImageView.setVisibility(VISIBLE);
            }
        };

        Picasso.with(getContext())
                .load(uri.toString())
                .noFade()
                .into(bigImageView, callback);


        return true;

    }

    /**
     * Does nothing in tiled mode; only the view contents are cleared, while currentImagePath keeps
     * its value.
     */
    public void clearImage() {
        if(this.gsiv){
            return;
        }
        smallImageView.setImageURI(null);
        bigImageView.setImageURI(null);
    }

    public void setLargepageW(int largepageW) {
        this.largepageW = largepageW;
    }

    public void setLargepageH(int largepageH) {
        this.largepageH = largepageH;
    }

    /**
     * Fits the original page size into the recycler's page slot. For example, a 1000x1500 portrait
     * page in a 600x800 slot has scale 800/1500 ≈ 0.533, giving a width of ≈533 and a height of
     * 800, which becomes 801 after the extra pixel. Then x is (600−533)/2 ≈ 33 when centred, or
     * ≈67 when not, and y is −0.5, clamped to 0.
     */
    private PageFrame rectForImage(boolean rightPage, BookInfo bookInfo) {

        FlipbookPageRecycler pageRecycler = (FlipbookPageRecycler) this.getParent();
        float pageWidth = pageRecycler.pixelWidthOfPage();     // Width of page on screen
        float pageHeight = pageRecycler.getViewHeight();           // Height of page on screen

        float imageWidth = bookInfo.getOrgPageWidth();
        float imageHeight = bookInfo.getOrgPageHeight();

        boolean centerPages = pageRecycler.shouldCenterPages();

        float x;
        float y;

        PageFrame pageFrame;

        if (imageHeight > imageWidth) {
            // portrait
            float frameScale = (pageHeight / imageHeight);
            float frameHeight;
            float frameWidth = imageWidth * frameScale;
            float frameAspect = 0;

            // If the height fit is too wide, the page is refitted to the slot width. For example,
            // in a 300x800 slot it becomes 300x450 with aspect 1.5, while frameScale keeps the
            // height-based value.
            if (frameWidth > pageWidth) {
                float newAspect = imageHeight / imageWidth;
                frameWidth = pageWidth;
                frameHeight = frameWidth * newAspect;
                frameAspect = newAspect;
            } else {
                frameHeight = pageHeight;
            }

            frameHeight += 1.0f;

            // Without centring, all the spare width goes to the left, pushing a left page against
            // the spine; right pages are then forced to x 0.
            x = (pageWidth - frameWidth) / (centerPages ? 2.0f : 1.0f);
            y = (pageHeight - frameHeight) / 2;

            if (y < 0) {
                y = 0;
            }

            if (x < 0) {
                x = 0;
            }

            if(rightPage){
                x = 0;
            }

            pageFrame = new PageFrame(x, y, frameWidth, frameHeight, frameScale, frameAspect);

        } else {
            // Landscape or square
            float scale = pageWidth / imageWidth;
            float pageSpaceHeight = imageHeight * scale;
            float frameHeight;
            float frameWidth;
            float frameAspect = 0;

            if (pageSpaceHeight > pageHeight) {
                float newAspect = imageWidth / imageHeight;
                frameHeight = pageHeight;
                frameWidth = frameHeight * newAspect;
                frameAspect = newAspect;
            } else {
                frameHeight = pageSpaceHeight;
                frameWidth = pageWidth;
            }

            if (frameWidth > pageWidth) {
                float newAspect = imageHeight / imageWidth;
                frameWidth = pageWidth;
                frameHeight = frameWidth * newAspect;
                frameAspect = newAspect;
            }

            x = (pageWidth - frameWidth) / (centerPages ? 2.0f : 1.0f);
            y = (pageHeight - frameHeight) / 2;

            if (x < 0) {
                x = 0;
            }

            if (y < 0) {
                y = 0;
            }

            Log.d("PAGE FRAME 2: ", "HEIGHT: " + frameHeight + " WIDTH: " + frameWidth + " SCALE: "+scale);

            pageFrame = new PageFrame(rightPage ? 0 : x, y, frameWidth, frameHeight, scale, frameAspect);

        }
        return pageFrame;

    }

    /**
     * Stops any video playing in the grid when the cell leaves the window; a null pointer there is
     * logged instead of thrown.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (interactiveGrid != null) {
                interactiveGrid.stopVideoPlayback(null);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException while trying to stop videos for page: " + page.getPageNumber(), e);
        }

    }

    /**
     * Lays out the page's whole item list again with the page's original dimensions.
     */
    @Override
    public void interactiveItemsChanged() {
        interactiveGrid.setLayoutInteractiveItems(page.getInteractiveItems(), page.getOrgPageWidth(), page.getOrgPageHeight(), page.getPageNumber());
    }

    @Override
    public void interactiveItemsChanged(InteractiveItem item) {
        interactiveGrid.layoutInteractiveItem(item, page.getOrgPageWidth(), page.getOrgPageHeight(), page.getPageNumber());
    }
}

/*
 * Shows a book's pages in a RecyclerView, one or two per screen, and reports scrolling, zooming
 * and page display back to a host that must be the view's Context and implement
 * FlipbookRecyclerDelegate. Outside edit mode, construction runs initCommon, which builds a
 * horizontal FlipbookLayoutManager with a snap helper, a scroll listener and the adapter.
 * delegateReady later rebuilds the layout manager for the host's chosen axis and reading
 * direction. Scroll state changes go through scrollChange to the delegate and to the visible
 * PageCells, and zoom callbacks from ZoomLayoutInsert are sent to the cells held in
 * cellsForZooming. The delegate is cleared on detach and read again on attach, so most callbacks
 * check it for null first.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.fragments.FlipbookPageViewHolder;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom.ZoomEvent;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom.ZoomLayoutInsert;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;

public class FlipbookPageRecycler extends RecyclerView implements ZoomLayoutInsert.ZoomLayoutInsertEventHandler, RecyclerView.RecyclerListener, FlipbookPageRecyclerAdapter.FlipbookPageRecyclerAdapaterInterface, FlipbookSnapHelper.SnapHelperDelegate {

    private static final String TAG = "FlipbookPageRecycler";
    private FlipbookPageRecyclerAdapter adapter;
    private int viewWidth, viewHeight;
    private FlipbookRecyclerDelegate delegate;
    /**
     * Page index held back while a layout pass runs, replayed by onLayout; -1 means nothing is
     * waiting.
     */
    private int pageWaiting = -1;
    private FlipbookLayoutManager manager;
    /**
     * Last level from the zoom callbacks, or 0 before the first one; the adapter reads it through
     * currentZoomLevel() when binding.
     */
    private float currentZoomLevel;
    /**
     * Cells captured at zoomingBegan so every event of one gesture reaches the same cells;
     * zoomingEnded clears it.
     */
    private PageCell[] cellsForZooming;
    private int oldScrollState;
    private FlipbookSnapHelper snapHelper;

    /**
     * Set on each onScrolled from the sign of dx, and null until the first scroll.
     */
    private FlipbookPageRecyclerSwipeDirection swipeDirection;

    enum FlipbookPageRecyclerSwipeDirection {
        LEFT,
        RIGHT;
    }


    public FlipbookPageRecycler(Context context) {
        super(context);
        initCommon(context);
    }

    public FlipbookPageRecycler(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    public FlipbookPageRecycler(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCommon(context);
    }

    public void setScrollingEnabled(boolean enabled) {
        manager.setScrollingEnabled(enabled);
    }

    /**
     * Right-to-left is done by mirroring the whole view with scaleX -1 and telling the adapter to
     * mirror each page back. A two-page spread is used only in landscape when the delegate asks
     * for two pages. Without a delegate, or in edit mode, nothing changes.
     */
    private void setVertical(boolean rightToLeft) {
        if (delegate == null) {
            return;
        }
        if (!isInEditMode()) {
            if (rightToLeft) {
                setScaleX(-1f);
            }

            boolean twoPageSpread;
            if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && delegate.numberOfPagesToDisplay(this) == 2) {
                twoPageSpread = true;
            } else {
                twoPageSpread = false;
            }
            // The vertical manager never uses a reversed layout, since the mirroring above handles
            // right-to-left.
            manager = new FlipbookLayoutManager(getContext(), twoPageSpread, OrientationHelper.VERTICAL, false);
            setLayoutManager(manager);
            setSnapHelper();
            if (adapter != null) {
                if (rightToLeft) {
                    adapter.setFlipPages(true);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Unlike setVertical, right-to-left is passed to the manager as a reversed layout, and a
     * two-page spread follows the delegate in any screen orientation.
     */
    private void setHorizontal(boolean rightToLeft) {
        if (delegate == null) {
            return;
        }
        if (!isInEditMode()) {
            boolean twoPageSpread;
            if (delegate.numberOfPagesToDisplay(this) == 2) {
                twoPageSpread = true;
            } else {
                twoPageSpread = false;
            }
            manager = new FlipbookLayoutManager(getContext(), twoPageSpread, OrientationHelper.HORIZONTAL, rightToLeft);
            setLayoutManager(manager);
            setSnapHelper();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The old fling listener is cleared first so the new helper can install its own.
     */
    private void setSnapHelper() {
        this.snapHelper = null;
        setOnFlingListener(null);
        FlipbookSnapHelper helper = new FlipbookSnapHelper();
        helper.attachToRecyclerView(this);
        this.snapHelper = helper;
    }

    /**
     * Tells the delegate the size changed, then rebuilds the layout manager and snap helper for
     * the delegate's axis and reading direction.
     */
    public void delegateReady(FlipbookRecyclerDelegate delegate) {
        this.delegate = delegate;
        this.delegate.pagerSizeChanged("Delegate ready");
        if (this.delegate.verticalScrolling()) {
            setVertical(this.delegate.rightToLeft());
        } else {
            setHorizontal(this.delegate.rightToLeft());
        }
    }

    /**
     * The Context must implement FlipbookRecyclerDelegate, or a RuntimeException is thrown.
     * setHorizontal runs while adapter is still null, so its notifyDataSetChanged is skipped, and
     * the adapter is only created and attached afterwards.
     */
    private void initCommon(Context context) {
        if (!isInEditMode()) {
            if (!(context instanceof FlipbookRecyclerDelegate)) {
                throw new RuntimeException("FlipbookPageRecycler context:" + context.getClass().getSimpleName() + " should implement FlipbookRecyclerDelegate");
            }
            this.delegate = (FlipbookRecyclerDelegate) context;
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            setLayerType(LAYER_TYPE_HARDWARE, paint);
            setHorizontal(false);
            setScrollListener();
            adapter = new FlipbookPageRecyclerAdapter();
            setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * onDetachedFromWindow clears the delegate, so it is read again from the Context here.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            if (!(getContext() instanceof FlipbookRecyclerDelegate)) {
                throw new RuntimeException("FlipbookPageRecycler context:" + getContext().getClass().getSimpleName() + " should implement FlipbookRecyclerDelegate");
            }
            this.delegate = (FlipbookRecyclerDelegate) getContext();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.delegate = null;
    }

    private void setScrollListener() {
        setLegacyScrollListener();
    }

    private void setLegacyScrollListener() {
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dx of 0, as in a vertical scroll, falls to the else branch: LEFT, or RIGHT when
                // the layout is reversed.
                FlipbookLayoutManager manager = (FlipbookLayoutManager) recyclerView.getLayoutManager();
                if (manager != null) {
                    if (dx > 0) {
                        swipeDirection = manager.getReverseLayout() ? FlipbookPageRecyclerSwipeDirection.LEFT : FlipbookPageRecyclerSwipeDirection.RIGHT;
                    } else {
                        swipeDirection = manager.getReverseLayout() ? FlipbookPageRecyclerSwipeDirection.RIGHT : FlipbookPageRecyclerSwipeDirection.LEFT;
                    }

                } else {
                    Log.e(TAG, "Layout manager null. Unable to determine current swipe direction");
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrollChange(newState);
            }
        });
    }

    @Override
    public FlipbookPageRecyclerSwipeDirection getSwipeDirection() {
        return swipeDirection;
    }

    /**
     * Keeps manager pointing at any FlipbookLayoutManager set here; other manager types are set
     * but manager keeps its previous value.
     */
    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof FlipbookLayoutManager) {
            manager = (FlipbookLayoutManager) layout;
        }
    }

    /**
     * Dragging closes open panels before reporting movement, and settling only reports movement.
     * Idle reports the current page once for each visible slot, even a null one, so a two-slot
     * spread reports it twice. It then tells each cell it is idle and finally calls pagerIsIdle.
     */
    private void scrollChange(int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (delegate != null) {
                    delegate.pagerMoving();
                }
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (delegate != null) {
                    delegate.closeOpenPanels();
                    delegate.pagerMoving();
                }
                break;
            case RecyclerView.SCROLL_STATE_IDLE:
                PageCell[] pages = getVisiblePageCells();
                for (PageCell page : pages) {
                    if (delegate != null) {
                        delegate.flipbookPagerDidDisplayPageWithIndex(positionOfCurrentPage(), this);
                    }
                    if (page != null) {
                        page.pagerBecameIdle();
                    } else {
                        Log.e(TAG, "Tried to notify page of state, but the page cell was null");
                    }
                }
                if (delegate != null) {
                    delegate.pagerIsIdle();
                }
                break;

            default:
                Log.e(TAG, "Unknown Scroll State");
                break;
        }
    }

    /**
     * Tells the visible cells the pager is idle without any scroll taking place.
     */
    public void forceAutoRunItems() {
        PageCell[] pages = getVisiblePageCells();
        for (PageCell page : pages) {
            if (page != null) {
                page.pagerBecameIdle();
            }
        }
    }

    public void reloadData() {
        if (adapter == null) {
            return;
        }
        // notifyDataSetChanged only schedules rebinding, so the cells told next are the ones
        // attached now.
        adapter.notifyDataSetChanged();
        forceAutoRunItems();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldw, int oldh) {
        // The new size is stored before anything else so pixelWidthOfPage and the adapter's sizes
        // use it.
        viewWidth = newWidth;
        viewHeight = newHeight;
        super.onSizeChanged(newWidth, newHeight, oldw, oldh);
        if (delegate != null) {

            delegate.pagerSizeChanged("Page on size change");
            // Scrolling back to the first fully visible page keeps the same page in view after a
            // resize. A -1 position is clamped to 0 by scrollToPosition.
            scrollToPosition(manager.findFirstCompletelyVisibleItemPosition());
            wrapperDidPan();
        } else {
            Log.w(TAG, "Pager frame notification not sent. Delegate is null");
        }
    }

    /**
     * Resizes each visible cell to one page slot through updatePage(PageCell).
     */
    public void updatePageSizes() {
        if (delegate == null) {
            return;
        }
        PageCell[] pages = getVisiblePageCells();
        for (PageCell page : pages) {
            updatePage(page);
        }
    }

    /**
     * Reconfigures the cell at an adapter position with its page data; it does nothing if that
     * position has no attached PageCell or there is no book info.
     */
    public void updatePage(int index) {
        RecyclerView.ViewHolder holder = findViewHolderForAdapterPosition(index);
        if (holder == null) {
            return;
        }
        if (holder.itemView == null) {
            return;
        }
        if (!(holder.itemView instanceof PageCell)) {
            return;
        }
        PageCell cell = (PageCell) holder.itemView;
        if (getBookinfo() != null) {
            cell.configureWithItems(getBookinfo().getPage(index), getBookinfo());
        }
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Width is divided by pages shown: 1080 px with two pages gives 540. Without a delegate it is
     * the full width.
     */
    public float pixelWidthOfPage() {
        float width = viewWidth();
        if (delegate != null) {
            width = width / numberOfPagesDisplayed();
        }
        return width;
    }

    /**
     * Reads the delegate without a null check, so it only works while attached.
     */
    @Override
    public int numberOfPagesDisplayed() {
        return delegate.numberOfPagesToDisplay(this);
    }

    /**
     * Width is rounded page width: 1081 px over two pages is 540.5, set as 541.
     */
    private void updatePage(PageCell cell) {
        if (cell == null) {
            return;
        }
        LayoutParams params = (LayoutParams) cell.getLayoutParams();
        params.width = Math.round(pixelWidthOfPage());
        params.height = viewHeight;
        cell.setLayoutParams(params);
    }

    /**
     * The delegate hears that a page is going away, except for position 0 and the last position.
     * The holder must be a FlipbookPageViewHolder, which is the only type the adapter creates.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        FlipbookPageViewHolder pageHolder = (FlipbookPageViewHolder) holder;
        int position = pageHolder.getAdapterPosition();
        boolean isFirstOrLast = false;
        if (position == 0) {
            isFirstOrLast = true;
        } else if (position == (delegate == null ? 1 : delegate.numberOfPagesForFlipbookPager(this) - 1)) {
            isFirstOrLast = true;
        }
        if (!isFirstOrLast) {
            if (delegate != null) {
                delegate.flipbookPagerWillFinishDisplayingPageWithIndex(position, pageHolder.getPage(), this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // pageWaiting is cleared before posting so a later layout pass does not post the same jump
        // again.
        if (pageWaiting != -1) {
            // The stored index is set once this layout pass is over.
            final int page = pageWaiting;
            pageWaiting = -1;
            post(new Runnable() {
                @Override
                public void run() {
                    setPageWithIndex(page);
                }
            });
        }
    }

    /**
     * Outside layout the jump is posted to the main looper. In a two-page spread an odd index
     * moves to the next even one: 3 scrolls to 4, while 4 stays 4. If the delegate is missing, the
     * caught exception leaves one page per screen.
     */
    public void setPageWithIndex(final int pageIndex) {
        if (isInLayout()) {
            // During layout the index is only stored; onLayout sets it once the pass is over.
            this.pageWaiting = pageIndex;
        } else {
            Handler handler = new Handler(getContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int numberOfPagesToDisplay = 1;
                    try {
                        numberOfPagesToDisplay = delegate.numberOfPagesToDisplay(FlipbookPageRecycler.this);
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Could not get number of pages to display", e);
                    }
                    if (numberOfPagesToDisplay == 2) {
                        if ((pageIndex % 2) == 0) {
                            scrollToPosition(pageIndex);
                        } else {
                            scrollToPosition(pageIndex + 1);
                        }

                    } else {
                        scrollToPosition(pageIndex);
                    }
                    // A jump changes no scroll state, so once laid out it is reported like a
                    // settled swipe.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            scrollChange(RecyclerView.SCROLL_STATE_SETTLING);
                            scrollChange(RecyclerView.SCROLL_STATE_IDLE);
                        }
                    });
                }
            });

        }
    }

    /**
     * Does nothing without a delegate, and otherwise clamps the position. With 12 pages, 15
     * becomes 11 and -2 becomes 0. With 0 pages only negatives are changed.
     */
    @Override
    public void scrollToPosition(int position) {
        if (delegate == null) {
            return;
        }
        try {
            int numberOfPages = delegate.numberOfPagesForFlipbookPager(this);
            if (position < 0) {
                position = 0;
            } else if (position > (numberOfPages - 1)) {
                if (numberOfPages != 0) {
                    position = numberOfPages - 1;
                }
            }
        } catch (NullPointerException e) {
        }
        super.scrollToPosition(position);
    }

    /**
     * Maps the current position to the book's page number, or 1 without book info.
     */
    public int numberOfCurrentPage() {
        int position = positionOfCurrentPage();
        if (getBookinfo() != null) {
            return getBookinfo().getPage(position).getPageNumber();
        } else {
            return 1;
        }
    }

    /**
     * Tries the first fully visible item, then the first partly visible one, then falls back to 0.
     */
    public int positionOfCurrentPage() {
        int position = manager.findFirstCompletelyVisibleItemPosition();
        if (position < 0) {
            position = manager.findFirstVisibleItemPosition();
        }
        if (position > -1) {
            return position;
        }
        return 0;
    }

    /**
     * Pages are centred when there is no delegate or a single page is shown.
     */
    public boolean shouldCenterPages() {
        return delegate == null || delegate.numberOfPagesToDisplay(this) == 1;
    }

    public int getAccurateHeight() {
        return viewHeight;
    }

    public boolean isPageOnRight(int position) {
        // True for even positions in a two-page spread, or when there is no
        // delegate.
        boolean rightWhenLeftToRight = false;
        if ((delegate == null) || (position % 2 == 0 && delegate.numberOfPagesToDisplay(this) == 2)) {
            rightWhenLeftToRight = true;
        }
        // Position 0 is on the right only when a delegate reads right to left. Reading right to
        // left flips the result for other positions, so in a spread position 2 is on the right
        // left-to-right and on the left right-to-left.
        if (position == 0) {
            return delegate != null && delegate.readDirectionForFlipbookRecycler(this) == FlipbookRecyclerDelegate.FlipbookReadDirection.READ_RIGHT_LEFT;
        }
        if (delegate != null && delegate.readDirectionForFlipbookRecycler(this) == FlipbookRecyclerDelegate.FlipbookReadDirection.READ_RIGHT_LEFT) {
            return !rightWhenLeftToRight;
        }
        return rightWhenLeftToRight;
    }

    /**
     * The snap helper decides which positions count as visible. A slot is null when that position
     * has no attached view, and each view is assumed to be a PageCell.
     */
    public PageCell[] getVisiblePageCells() {
        int[] positions = this.snapHelper.visiblePositions(manager);
        PageCell[] pageCells = new PageCell[positions.length];

        for (int i = 0; i < positions.length; i++) {
            pageCells[i] = (PageCell) manager.findViewByPosition(positions[i]);
        }
        return pageCells;
    }

    @Override
    public void zoomingBegan(float startingZoomLevel) {
        cellsForZooming = getVisiblePageCells();
        currentZoomLevel = startingZoomLevel;
        notifyPagesOfZoomChange(ZoomEvent.zoomingBegan);
    }

    /**
     * Clearing the cache first makes the notification collect the cells visible now.
     */
    @Override
    public void zoomingEnded(float newZoomLevel) {
        cellsForZooming = null;
        currentZoomLevel = newZoomLevel;
        adapter.notifyDataSetChanged();
        notifyPagesOfZoomChange(ZoomEvent.zoomingEnded);
    }

    /**
     * Any level other than exactly 1.0 turns scrolling off. The visible cells are then resized and
     * the delegate is told the new level.
     */
    @Override
    public void zoomingLevelChanged(float currentZoomLevel) {
        this.currentZoomLevel = currentZoomLevel;
        notifyPagesOfZoomChange(ZoomEvent.levelChanged);
        setScrollingEnabled(currentZoomLevel == 1.f);
        updatePageSizes();
        if (delegate != null) {
            delegate.pagerDidZoomWithLevel(this, currentZoomLevel);
        }
    }

    @Override
    public int insertViewWidth() {
        return viewWidth;
    }

    @Override
    public int insertViewHeight() {
        return viewHeight;
    }

    /**
     * Passes the pan on to each attached visible cell.
     */
    @Override
    public void wrapperDidPan() {
        PageCell[] pageCells = getVisiblePageCells();
        for (PageCell pageCell : pageCells) {
            if (pageCell != null) {
                pageCell.pan();
            }
        }
    }

    /**
     * When no cells are cached, the visible ones are collected, and after zoomingEnded they stay
     * cached until the next zoomingBegan. Cells are notified only while a delegate is attached.
     */
    private void notifyPagesOfZoomChange(ZoomEvent event) {
        if (cellsForZooming == null) {
            cellsForZooming = getVisiblePageCells();
        }
        if (delegate != null) {
            for (PageCell cell : cellsForZooming) {
                if (cell != null) {
                    switch (event) {
                        case zoomingBegan:
                            cell.zoomingBegan(currentZoomLevel);
                            break;
                        case zoomingEnded:
                            cell.zoomingEnded(currentZoomLevel);
                            break;
                        case zoomingCancelled:
                            cell.zoomingCanceled(currentZoomLevel);
                            break;
                        case levelChanged:
                            cell.didZoom(currentZoomLevel);
                            break;
                    }
                }
            }
        }


        // Ending at level 1 or below rebinds every item. zoomingEnded has already requested a
        // rebind.
        switch (event) {
            case zoomingEnded:
                if (currentZoomLevel <= 1) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case zoomingBegan:
            case zoomingCancelled:
            case levelChanged:
                Log.i(TAG, "Do nothing");
                break;

        }
    }

    /**
     * The values are each cell's last page number, not adapter positions.
     */
    public int[] getVisiblePageIndexes() {
        PageCell[] visiblePages = getVisiblePageCells();
        int[] indexes = new int[visiblePages.length];
        for (int i = 0; i < visiblePages.length; i++) {
            // A slot without an attached view gives -1, which matches no page.
            indexes[i] = visiblePages[i] != null ? visiblePages[i].getLastPageNumber() : -1;
        }
        return indexes;
    }

    /**
     * Null when no delegate is attached, as between detach and reattach.
     */
    @Override
    @Nullable
    public BookInfo getBookinfo() {
        if (delegate != null) {
            return delegate.getBookinfo();
        }
        return null;
    }

    @Override
    public int viewWidth() {
        return viewWidth;
    }

    @Override
    public int viewHeight() {
        return viewHeight;
    }

    /**
     * Same result as numberOfPagesDisplayed, also with no check for a missing delegate.
     */
    @Override
    public int numberOfDisplayedPages() {
        return delegate.numberOfPagesToDisplay(this);
    }

    /**
     * The adapter passes this to each bound cell's didZoom, so cells bound before any zoom event
     * get 0.
     */
    @Override
    public float currentZoomLevel() {
        return currentZoomLevel;
    }



}

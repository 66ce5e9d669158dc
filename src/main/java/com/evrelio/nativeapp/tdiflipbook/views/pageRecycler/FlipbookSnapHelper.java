/*
 * Snaps a RecyclerView of flipbook pages so that a chosen page's start edge lines up with the
 * start of the layout's padded area. When a fling ends, findTargetSnapPosition picks a position
 * from the visible range. It is steered by the swipe direction and page count that the
 * RecyclerView reports through SnapHelperDelegate, and in two-page mode it pushes even positions
 * to a neighbouring odd one. findSnapView picks the view to settle on from the visible range in a
 * similar way. calculateDistanceToFinalSnap then gives the scroll needed to bring that view's
 * start to the layout start. The delegate is captured in attachToRecyclerView, so it is used only
 * when the attached RecyclerView implements the interface.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler;

import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

 class FlipbookSnapHelper extends LinearSnapHelper{

    private static final String TAG = FlipbookSnapHelper.class.getSimpleName();

    private OrientationHelper mVerticalHelper;
    private OrientationHelper mHorizontalHelper;
    /**
     * Null unless the RecyclerView passed to attachToRecyclerView implements SnapHelperDelegate;
     * while it is null, horizontal target positions stay at 0.
     */
    private SnapHelperDelegate delegate;

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        if(recyclerView instanceof SnapHelperDelegate){
            delegate = (SnapHelperDelegate) recyclerView;
        }
    }

    /**
     * Measures the distance from the target view's start edge to the start of the layout.
     */
    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager));
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager));
        } else {
            out[1] = 0;
        }
        return out;
    }

    /**
     * Override the default method to return only the directional view we want to snap to.
     */
    @Override
    public View findSnapView(RecyclerView.LayoutManager lm) {
        // For a LinearLayoutManager both orientations go to getStartView, which branches on
        // orientation itself; any other layout manager gets LinearSnapHelper's default choice.
        if (lm instanceof LinearLayoutManager) {
            if (lm.canScrollHorizontally()) {
                return getStartView(lm);
            } else {
                return getStartView(lm);
            }
        }
        return super.findSnapView(lm);
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        int snapToPosition = 0;
        // The cast throws ClassCastException unless the layout manager is a FlipbookLayoutManager,
        // and the vertical branch below relies on it too.
        FlipbookLayoutManager lm = (FlipbookLayoutManager) layoutManager;
        if(lm.canScrollHorizontally()){
            if(delegate != null) {
                int first = lm.findFirstVisibleItemPosition();
                int last = lm.findLastVisibleItemPosition();
                int current = lm.findFirstCompletelyVisibleItemPosition();
                Log.i(TAG, "Last: " + last + ", First: " + first + ", Current: " + current) ;
                // In single-page mode a RIGHT swipe snaps to the last partly visible page, and any
                // other direction snaps to the first.
                if(delegate.numberOfPagesDisplayed() == 1){
                    if(delegate.getSwipeDirection() == FlipbookPageRecycler.FlipbookPageRecyclerSwipeDirection.RIGHT){
                        snapToPosition = last;
                    }else{
                        snapToPosition = first;
                    }
                }else{
                    // In two-page mode spreads are kept on odd positions: with first visible 4 and
                    // a non-RIGHT swipe the target becomes 3, and with a RIGHT swipe and last
                    // visible 6 it becomes 7.
                    if(delegate.getSwipeDirection() != FlipbookPageRecycler.FlipbookPageRecyclerSwipeDirection.RIGHT){
                        Log.i(TAG, "Direction RIGHT");
                        snapToPosition = first;
                        if(snapToPosition%2 == 0){
                            snapToPosition --;
                        }
                    }else{
                        Log.i(TAG, "Direction LEFT");
                        snapToPosition = last;
                        if(snapToPosition%2 == 0){
                            snapToPosition ++;
                        }
                    }
                }
            }

        }else{
            // Vertical scrolling ignores the delegate and uses the fling velocity: a positive
            // velocityY moves to the last partly visible item, and anything else moves to the
            // first.
            if(velocityY > 0){
                //Last in view
                snapToPosition = lm.findLastVisibleItemPosition();
            }else{
                //First in view
                snapToPosition = lm.findFirstVisibleItemPosition();
            }
        }

        // Clamps to the items, such as -1 from an empty layout or from first 0 stepped back to -1,
        // or a last even position stepped past the final item.
        snapToPosition = Math.max(Math.min(snapToPosition, lm.getItemCount() - 1), 0);
        Log.i(TAG, "Snapping to position: " +snapToPosition);
        return snapToPosition;
    }

    private int distanceToStart(View targetView, OrientationHelper helper) {
        // Example: a view whose decorated start is at 120 in a list with 20 px start padding gives
        // 100, so the list scrolls 100 px forward; a view cut off at the start gives a negative
        // distance and a backward scroll.
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }


     /**
      * Returns the view to snap to based on the first visible item.
      */
     private View getStartView(RecyclerView.LayoutManager layoutManager) {
         int position = 0;
         FlipbookLayoutManager lm = (FlipbookLayoutManager) layoutManager;

         int currentVisible = lm.findFirstCompletelyVisibleItemPosition();
         int firstVisible = lm.findFirstVisibleItemPosition();
         int lastVisible = lm.findLastVisibleItemPosition();

         // Example: first visible 2 with fully visible 2 gives 3; first visible 3 with fully
         // visible 4 keeps 3.
         if(lm.canScrollHorizontally()){
             //Bring the last full page into view unless currentVisible is the beginning of a pair
             // this keeps the pages snapped on pairs
             if (currentVisible % 2 == 0 && firstVisible == currentVisible) {
                 position = currentVisible + 1;
             } else {
                 position = firstVisible;
             }

         }else {
             // This is the integer average of the visible range, so first 4 and last 7 give 5.
             int center = (lastVisible+firstVisible)/2;
             position = center;
         }

         // Out-of-range positions are pulled back here, and findViewByPosition returns null when
         // no laid-out view has that position.
         if (position < 0) {
             position = lm.findFirstVisibleItemPosition();
         } else if (position > lm.getItemCount() - 1) {
             position = lm.getItemCount() - 1;
         }

         return lm.findViewByPosition(position);
     }
     /**
      * Lists every position from first to last visible inclusive, so first 3 and last 5 give {3,
      * 4, 5}; when both are equal, the array holds just that one position.
      */
     int[] visiblePositions(RecyclerView.LayoutManager layoutManager){
        FlipbookLayoutManager lm = (FlipbookLayoutManager) layoutManager;
        int first = lm.findFirstVisibleItemPosition();
        int last = lm.findLastVisibleItemPosition();
        if(first == last){
            return new int[]{first};
        }else{
            int[] visible = new int[(last-first)+1];
            int count = 0;
            while (first <= last){
                visible[count] = first;
                count += 1;
                first += 1;

            }
            return visible;
        }


     }

    /**
     * The helper is created from the first layout manager seen and reused afterwards, even if a
     * different layout manager is passed later.
     */
    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }

    /**
     * Implemented by the RecyclerView so that findTargetSnapPosition can read the current swipe
     * direction and how many pages are shown at once.
     */
    interface SnapHelperDelegate {

        FlipbookPageRecycler.FlipbookPageRecyclerSwipeDirection getSwipeDirection();

        int numberOfPagesDisplayed();
    }
}

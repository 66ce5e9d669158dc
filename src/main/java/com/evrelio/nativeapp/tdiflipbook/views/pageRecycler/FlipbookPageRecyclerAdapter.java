/*
 * Binds a book's pages to PageCell views for a RecyclerView that must implement
 * FlipbookPageRecyclerAdapaterInterface. The interface supplies the book data, view size, pages
 * shown and zoom level. The host is taken on attach and dropped on detach. Each bind gives the
 * cell its position, a tag, its page data, a size and the current zoom. When flipPages is set,
 * each cell is also mirrored to undo a mirrored recycler.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pageRecycler;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.fragments.FlipbookPageViewHolder;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;

public class FlipbookPageRecyclerAdapter extends RecyclerView.Adapter<FlipbookPageViewHolder> {


    private static final String TAG = "PageRecyclerAdapter";
    private FlipbookPageRecyclerAdapaterInterface delegate;
    private boolean flipPages;

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.delegate = null;
    }

    /**
     * A host without the interface causes a RuntimeException. The notify call makes the item count
     * be read again now that book info is reachable.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if(!(recyclerView instanceof FlipbookPageRecyclerAdapaterInterface)) {
            throw new RuntimeException("Recycler should implement FlipbookPageRecyclerAdapaterInterface");
        }
        this.delegate = (FlipbookPageRecyclerAdapaterInterface) recyclerView;
        notifyDataSetChanged();
    }

    @Override
    public FlipbookPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater;
        // Inflation prefers the book's own Context and falls back to the parent's.
        if(delegate != null && delegate.getBookinfo() != null && delegate.getBookinfo().getContext() != null) {
            inflater = LayoutInflater.from(this.delegate.getBookinfo().getContext());
        } else {
            inflater = LayoutInflater.from(parent.getContext());
        }
        View view = inflater.inflate(R.layout.page_cell, null);
        // These MATCH_PARENT sizes are replaced with exact sizes in onBindViewHolder.
        RecyclerView.LayoutParams param = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(param);

        return new FlipbookPageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FlipbookPageViewHolder holder, int position) {
        PageCell page = holder.getPage();
        if (flipPages) {
            page.setScaleX(-1);
        }
        page.setPosition(position);
        // The tag holds the position, for example "fb7" for position 7.
        page.setTag("fb" + position);


        try {
            BookInfo bookInfo = delegate.getBookinfo();
            page.configureWithItems(bookInfo.getPage(position), bookInfo);
            // The first page spans the full view width
            if(position == 0) {
                holder.itemView.getLayoutParams().width = delegate.viewWidth();
            } else {
                holder.itemView.getLayoutParams().width = delegate.viewWidth()/delegate.numberOfDisplayedPages();
            }
            holder.itemView.getLayoutParams().height = delegate.viewHeight();
            holder.itemView.setLayoutParams(holder.itemView.getLayoutParams());
            Log.v(TAG, "Requesting layout");
            holder.itemView.requestLayout();
            page.didZoom(delegate != null ? delegate.currentZoomLevel() : 1);
            holder.itemView.setTag(holder);
        } catch (NullPointerException e) {
            Log.e(TAG, "Could not bind page view holder", e);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Page out of bounds", e);
        }
    }

    /**
     * The host is read without a null check, so this only works while attached. It is 0 when there
     * is no book info.
     */
    @Override
    public int getItemCount() {
        BookInfo info = delegate.getBookinfo();
        return info != null ? info.getNumPages() : 0;
    }

    /**
     * Takes effect on the next bind, which is why the recycler calls notifyDataSetChanged after
     * setting it.
     */
    public void setFlipPages(boolean flipPages) {
        this.flipPages = flipPages;
    }

    public interface FlipbookPageRecyclerAdapaterInterface {
        int viewWidth();
        int viewHeight();
        int numberOfDisplayedPages();
        float currentZoomLevel();
        BookInfo getBookinfo();
    }
}

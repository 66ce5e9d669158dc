/*
 * Each time the view is built, the bookmarked indexes are read back from preferences and shown
 * through a ThumbnailAdapter. The add button merges the current page into that set, writes it back
 * and refreshes the grid. The delegate, taken from the host context in onAttach, supplies the
 * preference key, the current page and the thumbnail paths, so it must be set before onCreateView
 * reads anything. A tap on a bookmark passes its page index back and dismisses the panel.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.bookmarks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.features.panels.thumbnails.Thumbnail;
import com.evrelio.nativeapp.tdiflipbook.features.panels.thumbnails.ThumbnailAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Bookmarks panel: bookmarks the current page and lists the bookmarked pages with their
 * thumbnails; tapping one goes to it. Bookmarks are page indexes kept in the "bookmarks"
 * preferences under the book's files URL.
 */
public class BookmarkFragment extends DialogFragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_THEME_DARK = "theme";

    /**
     * The host activity, cast in onAttach; a host that is not a BookmarkDelegate fails there.
     */
    private BookmarkDelegate delegate;
    private ThumbnailAdapter adapter;

    public BookmarkFragment() {
        // Required empty public constructor
    }

    /**
     * @param columnCount Number of grid columns.
     * @param darkTheme   If TRUE a dark theme is used.
     */
    public static BookmarkFragment newInstance(int columnCount, boolean darkTheme) {
        BookmarkFragment fragment = new BookmarkFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putBoolean(ARG_THEME_DARK, darkTheme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark flag from newInstance picks between the device's dark and light dialog themes,
        // both without an action bar.
        setStyle(STYLE_NORMAL, getArguments().getBoolean(ARG_THEME_DARK) ? android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth
                : android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_bookmarks, container, false);

        adapter = new ThumbnailAdapter(getContext(), new ArrayList<Thumbnail>());
        // Fills the adapter before the grid is set up, from whatever is saved for this book.
        showBookmarks(savedIndexes());

        GridView grid = view.findViewById(R.id.bookmarkGrid);
        grid.setNumColumns(getArguments().getInt(ARG_COLUMN_COUNT));
        grid.setEmptyView(view.findViewById(R.id.bookmarkEmpty));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                delegate.bookmarkPanelSelectedPageAtIndex(adapter.getItem(position).getPageIndex());
                dismiss();
            }
        });

        view.findViewById(R.id.bookmarkAddButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Integer> indexes = savedIndexes();
                // A page that is already bookmarked is ignored, so the stored set gains no
                // duplicate and nothing is written.
                if (!indexes.contains(delegate.indexOfCurrentPage())) {
                    indexes.add(delegate.indexOfCurrentPage());
                    Set<String> saved = new HashSet<>();
                    for (Integer index : indexes) {
                        saved.add(String.valueOf(index));
                    }
                    // The whole set replaces the one stored under the book's URL; apply writes it
                    // in the background.
                    preferences().edit().putStringSet(delegate.filesUrlOfCurrentFlipbook(), saved).apply();
                    showBookmarks(indexes);
                }
            }
        });
        return view;
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
    }

    /**
     * A book with nothing saved yields an empty list; every stored string must parse as an integer
     * or valueOf throws.
     */
    private ArrayList<Integer> savedIndexes() {
        ArrayList<Integer> indexes = new ArrayList<>();
        for (String index : preferences().getStringSet(delegate.filesUrlOfCurrentFlipbook(), new HashSet<String>())) {
            indexes.add(Integer.valueOf(index));
        }
        return indexes;
    }

    /**
     * Shows the bookmarked pages in page order, labelled with their page numbers.
     */
    private void showBookmarks(ArrayList<Integer> indexes) {
        // Stored sets have no order, so sorting turns, for example, 10, 2, 7 into 2, 7, 10.
        Collections.sort(indexes);
        adapter.clear();
        for (Integer index : indexes) {
            // Index 0 shows as page 1; no local path is given, so the adapter always loads the
            // delegate's image path.
            adapter.add(new Thumbnail(index + 1, index, delegate.imagePathForPageThumbnailAtIndex(index), null));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        delegate = (BookmarkDelegate) context;
    }
}

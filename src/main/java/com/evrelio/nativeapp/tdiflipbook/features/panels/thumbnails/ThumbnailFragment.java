/*
 * Stores the thumbnail list, the column count and the theme flag in the arguments bundle, so a
 * re-created panel can rebuild its grid from them. It builds a GridView in code, backed by a
 * ThumbnailAdapter. The host activity, cast in onAttach, gets the tapped Thumbnail before the
 * panel dismisses itself.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.thumbnails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * A grid of all the book's pages; tapping one hands it to the OnThumbnailSelectedListener (the
 * hosting activity) and closes the panel.
 */
public class ThumbnailFragment extends DialogFragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_THUMBNAILS = "thumbnails";
    private static final String ARG_THEME_DARK = "theme";

    private OnThumbnailSelectedListener listener;

    public ThumbnailFragment() {
        // Required empty public constructor
    }

    /**
     * @param columnCount Number of grid columns.
     * @param thumbnails  The pages to show.
     * @param darkTheme   If TRUE a dark theme is used.
     */
    public static ThumbnailFragment newInstance(int columnCount, ArrayList<Thumbnail> thumbnails, boolean darkTheme) {
        ThumbnailFragment fragment = new ThumbnailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        // The list is put as a Serializable, which is why Thumbnail implements Serializable.
        args.putSerializable(ARG_THUMBNAILS, thumbnails);
        args.putBoolean(ARG_THEME_DARK, darkTheme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark flag picks the device's dark or light dialog theme, without an action bar.
        setStyle(STYLE_NORMAL, getArguments().getBoolean(ARG_THEME_DARK) ? android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth
                : android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read back with an unchecked cast, which is the reason for the suppressed warning; the
        // adapter and the click handler share this one list.
        final ArrayList<Thumbnail> thumbnails = (ArrayList<Thumbnail>) getArguments().getSerializable(ARG_THUMBNAILS);

        GridView grid = new GridView(getContext());
        // Uses the column count given to newInstance.
        grid.setNumColumns(getArguments().getInt(ARG_COLUMN_COUNT));
        grid.setAdapter(new ThumbnailAdapter(getContext(), thumbnails));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter shows, so the tapped cell's
                // Thumbnail is the one passed.
                listener.onThumbnailSelected(thumbnails.get(position));
                dismiss();
            }
        });
        return grid;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not an OnThumbnailSelectedListener fails here.
        listener = (OnThumbnailSelectedListener) context;
    }

    public interface OnThumbnailSelectedListener {
        void onThumbnailSelected(Thumbnail thumbnail);
    }
}

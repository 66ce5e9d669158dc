/*
 * Flattens the contents menu once in onCreate into two parallel lists, one of items and one of
 * nesting depths, then shows them in a plain list whose left padding grows with depth. A tap casts
 * the hosting activity to WebLinkHandler for items with a URL and to ContentsMenuCallback
 * otherwise, so the host must implement both.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu.ContentsItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu.ContentsMenu;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The book's contents menu as one list, nested entries indented under their parent. Tapping an
 * entry goes to its page through the ContentsMenuCallback, or opens its link through the
 * WebLinkHandler (both the hosting activity), and closes the menu.
 */
public class ContentsDialog extends DialogFragment {

    private static final String ARG_THEME_DARK = "theme";

    private ContentsMenu contentsMenu;
    /**
     * Rows and depths stay the same length; depths.get(i) is the nesting level of rows.get(i).
     */
    private final ArrayList<ContentsItem> rows = new ArrayList<>();
    private final ArrayList<Integer> depths = new ArrayList<>();

    public ContentsDialog() {
        // Required empty public constructor
    }

    /**
     * @param contentsMenu The menu, held in a field only, so a menu the system re-creates is empty.
     * @param darkTheme    If TRUE a dark theme is used.
     */
    public static ContentsDialog newInstance(ContentsMenu contentsMenu, boolean darkTheme) {
        ContentsDialog fragment = new ContentsDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_THEME_DARK, darkTheme);
        fragment.setArguments(args);
        fragment.contentsMenu = contentsMenu;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, getArguments().getBoolean(ARG_THEME_DARK) ? android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth
                : android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        // A re-created fragment has no menu, so it shows an empty list instead of failing.
        if (contentsMenu != null) {
            addRows(contentsMenu.getItems(), 0);
        }
    }

    /**
     * Walks depth-first, parent before children: a chapter A with sections A1 and A2, then B,
     * gives rows A, A1, A2, B at depths 0, 1, 1, 0.
     */
    private void addRows(List<ContentsItem> items, int depth) {
        for (ContentsItem item : items) {
            rows.add(item);
            depths.add(depth);
            addRows(item.getChildren(), depth + 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Converts 24 density-independent pixels to screen pixels; at density 2 that is 48.
        final int indent = (int) (24 * getResources().getDisplayMetrics().density);

        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<ContentsItem>(getContext(), android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 is a bare TextView, so the cast holds; the title replaces the
                // adapter's default toString text.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).getTitle());
                // Depth 0 gets one indent and each deeper level one more: at density 2, that is 48
                // and then 96 pixels.
                row.setPadding(indent * (depths.get(position) + 1), row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContentsItem item = rows.get(position);
                // A URL takes precedence over a page number; the page goes to the callback as a
                // string.
                if (item.getUrl() != null) {
                    ((WebLinkHandler) getActivity()).openUrl(item.getUrl());
                } else {
                    ((ContentsMenuCallback) getActivity()).goToPage(String.valueOf(item.getPage()));
                }
                // Closes the menu after either action.
                dismiss();
            }
        });
        return list;
    }

    public interface ContentsMenuCallback {
        void goToPage(String page);
    }
}

/*
 * Builds the results grid with an empty adapter and runs a search each time the search box fires
 * an editor action. Each search clears the old results, adds the provider's matches and attaches
 * the empty view. The provider is set through setSearchProvider after creation, and the listener
 * is the host activity cast in onAttach. A tap hands the chosen result to the listener and
 * dismisses the panel.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.search;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.SearchProvider;

/**
 * In-book search panel: a search box over the book's SearchProvider, listing each matching page
 * with its snippet. Tapping a result hands it to the SearchFragmentListener (the hosting
 * activity) and closes the panel.
 */
public class SearchFragment extends DialogFragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_THEME_DARK = "theme";

    /**
     * Null until setSearchProvider is called; a search then only clears the results.
     */
    private SearchProvider searchProvider;
    private SearchFragmentListener listener;

    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * @param columnCount Number of result columns.
     * @param darkTheme   If TRUE a dark theme is used.
     */
    public static SearchFragment newInstance(int columnCount, boolean darkTheme) {
        // Only the column count and the theme go in the arguments; the provider is set separately.
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putBoolean(ARG_THEME_DARK, darkTheme);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Held in a field only, so a panel the system re-creates finds nothing.
     */
    public void setSearchProvider(SearchProvider searchProvider) {
        this.searchProvider = searchProvider;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored flag picks the device's dark or light dialog theme, without an action bar.
        setStyle(STYLE_NORMAL, getArguments().getBoolean(ARG_THEME_DARK) ? android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth
                : android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.panel_search, container, false);

        // No backing list is passed, so the adapter owns its own list and starts empty.
        final ArrayAdapter<SearchProvider.SearchResult> adapter = new ArrayAdapter<SearchProvider.SearchResult>(getContext(), R.layout.panel_search_result) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is given, otherwise inflates panel_search_result;
                // each row shows the page label and the snippet.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.panel_search_result, parent, false);
                SearchProvider.SearchResult result = getItem(position);
                ((TextView) row.findViewById(R.id.searchResultPage)).setText(getString(R.string.page_label, result.pageNumber));
                ((TextView) row.findViewById(R.id.searchResultSnippet)).setText(result.snippet);
                return row;
            }
        };

        final GridView results = view.findViewById(R.id.searchResults);
        // The column count comes from newInstance, so results sit side by side when it is above
        // one.
        results.setNumColumns(getArguments().getInt(ARG_COLUMN_COUNT));
        results.setAdapter(adapter);
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the result object itself to the host, not only its page.
                listener.onListFragmentInteraction(adapter.getItem(position));
                dismiss();
            }
        });

        ((EditText) view.findViewById(R.id.searchText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Each search replaces the previous results rather than adding to them.
                adapter.clear();
                if (searchProvider != null) {
                    // The whole text of the box is the query, even when it is empty.
                    adapter.addAll(searchProvider.findStringInData(v.getText().toString()));
                }
                // Until the first search the empty list says nothing.
                results.setEmptyView(view.findViewById(R.id.searchEmpty));
                // Marks the action as handled, so the editor's own default for it is not run.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SearchFragmentListener or this cast throws.
        listener = (SearchFragmentListener) context;
    }

    public interface SearchFragmentListener {
        void onListFragmentInteraction(SearchProvider.SearchResult item);
    }
}

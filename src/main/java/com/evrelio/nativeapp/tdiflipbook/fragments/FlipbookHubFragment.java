/*
 * A dialog fragment showing a toolbar and a vertical list of the articles in one hub category. The
 * interactive item and theme flag travel in the arguments bundle and are read back in onCreate,
 * while BookInfo is set straight on the instance by newInstance. onCreateView builds the themed
 * toolbar, then loadList finds the category by the item's hub section id and hands it, with the
 * attached listener, to FlipbookHubRecyclerViewAdapter. The host must implement
 * OnListFragmentInteractionListener to receive the tapped article and its category, and the dialog
 * dismisses itself on pause.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteArticle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteCategory;

/**
 * Dialog fragment listing the articles of a hub category, contains FlipbookHubRecyclerViewAdapter
 */
public class FlipbookHubFragment extends DialogFragment {

    private final String TAG = getClass().getName();
    // Customization options.
    private boolean darktheme = false;
    /**
     * Set in onAttach and cleared in onDetach; the adapter keeps the reference it was given when
     * loadList ran.
     */
    private OnListFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    /**
     * Not held in the arguments bundle, so a fragment rebuilt by the system through the empty
     * constructor has it null and loadList sets no adapter.
     */
    private BookInfo bookInfo;
    // Item details.
    private static InteractiveItem item;

    public FlipbookHubFragment() {
    }

    public static FlipbookHubFragment newInstance(InteractiveItem interactiveItem, BookInfo bookInfo, boolean darktheme) {
        FlipbookHubFragment fragment = new FlipbookHubFragment();
        fragment.bookInfo = bookInfo;
        Bundle args = new Bundle();
        // The item goes in as Serializable and is cast back from the bundle in onCreate.
        args.putSerializable("item", interactiveItem);
        args.putBoolean("darktheme", darktheme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // item is a static field, so every instance of this fragment shares it and the latest
            // onCreate overwrites it.
            item = (InteractiveItem) getArguments().getSerializable("item");
            darktheme = getArguments().getBoolean("darktheme");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flipbookhub_item_list, container, false);

        // Get the recyclerview.
        recyclerView = view.findViewById(R.id.list);

        // Get toolbar.
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        // Inflate the toolbar menu.
        if (this.darktheme) {
            // The dark theme uses the light close menu, the light theme the normal one.
            toolbar.inflateMenu(R.menu.close_light);
        } else {
            toolbar.inflateMenu(R.menu.close);
        }

        // Set menu item click events.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Every toolbar menu item dismisses the dialog, whatever its id.
                dismiss();
                return true;
            }
        });
        // The title comes from the item read in onCreate.
        toolbar.setTitle(item.getTitle());

        // Set the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The layout manager is set first, so the adapter set in loadList can lay out its rows.
        loadList();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Close the dialog on pause.
        dismiss();
    }

    /**
     * Sets no adapter, leaving an empty list, when the item or BookInfo is null, the hub is not
     * loaded, or no category matches the item's section id.
     */
    private void loadList() {
        // Get the category item is pointing to.
        if (item != null) {
            String sectionId = item.getHubSectionId();

            if (bookInfo != null && bookInfo.isHubLoaded()) {
                // The category is looked up by the item's hub section id in the hub controller.
                HubsLiteCategory category = bookInfo.getHubController().getCategoryWithId(sectionId);
                if (category != null) {
                    recyclerView.setAdapter(new FlipbookHubRecyclerViewAdapter(category, mListener));
                }
            }
        }
    }

    /**
     * Lets the host close the dialog directly.
     */
    public void closeSelf() {
        this.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener interface makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Called by the adapter with the tapped article and the category it belongs to.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(HubsLiteArticle articleItem, HubsLiteCategory category);
    }
}

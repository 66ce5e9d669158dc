/*
 * Lists libraries in a RecyclerView, showing each library's URL host and its publication list, and
 * reports a tapped library to the fragment's listener. Rows are bound straight from the list given
 * at construction.
 */
package com.evrelio.dissuereader;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.dissuereader.LibraryController.TdiLibrary;

import java.util.List;

public class LibraryDeleteAdapter extends RecyclerView.Adapter<LibraryDeleteAdapter.ViewHolder> {

    /**
     * The list is kept as passed in, so the row count follows whatever that list holds.
     */
    private final List<TdiLibrary> mValues;
    private final LibraryDeleteFragment.OnListFragmentInteractionListener mListener;

    public LibraryDeleteAdapter(List<TdiLibrary> items, LibraryDeleteFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_library, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        try {
            // The host is shown when the URL parses; if parsing throws, the full URL is shown
            // instead.
            Uri libraryUri = Uri.parse(mValues.get(position).getLibraryUrl());
            holder.mIdView.setText(libraryUri.getHost());
        } catch (Exception e) {
            holder.mIdView.setText(mValues.get(position).getLibraryUrl());
        }
        holder.mContentView.setText(mValues.get(position).publicationlist());

        // The listener reads holder.mItem at tap time, so it reports the library the holder is
        // bound to at that moment.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, taps are ignored.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public TdiLibrary mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = (TextView) view.findViewById(R.id.id);
            mContentView = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            // Appends the row's content text to the default description.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }
}

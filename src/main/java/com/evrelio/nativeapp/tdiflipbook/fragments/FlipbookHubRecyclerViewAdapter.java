/*
 * Turns a HubsLiteCategory's loaded articles into list rows showing title, date and image. While
 * the category reports more articles than are loaded, one blank row follows them; binding it calls
 * loadMoreArticlesAsync, and on success the adapter re-reads the articles and refreshes every row.
 * Tapping an article row passes that article and the category to the fragment's listener.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteArticle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteCategory;
import com.squareup.picasso.Picasso;

class FlipbookHubRecyclerViewAdapter extends RecyclerView.Adapter<FlipbookHubRecyclerViewAdapter.ViewHolder> {
    private final String TAG = getClass().getName();
    private final FlipbookHubFragment.OnListFragmentInteractionListener mListener;
    private final HubsLiteCategory section;
    /**
     * Replaced by the category's current array after each successful load.
     */
    private HubsLiteArticle[] mValues;

    FlipbookHubRecyclerViewAdapter(HubsLiteCategory section, FlipbookHubFragment.OnListFragmentInteractionListener mListener) {
        super();
        this.section = section;
        // Read once here and again in each load-more success callback.
        mValues = section.getArticles();
        this.mListener = mListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.flipbookhub_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // For example, with 20 articles loaded and numArticles of 45 there are 21 rows, and
        // position 20 is the blank loading row.
        if (position >= mValues.length) {
            holder.titleText.setText("");
            holder.dateText.setText("");
            holder.imageView.setImageBitmap(null);
            // The loading row opens no article.
            holder.mView.setOnClickListener(null);
            // No request is made while section.running is set or when the category reports nothing
            // more to load.
            if (section.canLoadMore() && !section.running) {
                section.loadMoreArticlesAsync(new HubsLiteCategory.HubsCategoryCallBack() {
                    @Override
                    public void success() {
                        // After the refresh, if the category still holds fewer articles than
                        // numArticles the loading row is bound again and asks for the next batch.
                        mValues = section.getArticles();
                        notifyDataSetChanged();
                    }

                    // On failure the row stays blank; a later bind of the same row can start
                    // another request.
                    @Override
                    public void failure() {
                        //do nothing.
                    }
                });
            }
        } else {
            // The article is kept on the holder, and the click listener reads it at click time, so
            // it always matches the row's current binding.
            holder.mItem = mValues[position];

            if (holder.mItem != null) {
                // API 24 and up take the flags form of Html.fromHtml; older versions use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.titleText.setText(Html.fromHtml(holder.mItem.title, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.titleText.setText(Html.fromHtml(holder.mItem.title));
                }

                holder.dateText.setText(holder.mItem.getDate());

                // Cleared first so a recycled row shows no earlier picture while loading, or when
                // the article has no image URL.
                holder.imageView.setImageBitmap(null);
                if (holder.mItem.imageURL != null) {
                    // A failure to parse or load the image is logged, and the row keeps its
                    // cleared picture.
                    try {
                        Uri imageUrl = Uri.parse(holder.mItem.imageURL);
                        Picasso.with(holder.imageView.getContext())
                                .load(imageUrl)
                                .into(holder.imageView);
                    } catch (Exception e) {
                        Log.w(TAG, "Image could not be set: " + e.getLocalizedMessage());
                    }
                }

                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onListFragmentInteraction(holder.mItem, section);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null array produces zero rows. While the server holds more articles than are loaded,
        // one more row follows them, and binding it loads the next batch.
        return mValues != null ? mValues.length + (mValues.length < section.numArticles ? 1 : 0) : 0;
    }

    /**
     * Caches the row's views and the article last bound to it.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView dateText, titleText;
        final ImageView imageView;

        HubsLiteArticle mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            dateText = view.findViewById(R.id.dateTextView);
            titleText = view.findViewById(R.id.titleTextView);
            imageView = view.findViewById(R.id.articleImage);
        }

        @Override
        public String toString() {
            // Adds the row's title text to the default description.
            return super.toString() + " '" + titleText.getText() + "'";
        }
    }
}

/*
 * Shows one page's thumbnail in an image view kept at the book's aspect ratio, loading it through
 * Picasso from a local file when that file exists and from a remote URL otherwise. The adapter
 * builds one holder per inflated thumbnail view and calls setPage each time a page is bound to it.
 */
package com.evrelio.nativeapp.tdiflipbook.views.thumbnailPager;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.views.FlipbookAspectImageView;
import com.squareup.picasso.Picasso;

import java.io.File;

class FlipbookThumbnailsRecyclerViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "ThumbnailsRecyclerView";

    private static final int IMAGEVIEW_ID = R.id.flipbookThumbnailImage;

    private final FlipbookAspectImageView imageView;

    private final String flipbookfilesUrl;

    FlipbookThumbnailsRecyclerViewHolder(View itemView, String flipbookfilesUrl, float aspectRatio) {
        super(itemView);

        imageView = itemView.findViewById(IMAGEVIEW_ID);
        imageView.setAspectRatio(aspectRatio);
        this.flipbookfilesUrl = flipbookfilesUrl;
        // The tag lets the adapter's shared click listener get from the clicked view back to this
        // holder and its adapter position.
        itemView.setTag(this);
    }

    void setPage(Page page) {

        // This View needs to be inflated before the ImageView passed to Picasso needs to have its size defined
        if(!imageView.isInLayout()) {
            Log.v(TAG, "Requesting layout");
            imageView.requestLayout();
        }

        File thumbImageFile = new File(page.getThumbImagePath());

        if(thumbImageFile.exists()) {

            try {

                Picasso.with(itemView.getContext())
                        .load(thumbImageFile)
                        .placeholder(R.drawable.thumb_placeholder)
                        .into(imageView);
            }
            catch (OutOfMemoryError e) {
                // On running out of memory, a garbage collection is requested and the load is
                // retried once without the placeholder drawable. A second failure is only logged,
                // so the view keeps whatever it showed before.
                System.gc();
                try {
                    Picasso.with(itemView.getContext())
                            .load(thumbImageFile)
                            .into(imageView);
                }
                catch (OutOfMemoryError oe) {
                    Log.e(TAG, "Could not set thumbnail image due to out of memory error", e);
                }
            }
        } else {

            Uri remoteThumbUri = null;
            try {
                remoteThumbUri = Uri.parse(page.getRemoteThumbImagePath());
            } catch (Exception ignored) {

            }

            // A path with no scheme, such as "thumbs/p1.jpg", is taken as relative and joined to
            // the files URL. A parse that threw and left the URI null takes the same route.
            if(remoteThumbUri == null || remoteThumbUri.getScheme() == null) {

                remoteThumbUri = Uri.parse(flipbookfilesUrl + page.getRemoteThumbImagePath());
            }

            Picasso.with(itemView.getContext())
                    .load(remoteThumbUri)
                    .placeholder(R.drawable.thumb_placeholder)
                    .into(imageView);
        }
    }
}

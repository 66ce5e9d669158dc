/*
 * Shows one full-size gallery page: an image, a title, and an HTML description that opens when the
 * title is tapped. configure fills the views from an ImageGalleryItem. It loads the image with
 * Picasso from the local file if that exists, and otherwise from a URI that is either absolute,
 * parsed with its own scheme, or appended to the files base URL. Taps on a linked image and
 * description openings go to the callback; when a description handler is set, it shows the
 * description instead of the inline text view.
 */
package com.evrelio.nativeapp.tdiflipbook.views.imageGallery;

import android.net.Uri;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.ImageGalleryItem;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.squareup.picasso.Picasso;

import java.io.File;

class ImageGalleryMasterViewHolder extends RecyclerView.ViewHolder {

    private static final int IMAGE_VIEW_ID = R.id.galleryItemImageView;
    private static final int TITLE_VIEW_ID = R.id.gallerItemTitle;
    private static final int DESCRIPTION_VIEW_ID = R.id.galleryItemDescription;

    private final ImageView imageView;
    private final TextView title;
    private final TextView description;

    private final String flipbookfilesUrl;
    private ImageGallerMasterViewHolderCallback callback;
    private ImageGalleryItem item;
    private ImageGalleryView.ImageGalleryDescriptionHandler descriptionHandler;

    ImageGalleryMasterViewHolder(View view, String flipbookfilesUrl, ImageGallerMasterViewHolderCallback callback) {
        super(view);
        this.callback = callback;
        this.imageView = view.findViewById(IMAGE_VIEW_ID);
        this.title = view.findViewById(TITLE_VIEW_ID);
        this.description = view.findViewById(DESCRIPTION_VIEW_ID);
        // Lets long descriptions scroll inside the text view.
        description.setMovementMethod(new ScrollingMovementMethod());
        this.flipbookfilesUrl = flipbookfilesUrl;
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling only works for items with a non-empty description, and the GONE check
                // decides between opening and closing.
                if (item != null && item.description != null && !item.description.equalsIgnoreCase("")) {
                    if (description.getVisibility() == View.GONE) {
                        openDescription();
                    } else {
                        closeDescription();
                    }
                }
            }
        });
    }

    public void setDescriptionHandler(ImageGalleryView.ImageGalleryDescriptionHandler descriptionHandler) {
        this.descriptionHandler = descriptionHandler;
    }

    void configure(ImageGalleryItem item) {
        this.item = item;
        // Every bind starts collapsed, so a recycled holder never shows the previous item's open
        // description.
        description.setVisibility(View.GONE);
        File file = new File(item.localImage);
        if (file.exists()) {
            Picasso.with(itemView.getContext()).load(file).into(imageView);
        } else {
            Uri uri;
            // Absolute items carry a ready URI; otherwise the remote path is parsed to see whether
            // it already has a scheme.
            if (item.urlsAreAbsolute) {
                uri = item.imageUri;
            } else {
                Uri parsedUri = null;
                try {
                    parsedUri = Uri.parse(item.remoteImage);
                } catch (Exception ignore) {
                }

                // A value with a scheme, such as an http address, is used as is; a relative path
                // like images/a.jpg has no scheme, so it is appended to flipbookfilesUrl.
                if (parsedUri != null && parsedUri.getScheme() != null) {
                    uri = parsedUri;
                } else {
                    uri = Uri.parse(flipbookfilesUrl + item.remoteImage);
                }
            }
            Picasso.with(itemView.getContext()).load(uri)
                    .placeholder(R.drawable.thumb_placeholder)
                    .into(imageView);
        }
        if (item.title != null && !item.title.equalsIgnoreCase("")) {
            title.setText(item.title);
            title.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the title's space in the layout.
            title.setVisibility(View.INVISIBLE);
        }
        if (item.description != null && !item.description.equalsIgnoreCase("")) {
            description.setText(Html.fromHtml(item.description));
            // Clickability follows the description, so the title listener only fires when there is
            // something to open.
            title.setClickable(true);
        } else {
            title.setClickable(false);
        }
        // Only links with a host get a click listener. The link is stored in the tag so the
        // listener reads the current item's link at click time.
        if (item.link != null && item.link.getHost() != null) {
            imageView.setTag(item.link);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = (Uri) v.getTag();
                    // Falls back to the context as a WebLinkHandler only when no callback was
                    // given.
                    if (callback != null) {
                        callback.openUri(uri);
                    } else if (itemView.getContext() instanceof WebLinkHandler) {
                        ((WebLinkHandler) itemView.getContext()).openUri(uri);
                    }
                }
            });
        } else {
            // Clears both the tag and the listener so a recycled holder does not keep a previous
            // item's link.
            imageView.setTag(null);
            imageView.setOnClickListener(null);
        }
    }

    private void openDescription() {
        // Without a handler, the description expands inline and the callback is told. With one,
        // the handler receives the title and description while the inline view stays GONE, so each
        // title tap calls the handler again.
        if (descriptionHandler == null) {
            description.setVisibility(View.VISIBLE);
            if (callback != null) {
                callback.openedDescription();
            }
        } else {
            descriptionHandler.openDescription(item.title, item.description);
        }
    }

    private void closeDescription() {
        description.setVisibility(View.GONE);
    }

    interface ImageGallerMasterViewHolderCallback {

        void openUri(Uri uri);

        void openedDescription();

    }

}

/*
 * A dialog fragment that shows an interactive item's images in an ImageGalleryView under a themed
 * close toolbar. newInstance sets the item, theme flag and files URL straight on the fields with
 * no arguments bundle, so an instance rebuilt through the empty constructor has them unset.
 * onCreateView reads the slideshow settings from the item and calls setUp with the files URL and
 * gallery items. The fragment passes itself to the gallery as its WebLinkHandler and forwards
 * every link to the host activity, and it dismisses itself on pause.
 */
package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.evrelio.nativeapp.tdiflipbook.views.imageGallery.ImageGalleryView;

/**
 * Dialog fragment to display an image gallery as a modal dialog.
 */
public class ImageGalleryDialogFragment extends DialogFragment implements WebLinkHandler {
    private InteractiveItem item;
    private boolean darkTheme;
    private String flipbookFilesUrl;

    public ImageGalleryDialogFragment() {
        // Required empty public constructor
    }

    public static ImageGalleryDialogFragment newInstance(InteractiveItem item, boolean darkTheme, String flipbookFilesUrl) {
        ImageGalleryDialogFragment fragment = new ImageGalleryDialogFragment();
        // These fields are not saved in arguments or instance state.
        fragment.item = item;
        fragment.darkTheme = darkTheme;
        fragment.flipbookFilesUrl = flipbookFilesUrl;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View returnView = inflater.inflate(R.layout.fragment_image_gallery_dialog, container, false);

        // Get reference to the toolbar.
        Toolbar toolbar = returnView.findViewById(R.id.galleryToolbar);

        //Inflate the toolbar menu.
        if (darkTheme) {
            toolbar.inflateMenu(R.menu.close_light);
        } else {
            toolbar.inflateMenu(R.menu.close);
        }

        //Hook up the event handler.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any toolbar menu item closes the dialog.
                dismiss();
                return true;
            }
        });

        //Get reference to the image gallery view.
        final ImageGalleryView galleryView = returnView.findViewById(R.id.galleryView);

        //Connect the handler.
        galleryView.setHandler(this);

        //Configure the slideshow.
        galleryView.setSlideshowEnabled(item.galleryIsSlidshow);
        // Slideshow flag and duration come from the item before the images are set up.
        galleryView.setSlideshowDuration(item.galleryDuration);

        //Configure and load the images into the gallery view.
        galleryView.setUp(flipbookFilesUrl, item.getGalleryItems(), false);

        return returnView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the screen it was shown over.
        dismiss();
    }

    /**
     * Forwards to the host activity, which is cast to WebLinkHandler; an activity that does not
     * implement it makes the cast throw a ClassCastException.
     */
    @Override
    public void openUri(Uri uri) {
        ((WebLinkHandler)getActivity()).openUri(uri);
    }

    /**
     * Same forwarding as openUri, for plain string URLs.
     */
    @Override
    public void openUrl(String url) {
        ((WebLinkHandler)getActivity()).openUrl(url);
    }
}

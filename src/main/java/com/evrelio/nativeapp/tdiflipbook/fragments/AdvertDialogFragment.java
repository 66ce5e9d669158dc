package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Displays an advert dialog with local and remote images.
 */
public class AdvertDialogFragment extends DialogFragment {
    /**
     * Log tag for failures while setting the transparent dialog background.
     */
    private static final String TAG = "AdvertDialogFragment";

    /**
     * Argument keys. The values live in the arguments bundle, so the framework restores them when
     * it recreates the fragment.
     */
    private static final String ARG_LOCAL = "local";
    private static final String ARG_REMOTE = "remote";
    private static final String ARG_URL = "url";

    private Context context;
    private String local, remote, url;

    public AdvertDialogFragment() {
    }

    /**
     * @param local  Path of the local file.
     * @param remote A URL of the remote backup file.
     * @param url    Interactive object URL.
     * @return An instance of the fragment with arguments set.
     */
    public static AdvertDialogFragment newInstance(String local, String remote, String url) {
        AdvertDialogFragment fragment = new AdvertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOCAL, local);
        args.putString(ARG_REMOTE, remote);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            local = getArguments().getString(ARG_LOCAL);
            remote = getArguments().getString(ARG_REMOTE);
            url = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.fragment_advert_dialog, container, false);

        //Get the image view
        ImageView imageView = returnView.findViewById(R.id.adimageview);

        //Set the image, preferring the local file over the remote one
        File file = new File(local);
        // The local file takes priority. The remote URL is loaded only when no file exists at the
        // local path, and Picasso shows broken_image if that load fails.
        if (file.exists()) {
            imageView.setImageURI(Uri.fromFile(file));
        } else {
            Uri remoteUri = Uri.parse(remote);
            Picasso.with(getContext())
                    .load(remoteUri)
                    .error(R.drawable.broken_image)
                    .into(imageView);
        }

        //Set the handler for clicking on the image, if the context implements WebLinkHandler
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The context is set in onAttach and cleared in onDetach. If the host does not
                // implement WebLinkHandler, a tap on the image does nothing.
                if (context instanceof WebLinkHandler) {
                    ((WebLinkHandler) context).openUrl(url);
                }
            }
        });

        //Make the view clickable & set the handler to cause this dialog to close if clicking outside the image
        returnView.setClickable(true);
        // The image consumes its own clicks, so only taps on the surrounding root view reach this
        // listener and close the dialog.
        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return returnView;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        context = c;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        try {
            if (dialog.getWindow() != null) {
                // A transparent window lets the area around the image show through, and that area
                // is where a tap closes the dialog.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Exception attempting to set transparent background on dialog", e);
        }

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed whenever the fragment pauses, so it never outlives backgrounding
        // or a configuration change.
        dismiss();
    }
}

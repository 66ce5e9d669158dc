package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;

/**
 * Dialog fragment to display arbitrary HTML content.
 */
public class InfoDialogFragment extends DialogFragment {
    // Argument keys.
    private static final String ARG_TITLE = "TITLE";
    /**
     * Argument keys. The values live in the arguments bundle, so the framework restores them on
     * recreation.
     */
    private static final String ARG_CONTENT = "CONTENT";
    private static final String ARG_THEME_DARK = "THEME";

    // The content to display.
    private String title, content;

    /**
     * When true, the light close icon is used to suit a dark toolbar.
     */
    private boolean darkTheme;

    // The attached context, used as a WebLinkHandler when it implements one.
    private Context context;

    // Reference to the webview.
    private WebView webView;

    public InfoDialogFragment() {
        // Required empty public constructor
    }

    /**
     *
     * @param title     The dialog title.
     * @param content   HTML content.
     * @param darkTheme If TRUE a dark theme is used.
     * @return An instance of the fragment with arguments set.
     */
    public static InfoDialogFragment newInstance(String title, String content, boolean darkTheme) {
        // A null title or null content is stored as given.
        InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, content);
        args.putBoolean(ARG_THEME_DARK, darkTheme);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE);
            content = getArguments().getString(ARG_CONTENT);
            darkTheme = getArguments().getBoolean(ARG_THEME_DARK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_info_dialog, container, false);

        // Get reference to the Toolbar.
        Toolbar toolbar = view.findViewById(R.id.infotoolbar);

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
                dismiss();
                return true;
            }
        });
        toolbar.setTitle(this.title);

        //Get reference to the WebView control.
        webView = view.findViewById(R.id.infowebview);

        // Set a custom web client so http links are passed to the WebLinkHandler.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The first four characters are compared case-insensitively, so https URLs match
                // as well. Matching URLs are handed to the host's openUrl when the host implements
                // WebLinkHandler, and are not loaded in the dialog. Other URLs go to the default
                // handling.
                if (url.substring(0, 4).equalsIgnoreCase("http")) {
                    if (context instanceof WebLinkHandler) {
                        ((WebLinkHandler) context).openUrl(url);
                    }
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });

        //Setup the WebView.
        webView.getSettings().setLoadWithOverviewMode(false);
        // The page is laid out at device width rather than a wide viewport. Pinch zoom works
        // without on-screen zoom buttons.
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        //Render the content. Without a base URL the text is taken as it is, "#" and "%" included.
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

        return view;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // The context is set here and cleared in onDetach. Link taps therefore do nothing while
        // the fragment is detached.
        context = c;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed whenever the fragment pauses, so it never outlives backgrounding
        // or a configuration change.
        dismiss();
    }
}

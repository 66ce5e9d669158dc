package com.evrelio.nativeapp.tdiflipbook.fragments;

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

/**
 * Dialog fragment showing a web page in the app (the web panel), over the whole window.
 */
public class WebPageDialogFragment extends DialogFragment {

    /**
     * Implemented by the activities that open the web panel.
     */
    public interface WebFragmentInterface {
    }

    // Argument key. The value lives in the arguments bundle, so the framework restores it.
    private static final String ARG_URL = "URL";

    private String url;

    public WebPageDialogFragment() {
        // Required empty public constructor
    }

    /**
     * @param url The page to show.
     * @return An instance of the fragment with arguments set.
     */
    public static WebPageDialogFragment newInstance(String url) {
        WebPageDialogFragment fragment = new WebPageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_page_dialog, container, false);

        Toolbar toolbar = view.findViewById(R.id.webToolbar);
        toolbar.inflateMenu(R.menu.close);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                dismiss();
                return true;
            }
        });

        // With a WebViewClient set, followed links stay in the panel.
        WebView webView = view.findViewById(R.id.webPageView);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(url);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The panel fills the window instead of wrapping its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed whenever the fragment pauses, like the other panels.
        dismiss();
    }
}

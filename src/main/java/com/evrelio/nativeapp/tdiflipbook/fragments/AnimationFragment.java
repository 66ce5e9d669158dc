package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.views.AnimationView;

/**
 * Dialog fragment playing a web animation in an AnimationView, over the whole window.
 */
public class AnimationFragment extends DialogFragment {
    // Argument keys. The values live in the arguments bundle, so the framework restores them.
    private static final String ARG_THEME_DARK = "THEME";
    private static final String ARG_URL = "URL";

    private boolean darkTheme;
    private String url;

    public AnimationFragment() {
        // Required empty public constructor
    }

    /**
     * @param darkTheme If TRUE the light close item is used, to suit a dark toolbar.
     * @param url       The animation page, loaded at once.
     * @return An instance of the fragment with arguments set.
     */
    public static AnimationFragment newInstance(boolean darkTheme, String url) {
        AnimationFragment fragment = new AnimationFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_THEME_DARK, darkTheme);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            darkTheme = getArguments().getBoolean(ARG_THEME_DARK);
            url = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_animation_dialog, container, false);

        Toolbar toolbar = view.findViewById(R.id.animationToolbar);
        toolbar.inflateMenu(darkTheme ? R.menu.close_light : R.menu.close);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                dismiss();
                return true;
            }
        });

        // Without "LocalPoster" the view loads "Target" at once and needs no book info.
        Bundle setUp = new Bundle();
        setUp.putString("Target", url);
        AnimationView animationView = view.findViewById(R.id.animationView);
        animationView.setUp(setUp, null);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The animation fills the window instead of wrapping its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed whenever the fragment pauses, like the other panels.
        dismiss();
    }
}

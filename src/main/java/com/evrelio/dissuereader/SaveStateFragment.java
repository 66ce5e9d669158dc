package com.evrelio.dissuereader;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A retained, view-less fragment that keeps a Bundle across configuration changes.
 */
public class SaveStateFragment extends Fragment {
    private static final String TAG = "SavedStateFragment";
    private Bundle mInstanceBundle = null;

    public SaveStateFragment() {
        setRetainInstance(true);
    }

    public SaveStateFragment pushData(Bundle data) {
        // The first bundle is kept by reference. Later bundles are merged in, and new keys
        // overwrite old ones.
        if (mInstanceBundle == null) {
            mInstanceBundle = data;
        } else {
            // copy all of the values from new fragment Bundle
            // to already existing one replacing them in case they already existed
            // but DON'T remove all the other data
            mInstanceBundle.putAll(data);
        }
        return this;
    }

    /**
     * Single use: the data is cleared once read. The result is null if nothing was pushed.
     */
    public Bundle popData() {
        Bundle b = mInstanceBundle;
        mInstanceBundle = null;
        return b;
    }

    public static final SaveStateFragment getInstance(FragmentManager fm) {
        // Found by its tag, or created and added under that tag.
        SaveStateFragment f = (SaveStateFragment) fm.findFragmentByTag(TAG);
        if (f == null) {
            f = new SaveStateFragment();
            fm.beginTransaction().add(f, TAG).commit();
        }
        return f;
    }
}

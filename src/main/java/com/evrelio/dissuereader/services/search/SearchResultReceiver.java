/*
 * Relays search broadcasts to a delegate that is held weakly, so this receiver never keeps the
 * delegate alive. A complete "results" list goes to updateRecieved. Otherwise a "partresults" list
 * goes to updateRecievedWithResultsPart. Nothing happens if the delegate is gone or neither extra
 * is a List.
 */
package com.evrelio.dissuereader.services.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchResultReceiver extends BroadcastReceiver {

    /**
     * Weak so a registered receiver does not keep the delegate from being collected; get() can
     * return null at any time.
     */
    private WeakReference<SearchResultReceiverDelegate> delegate;
    private static final String TAG = "SearchResultReceiver";

    public SearchResultReceiver(SearchResultReceiverDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Crashlytics.log("Received data from search service");

        if (delegate != null && delegate.get() != null) {
            Serializable results = intent.getSerializableExtra("results");
            Serializable partResults = intent.getSerializableExtra("partresults");

            // "results" is checked first, so an intent carrying both extras is handled only as a
            // full list.
            if (results != null && results instanceof List) {
                ArrayList<SearchTaskResult> resultsList = (ArrayList<SearchTaskResult>) results;
                delegate.get().updateRecieved(resultsList);
            } else if (partResults != null && partResults instanceof List) {
                Log.v(TAG, "Received part of search results list");
                List<SearchTaskResult> resultsList = (List<SearchTaskResult>) partResults;
                delegate.get().updateRecievedWithResultsPart(resultsList);
            }
        }
    }
}

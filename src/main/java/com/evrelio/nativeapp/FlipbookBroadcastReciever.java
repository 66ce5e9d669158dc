package com.evrelio.nativeapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives connectivity broadcasts and tells its callback whether the device is online.
 */
public class FlipbookBroadcastReciever extends BroadcastReceiver {

    private FlipbookConnectivityCallback networkCallback;

    public interface FlipbookConnectivityCallback {
        void networkConnectionChanged(boolean online);
    }

    public void setNetworkCallback(FlipbookConnectivityCallback networkCallback) {
        this.networkCallback = networkCallback;
    }

    /**
     * A broadcast flagged with EXTRA_NO_CONNECTIVITY reads as offline, any other as online.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (networkCallback != null) {
            networkCallback.networkConnectionChanged(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        }
    }
}

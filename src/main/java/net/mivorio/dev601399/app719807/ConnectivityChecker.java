/*
 * Stores the last reported connectivity in a static volatile flag, written by onReceive and
 * readable from any thread.
 */
package net.mivorio.dev601399.app719807;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the connectivity state that the system's CONNECTIVITY_CHANGE broadcast reports;
 * connected until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra counts as connected.
        connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}

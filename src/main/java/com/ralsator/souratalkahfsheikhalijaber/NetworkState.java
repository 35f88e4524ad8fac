/*
 * Every query reads the active NetworkInfo afresh from ConnectivityManager through the application
 * context; no active network counts as not connected.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network connection.
 */
public final class NetworkState {
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(int type) {
        NetworkInfo info = getActiveNetwork();
        // Only the active network is checked, so mobile data that is up while another network is
        // active gives false.
        return info != null && info.isConnected() && info.getType() == type;
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AppLifecycle.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}

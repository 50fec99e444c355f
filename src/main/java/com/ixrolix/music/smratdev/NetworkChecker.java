package com.ixrolix.music.smratdev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network can be used, from the ConnectivityManager of the application context
 * that AudioCacheService hands it when it is created.
 */
public final class NetworkChecker {

    /**
     * Null until init, so a check before init throws NullPointerException.
     */
    private static Context context;

    private NetworkChecker() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True when a network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        NetworkInfo info = manager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when a network is connected and it is not metered, so downloads may start unasked. */
    public static boolean canAutoDownload() {
        // Metered is asked only once a connection has been found.
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}

package com.bradator.badbunnynewsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, for the cache. AudioCacheService hands it the application context
 * when it is created, before any caller asks.
 */
public final class NetworkUtil {
    private static Context appContext;

    private NetworkUtil() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True if the active network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Background downloads run only on a connected network that is not metered, so queued
     * downloads are not resumed over mobile data.
     */
    public static boolean isDownloadAllowed() {
        return isConnected() && !getConnectivityManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}

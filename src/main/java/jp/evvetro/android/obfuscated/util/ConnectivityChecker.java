/*
 * Reports whether the device's active network is connected and, if so, whether it is Wi-Fi or
 * mobile data. Both public methods ask the ConnectivityManager through activeNetwork, so a missing
 * service or no active network reads as not connected.
 */
package jp.evvetro.android.obfuscated.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the active network.
 */
public final class ConnectivityChecker {

    public static boolean isConnected(final Context context) {
        final NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * 2 for Wi-Fi, 1 for mobile data, 0 for no connection or any other type.
     */
    public static int getNetworkState(final Context context) {
        final NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 2;
        }
        // Any other connected type, such as Ethernet, falls through to 0, the same as no
        // connection.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 0;
    }

    private static NetworkInfo activeNetwork(final Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}

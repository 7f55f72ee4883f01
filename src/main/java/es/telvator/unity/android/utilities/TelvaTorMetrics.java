/*
 * Reports the active network's estimated downstream bandwidth in kbps, caching the
 * ConnectivityManager from the first context passed in.
 */
package es.telvator.unity.android.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class TelvaTorMetrics {
    static ConnectivityManager cm;
    static NetworkCapabilities nc;

    public static int getNetworkBandwidth(Context context) {
        if (cm == null) cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Refetched every call, since the active network can change between calls.
        nc = cm.getNetworkCapabilities(cm.getActiveNetwork());

        // Without an active network there are no capabilities, and no bandwidth.
        return nc == null ? 0 : nc.getLinkDownstreamBandwidthKbps();
    }


}

/*
 * Reports whether a network is connected and, if so, of which type.
 */
package com.iflytek.mobilex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * 0 with no connected network, else the connected network's type plus one.
     */
    public static int getNetworkModel(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Adding one keeps 0 free for no network: TYPE_MOBILE, which is 0, gives 1, and TYPE_WIFI,
        // which is 1, gives 2.
        return info.getType() + 1;
    }
}

/*
 * Stand-in for the host framework's logger, which cannot be had: it writes to android.util.Log.
 */
package com.iflytek.hydra.framework;

import android.util.Log;

public class HydraLog {

    private static final String TAG = "Hydra";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}

/*
 * Stand-in for the host framework's constants, which cannot be had.
 */
package com.iflytek.hydra.framework;

import android.os.Environment;

public class HydraConstants {

    /** The host's folder on external storage, ending in '/'. */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "/hydra/";
}

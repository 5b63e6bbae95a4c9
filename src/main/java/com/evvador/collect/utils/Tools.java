/*
 * Reads the app's own versionName from the package manager.
 */
package com.evvador.collect.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Tools {

    /**
     * 获取当前应用的版本号(versionName)，取不到时为空串
     */
    public static String getVersionName(Context context) {
        try {
            // versionName itself can be null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

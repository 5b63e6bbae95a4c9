/*
 * Wraps android.util.Log with a fixed tag; getInstance builds a new logger on each call rather
 * than caching one per tag.
 */
package com.evvador.collect.utils;

import android.util.Log;

/**
 * 按类名打标签的日志，输出到 android.util.Log。
 */
public class IBLogger {

    private final String mTag;

    private IBLogger(String tag) {
        mTag = tag;
    }

    public static IBLogger getInstance(String tag) {
        return new IBLogger(tag);
    }

    public void debug(String msg) {
        // String.valueOf logs a null message as the text null.
        Log.d(mTag, String.valueOf(msg));
    }

    public void error(String msg) {
        Log.e(mTag, String.valueOf(msg));
    }
}

/*
 * Stand-in for the host framework's error messages, which cannot be had: maps an error code to
 * the string resource that a plug-in registered for it.
 */
package com.iflytek.hydra.framework.bridge;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessage {

    private static final Map<Integer, Integer> sMessages = new HashMap<>();

    public static synchronized void add(int code, int stringId) {
        sMessages.put(code, stringId);
    }

    /** The registered string for the code, or empty when none was registered. */
    public static synchronized String get(Context context, int code) {
        Integer stringId = sMessages.get(code);
        return stringId == null ? "" : context.getString(stringId);
    }
}

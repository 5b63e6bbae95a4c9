/*
 * Part of the speech SDK stand-in: the parameters that the recognizer, synthesizer and verifier
 * stand-ins are set.
 */
package com.iflytek.cloud;

import java.util.HashMap;
import java.util.Map;

abstract class Parameterized {

    final Map<String, String> mParams = new HashMap<>();

    /** The key "params" with a null value clears all parameters. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            mParams.clear();
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return mParams.get(key);
    }
}

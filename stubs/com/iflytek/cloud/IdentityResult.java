/*
 * Stand-in for the speech SDK's voiceprint result, which cannot be had: its JSON text.
 */
package com.iflytek.cloud;

public class IdentityResult {

    private final String mJson;

    public IdentityResult(String json) {
        mJson = json;
    }

    public String getResultString() {
        return mJson;
    }
}

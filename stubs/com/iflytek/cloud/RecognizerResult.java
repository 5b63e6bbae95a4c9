/*
 * Stand-in for the speech SDK's recognizer result, which cannot be had: its JSON text.
 */
package com.iflytek.cloud;

public class RecognizerResult {

    private final String mJson;

    public RecognizerResult(String json) {
        mJson = json;
    }

    public String getResultString() {
        return mJson;
    }
}

/*
 * Stand-in for the speech SDK's error, which cannot be had: a code and a description.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

    private final int mCode;

    public SpeechError(int code, String description) {
        super(description);
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + "(错误码:" + mCode + ")" : getMessage();
    }
}

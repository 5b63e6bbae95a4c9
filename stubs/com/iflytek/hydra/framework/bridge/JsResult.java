/*
 * Stand-in for the host framework's bridge result, which cannot be had: a code and a text for the
 * page. A running result tells the page that more replies to the same call follow.
 */
package com.iflytek.hydra.framework.bridge;

public class JsResult {

    public static final int SUCCESS = 10000;
    public static final int RUNNING = 10001;

    private final int mCode;
    private final String mText;

    private JsResult(int code, String text) {
        mCode = code;
        mText = text;
    }

    public static JsResult success() {
        return new JsResult(SUCCESS, "");
    }

    public static JsResult running(String text) {
        return new JsResult(RUNNING, text);
    }

    public int getCode() {
        return mCode;
    }

    public String getText() {
        return mText;
    }
}

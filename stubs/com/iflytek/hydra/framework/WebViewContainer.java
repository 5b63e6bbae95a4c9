/*
 * Stand-in for the host framework's WebView container, which cannot be had: it only holds the
 * Activity that shows the page.
 */
package com.iflytek.hydra.framework;

import android.app.Activity;

public class WebViewContainer {

    private final Activity mActivity;

    public WebViewContainer(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}

/*
 * Stand-in for the host framework's engine (com.iflytek.hydra.framework), which cannot be had. It
 * holds the Activity, hands the plug-ins' replies to the page and forwards permission answers to
 * the plug-in that asked.
 */
package com.iflytek.hydra.framework;

import android.app.Activity;

import com.iflytek.hydra.framework.bridge.JsMessage;

public class HydraEngine {

    /** The page side: gets each reply that a plug-in sends. */
    public interface Page {
        void onReply(JsMessage message, int code, String text);
    }

    private final WebViewContainer mContainer;
    private final Page mPage;
    private HydraPlugin mPermissionRequester;

    public HydraEngine(Activity activity, Page page) {
        mContainer = new WebViewContainer(activity);
        mPage = page;
    }

    public WebViewContainer getWebViewContainer() {
        return mContainer;
    }

    void reply(JsMessage message, int code, String text) {
        mPage.onReply(message, code, text);
    }

    void requestPermissions(HydraPlugin plugin, int requestCode, String[] permissions) {
        mPermissionRequester = plugin;
        mContainer.getActivity().requestPermissions(permissions, requestCode);
    }

    /** The Activity's answer to the last permission request goes to the plug-in that asked. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mPermissionRequester != null) {
            mPermissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}

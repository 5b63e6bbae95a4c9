/*
 * Stand-in for the host framework's plug-in base class, which cannot be had. The host creates a
 * plug-in with its engine, calls its public actions with a JsMessage, and the plug-in answers the
 * page through sendResult / sendError.
 */
package com.iflytek.hydra.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;

public class HydraPlugin {

    protected HydraEngine mEngine;
    protected Context mContext;

    public HydraPlugin(HydraEngine engine) {
        mEngine = engine;
        mContext = engine.getWebViewContainer().getActivity();
    }

    public void sendResult(JsMessage message, int code, String text) {
        mEngine.reply(message, code, text);
    }

    public void sendResult(JsMessage message, JsResult result) {
        mEngine.reply(message, result.getCode(), result.getText());
    }

    /** The text is the string resource registered for the code, or empty when none was. */
    public void sendError(JsMessage message, int code) {
        mEngine.reply(message, code, ErrorMessage.get(mContext, code));
    }

    public void sendError(JsMessage message, int code, String text) {
        mEngine.reply(message, code, text);
    }

    public void requestPermissions(int requestCode, String[] permissions) {
        mEngine.requestPermissions(this, requestCode, permissions);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPageChanged(String url) {
    }
}

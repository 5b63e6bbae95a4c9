/*
 * Stand-in for the host framework's bridge message, which cannot be had: one call from the page,
 * to an action of a plug-in, with its parameters.
 */
package com.iflytek.hydra.framework.bridge;

import org.json.JSONObject;

public class JsMessage {

    public String plugin;
    public String action;
    public JSONObject parameters;

    public JsMessage(String plugin, String action, JSONObject parameters) {
        this.plugin = plugin;
        this.action = action;
        this.parameters = parameters;
    }
}

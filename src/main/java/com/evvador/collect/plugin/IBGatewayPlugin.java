/*
 * Forwards a JavaScript gateway call. request takes path and parameter.data from the JsMessage,
 * encrypts the data according to the path, and sends {data: string} through the HydraGatewayApp
 * built in the constructor. A path containing "cloud-api" is encrypted with the userKey from the
 * data itself, a path containing "public" is sent as is, and any other path uses default
 * encryption. responseToJSON applies the same path rule when decoding, and IBFilePlugin also calls
 * it. Success answers with 10000, failures and exceptions with 99999, and a GatewayException from
 * request with 99998.
 */
package com.evvador.collect.plugin;

import android.text.TextUtils;

import com.evvador.collect.api.GatewayException;
import com.evvador.collect.api.HydraGatewayApp;
import com.evvador.collect.utils.IBLogger;
import com.evvador.collect.utils.secure.SecureUtil;
import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiProgress;
import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class IBGatewayPlugin extends HydraPlugin {

    private IBLogger mLogger = IBLogger.getInstance(IBGatewayPlugin.class.getSimpleName());
    public IBGatewayPlugin(HydraEngine engine) {
        super(engine);
        try {
            app = new HydraGatewayApp();
            app.init(engine.getWebViewContainer().getActivity(), engine.getWebViewContainer().getActivity().getPackageName());
        } catch (GatewayException e) {
            e.printStackTrace();
        }
    }
    HydraGatewayApp app;

    /**
     * A JSONException from parsing data propagates to the caller instead of being answered to
     * JavaScript.
     */
    public void request(final JsMessage jsMessage) throws JSONException {
        JSONObject jsonObject = jsMessage.parameters;
        JSONObject joRequest = new JSONObject();
        mLogger.debug("请求参数，加密前：" + jsonObject);
        // With null parameters the request is still sent, with path "" and a null parameter
        // object.
        if (jsonObject != null) {
            String path = jsonObject.has("path") ? jsonObject.optString("path"):"";
            joRequest.putOpt("path", path);

            JSONObject parameter= null;
            if (jsonObject.has("parameter"))
                parameter= jsonObject.optJSONObject("parameter");
            String data= "";
            if (parameter != null)
                data = parameter.optString("data");

            // When data is empty, no "parameter" key is added, so app.request receives null.
            if (!TextUtils.isEmpty(data)) {
                JSONObject resParameter = new JSONObject();
                JSONObject joData = new JSONObject(data);
                JSONObject joResData;

                // "cloud-api" is checked first, so a path containing both "cloud-api" and "public"
                // is still encrypted.
                if (path.contains("cloud-api")) {
                    String userKey= joData.optString("userKey");
                    mLogger.debug("userKey=" + userKey);
                    joResData = SecureUtil.encrypt2(joData, userKey);
                } else if(path.contains("public")){
                    joResData = joData;
                } else{
                    joResData = SecureUtil.encrypt(joData);
                }
                // The processed data is stored as a string, not as a nested object.
                resParameter.putOpt("data", joResData.toString());
                joRequest.putOpt("parameter", resParameter);
            }
        }
        mLogger.debug("请求参数，加密后：" + joRequest);
        mLogger.debug("path=" + joRequest.optString("path"));
        mLogger.debug("parameter=" + joRequest.optJSONObject("parameter"));
        try {
            app.request(joRequest.optString("path"), joRequest.optJSONObject("parameter"), new ApiCallback<ApiResponse>() {
                @Override
                public void onDownloadProgress(ApiProgress apiProgress) {

                }

                @Override
                public void onHttpDone() {

                }

                @Override
                public void onSuccess(ApiResponse localResponse, ApiResponse remoteResponse) {
                    // The path is passed along so that responseToJSON skips decryption for
                    // "public" paths, matching how the request was sent.
                    sendResult(jsMessage, 10000, responseToJSON(localResponse, joRequest.optString("path")));
                }

                @Override
                public void onFailed(ApiResponse remoteResponse) {
                    String message;
                    try {
                        // The failure body is parsed for its message field, and a body that is not
                        // JSON falls back to the fixed text.
                        String error = new String(remoteResponse.getBody(), "utf-8");
                        JSONObject jsonObject = new JSONObject(error);
                        message = jsonObject.optString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        message = "接口请求失败";
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        message = "接口请求失败";
                    }
                    sendError(jsMessage, 99999, message);
                }

                @Override
                public void onException(Exception e) {
                    sendError(jsMessage, 99999, e.getMessage());
                }
            }, "unknown");
        } catch (GatewayException e) {
            mLogger.debug("网关请求异常：" + e.getMessage());
            // 99998 separates a synchronous gateway failure from the 99999 codes returned by the
            // callbacks.
            sendError(jsMessage, 99998, e.getMessage());
        }
    }

    /**
     * A url containing "public" returns the parsed body unchanged; any other url decrypts it, with
     * decrypt2 when the body has userKey. For example, url "" and body {"userKey":...} go through
     * decrypt2.
     */
    public static String responseToJSON(ApiResponse rep, String url) {
        String value = "";
        Object o = null;
        JSONObject jsonObject = null;
        try {
            try {
                value = new String(rep.getBody(), "utf-8");
                JSONObject object = new JSONObject(value);
                o = object;
                if(!url.contains("public")){
                    if (object.has("userKey")) {
                        o = SecureUtil.decrypt2(object);
                    } else {
                        o = SecureUtil.decrypt(object);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                o = "{}";
            } catch (JSONException e) {
                // 解析失败时保留原始字符串
                o = value;
            }
            // A decryption result of null is treated as "{}".
            o=o==null?"{}":o;
            // A body that is not JSON, such as "ok", is kept as o and fails this parse, so the
            // method returns "{}".
            jsonObject = new JSONObject(o.toString());
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }
        HydraLog.d("jsonObject >> " + jsonObject);
        return jsonObject.toString();
    }
}

/*
 * Relays a web page's HTTP request as an encrypted form POST and hands the decrypted reply back to
 * the page. The page's JSON parameters give the target URL under "method", an optional timeout in
 * milliseconds and a JSON string under "data". That data is parsed and encrypted with
 * SecureUtil.encrypt2 using its own "userKey" field, then posted through OkHttp as the single form
 * field "data". The reply is handled in OkHttp's asynchronous callback, where the JSON body is
 * decrypted with SecureUtil.decrypt2 and each outcome ends in one sendResult or sendError on the
 * same JsMessage.
 */
package com.evvador.collect.plugin;

import android.app.Activity;
import android.text.TextUtils;

import com.evvador.collect.api.GatewayException;
import com.evvador.collect.api.HydraGatewayApp;
import com.evvador.collect.utils.IBLogger;
import com.evvador.collect.utils.secure.SecureUtil;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class IBHttpPlugin extends HydraPlugin {

    private static final IBLogger m_logger = IBLogger
            .getInstance(IBHttpPlugin.class.getName());

    private HydraGatewayApp app;
    private Activity mActivity;

    /**
     * The gateway app is initialised with the hosting activity and its package name; if init
     * throws GatewayException, the trace is printed and mActivity stays null because its
     * assignment comes after init.
     */
    public IBHttpPlugin(HydraEngine engine) {
        super(engine);
        try {
            app = new HydraGatewayApp();
            app.init(mEngine.getWebViewContainer().getActivity(), mEngine
                            .getWebViewContainer().getActivity().getPackageName());
            mActivity = mEngine.getWebViewContainer().getActivity();
        } catch (GatewayException e) {
            e.printStackTrace();
        }
    }

    public void httpRequest(final JsMessage jsMessage) {

        JSONObject encryptedData;
        String data = "";
        String url = "";
        String userKey;
        JSONObject args = jsMessage.parameters;
        // The value is in milliseconds, and it is applied only as OkHttp's connect timeout, not to
        // reads or writes.
        int timeout = 30 * 1000; // 默认超时时间30s
        // The "method" parameter carries the full request URL that is later passed to
        // Request.Builder.url.
        if (args.has("method")) {
            url = args.optString("method");
        }
        if (args.has("timeout")) {
            timeout = args.optInt("timeout");
        }
        if (args.has("data")) {
            data = args.optString("data");
        }
        m_logger.debug("加密前data长度" + data.length());
        m_logger.debug("加密前data=" + data);
        // When "data" is absent or empty, no request is made and neither a result nor an error is
        // sent back for this message.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject paramData = new JSONObject(data);
                // optString yields "" when the data has no userKey, and that empty key is then
                // passed to encrypt2 as is.
                userKey = paramData.optString("userKey");
                m_logger.debug("userKey length=" + userKey.length());
                encryptedData = SecureUtil.encrypt2(
                        paramData, userKey);
                // Writing the ciphertext back into args only affects the following debug log; the
                // request body is built from encryptedData directly.
                args.put("data", encryptedData.toString());
                m_logger.debug("加密后args:" + args);

            } catch (JSONException e) {
                e.printStackTrace();
                sendError(jsMessage, 99999, e.getMessage());
                return;
            }
            // A fresh client is built per call so that the page's timeout can be applied to this
            // request.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("data", encryptedData.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();

            Call call = client.newCall(request);
            // enqueue returns at once and the callbacks run on an OkHttp worker thread, so
            // httpRequest itself never answers the message.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    m_logger.debug("okhttp onFailure");
                    sendError(jsMessage, 99999, e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response == null) {
                        sendResult(jsMessage, 20005, new Object[0].toString());
                    } else {

                        try {
                            ResponseBody responseBody = response.body();
                            if (responseBody == null) {
                                sendError(jsMessage, 99999, "数据错误99998");
                                return;
                            }
                            // string() consumes the whole body and can be read only once, so the
                            // text is kept in responseResult.
                            String responseResult = responseBody.string();
                            m_logger.debug("body=" + responseResult);

                            if (TextUtils.isEmpty(responseResult)) {
                                sendError(jsMessage, 99999, "数据错误99997");
                            } else {
                                // A reply that is not valid JSON throws JSONException here, which
                                // the catch below turns into error 99999 with the parser's
                                // message.
                                JSONObject jsonObject = SecureUtil.decrypt2(new JSONObject
                                        (responseResult));
                                if (jsonObject != null && !TextUtils.isEmpty(jsonObject.toString()
                                )) {
                                    JSONObject jsonObj = new JSONObject();
                                    // jsObj feeds only the debug line; the page receives the
                                    // decrypted object's JSON text unwrapped, with result code
                                    // 10000.
                                    jsonObj.putOpt("result", jsonObject.toString());
                                    m_logger.debug("解密后返回数据：" + jsonObj.toString());
                                    sendResult(jsMessage, 10000, jsonObject.toString());
                                } else {
                                    sendError(jsMessage, 99999, "数据无法解密");
                                }
                            }
                        } catch (JSONException e) {
                            m_logger.error("No value for responseResult");
                            sendError(jsMessage, 99999, e.getMessage());
                        }
                    }
                }
            });
        }
    }

}

/*
 * Sends form POSTs to a gateway whose base address init reads from manifest meta-data under
 * GATEWAY_URL_KEY. request turns a JSON object into form fields and hands the body to post, which
 * subclasses also use for other bodies. post checks the address and the path, enqueues the call on
 * one shared OkHttpClient and routes the outcome to the ApiCallback. init must run before any
 * request.
 */
package com.evvador.collect.api;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;
import com.iflytek.mobilex.utils.ManifestUtils;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 网关客户端：网关地址取自应用清单的 meta-data，请求以表单 POST 到 地址 + path。
 */
public class HydraGatewayApp {

    public static final String GATEWAY_URL_KEY = "com.evvador.collect.GATEWAY_URL";

    /**
     * Shared by every instance, so all gateway calls use one connection pool and one dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private String mBaseUrl;

    public void init(Context context, String packageName) {
        // Stays null when the meta-data key is absent, and post then throws.
        mBaseUrl = ManifestUtils.getMetaDataValue(context, GATEWAY_URL_KEY, null);
    }

    /**
     * parameter 的每个字段作为表单字段
     */
    public void request(String path, JSONObject parameter, ApiCallback<ApiResponse> callback, String tag) {
        FormBody.Builder form = new FormBody.Builder();
        if (parameter != null) {
            // Each value is sent in its string form, so a nested object or array goes as its JSON
            // text; a null parameter gives an empty form.
            Iterator<String> keys = parameter.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                form.add(key, parameter.optString(key));
            }
        }
        post(path, form.build(), callback, tag);
    }

    /**
     * 2xx 交给 onSuccess，其他状态交给 onFailed，IO 异常交给 onException
     */
    protected void post(String path, RequestBody body, final ApiCallback<ApiResponse> callback, String tag) {
        // Both checks throw on the caller's thread before anything is enqueued.
        if (TextUtils.isEmpty(mBaseUrl)) {
            throw new GatewayException("网关未初始化");
        }
        if (TextUtils.isEmpty(path)) {
            throw new GatewayException("请求路径为空");
        }
        // The base and the path are joined with no separator added, so a base ending in a slash
        // and a path starting with one give a double slash.
        Request request = new Request.Builder().url(mBaseUrl + path).tag(tag).post(body).build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onException(e);
                callback.onHttpDone();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full on OkHttp's callback thread, and onSuccess receives the
                // same response object in both arguments.
                ApiResponse apiResponse = new ApiResponse(response.code(), response.body().bytes());
                if (response.isSuccessful()) {
                    callback.onSuccess(apiResponse, apiResponse);
                } else {
                    callback.onFailed(apiResponse);
                }
                // onHttpDone follows on both the success and the failure path, as it does after
                // onException.
                callback.onHttpDone();
            }
        });
    }
}

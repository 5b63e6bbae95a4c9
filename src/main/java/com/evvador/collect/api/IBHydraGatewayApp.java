/*
 * Builds a multipart form of one JSON field plus one part per file, then sends it through the
 * inherited post, so the same address checks and callback routing apply.
 */
package com.evvador.collect.api;

import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * 带文件的网关请求：multipart，json 放在 key 字段，每个文件作为名为 fileName 的部分
 */
public class IBHydraGatewayApp extends HydraGatewayApp {

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    public void request(String path, JSONObject json, String key, List<String> files, String fileName,
                        ApiCallback<ApiResponse> callback, String tag) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The JSON goes as text under the caller's key; with an empty file list this is the only
        // part.
        body.addFormDataPart(key, json.toString());
        for (String filePath : files) {
            File file = new File(filePath);
            // Every file part shares the name fileName, carries the file's own name, and is sent
            // as octet-stream bytes.
            body.addFormDataPart(fileName, file.getName(), RequestBody.create(file, OCTET_STREAM));
        }
        post(path, body.build(), callback, tag);
    }
}

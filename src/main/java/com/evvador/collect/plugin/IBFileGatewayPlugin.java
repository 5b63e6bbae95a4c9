/*
 * Turns a JavaScript request into a gateway file upload. request reads path, fileName, data and a
 * files array from the JsMessage parameters, encrypts the data object, and passes it with the file
 * list to the IBHydraGatewayApp created in the constructor. For paths containing "cloud-api", the
 * MD5 of the first file is added to the data, which is then encrypted with the userKey carried in
 * that data; other paths use the default encryption. Each gateway callback answers the same
 * JsMessage: success with code 10000 and the decrypted local response from responseToJSON, failure
 * or exception with code 99999.
 */
package com.evvador.collect.plugin;

import android.text.TextUtils;

import com.evvador.collect.api.GatewayException;
import com.evvador.collect.api.IBHydraGatewayApp;
import com.evvador.collect.utils.IBLogger;
import com.evvador.collect.utils.Md5CaculateUtil;
import com.evvador.collect.utils.secure.SecureUtil;
import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiProgress;
import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IBFileGatewayPlugin extends HydraPlugin {

    private IBLogger mLogger = IBLogger.getInstance(IBFileGatewayPlugin.class.getSimpleName());

    public IBFileGatewayPlugin(HydraEngine engine) {
        super(engine);
        // If init throws GatewayException, the exception is only printed and app keeps the
        // instance whose init failed.
        try {
            app = new IBHydraGatewayApp();
            app.init(engine.getWebViewContainer().getActivity(), engine.getWebViewContainer().getActivity().getPackageName());
        } catch (GatewayException e) {
            e.printStackTrace();
        }
    }
    /**
     * Set by the constructor and used by request for every upload.
     */
    IBHydraGatewayApp app;

    /**
     * When parameters is null, nothing is sent back to JavaScript. A JSONException from reading
     * files or parsing data is answered by the catch at the end with 99999 and its message.
     */
    public void request(final JsMessage jsMessage){
        JSONObject joRequest = new JSONObject();
        JSONObject parameters= jsMessage.parameters;
        mLogger.debug("请求参数，加密前：" + parameters);
        if (parameters != null) {
            try {
                // A missing path or fileName becomes "". An empty path never contains "cloud-api",
                // so it takes the default encryption.
                String path = parameters.has("path") ? parameters.optString("path"):"";
                String fileName = parameters.has("fileName") ? parameters.optString("fileName"):"";
                joRequest.putOpt("path", path);
                String data= "";
                if (parameters != null)
                    data = parameters.optString("data");
                // An empty data field is refused with a 99999 error before the files array is
                // read.
                if (!TextUtils.isEmpty(data)) {
                    // getJSONArray throws JSONException when files is absent or is not an array,
                    // so such a request ends in the outer catch.
                    JSONArray files = parameters.getJSONArray("files");
                    List<String> listFile = new ArrayList<>();
                    for (int i=0; i<files.length(); i++)
                        listFile.add(files.get(i).toString());
                    JSONObject joData = new JSONObject(data);
                    JSONObject joResData;
                    if (path.contains("cloud-api")) {
                        // Only the first listed file is hashed. get(0) needs at least one entry,
                        // and an empty files array raises IndexOutOfBoundsException, which the
                        // JSONException catch does not handle.
                        String md5 = Md5CaculateUtil.md5ForFile(new File(listFile.get(0)));
                        // userKey is read from the plain data before encryption, and md5 is added
                        // before it, so the hash travels inside the encrypted payload.
                        String userKey= joData.optString("userKey");
                        joData.put("md5", md5);
                        joResData = SecureUtil.encrypt2(joData, userKey);
                    }else{
                        joResData = SecureUtil.encrypt(joData);
                    }
                    mLogger.debug("请求参数，加密后：" + joResData.toString());
                    // The encrypted object goes out with the literal "data", the file paths,
                    // fileName and the tag "uploadFileGateway". IBHydraGatewayApp decides how
                    // these are packed.
                    app.request(path, joResData, "data", listFile, fileName, new ApiCallback<ApiResponse>() {
                        @Override
                        public void onDownloadProgress(ApiProgress apiProgress) {
                            mLogger.debug("onDownloadProgress");
                        }

                        @Override
                        public void onHttpDone() {
                            mLogger.debug("onHttpDone");
                        }

                        @Override
                        public void onSuccess(ApiResponse localResponse, ApiResponse remoteResponse) {
                            mLogger.debug("onSuccess");
                            // Only localResponse is decoded; remoteResponse is ignored here.
                            sendResult(jsMessage, 10000, responseToJSON(localResponse));
                        }

                        @Override
                        public void onFailed(ApiResponse remoteResponse) {
                            mLogger.debug("onFailed");
                            String message;
                            try {
                                // The failure body is decoded as UTF-8 JSON and its message field
                                // is forwarded. A body with no message field yields "", and a body
                                // that is not JSON yields the fixed fallback text.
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
                            sendError(jsMessage,99999, message);
                        }

                        @Override
                        public void onException(Exception e) {
                            mLogger.debug("onException");
                            // Answered through sendResult, not sendError, with code 99999 and the
                            // exception's message, which may be null.
                            sendResult(jsMessage, 99999, e.getMessage());
                        }
                    }, "uploadFileGateway");
                } else {
                    sendError(jsMessage, 99999, "data为空");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendError(jsMessage, 99999, e.getMessage());
            }
        }
    }

    /**
     * Reads a whole file into memory in 1000-byte chunks, and returns null when opening or reading
     * the file throws.
     */
    private byte[] getBytes(String filePath){
        byte[] buffer = null;
        try {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            buffer = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }
    /**
     * @Description: 网关请求数据解密
     * @Param: [rep]
     * @return: java.lang.String
     */
    public static String responseToJSON(ApiResponse rep) {
        // The body is decoded as UTF-8 and parsed. An object that has a userKey field is decrypted
        // with decrypt2, and any other object with decrypt.
        String value = "";
        JSONObject jsonObject = null;
        try {
            try {

                value = new String(rep.getBody(), "utf-8");
                JSONObject object = new JSONObject(value);
                if (object.has("userKey")) {
                    value = SecureUtil.decrypt2(object).toString();
                } else {
                    value = SecureUtil.decrypt(object).toString();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                value = "{}";
            } catch (JSONException e) {
                // 解析失败时保留原始字符串
            }
            // A value that is still not JSON fails here and becomes "{}". For example, body "ok"
            // fails the first parse, value stays "ok", this parse fails, and the result is "{}".
            jsonObject = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = new JSONObject();
        }
        HydraLog.d("jsonObject >> " + jsonObject);
        return jsonObject.toString();
    }
}

package com.evvador.collect.utils.secure;

import android.text.TextUtils;
import android.util.Base64;

import cn.com.untech.suqian.loan.jni.UTAlgJNI;

import com.evvador.collect.utils.IBLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * security工具类
 */
public class SecureUtil {
    private final static IBLogger m_logger = IBLogger.getInstance(SecureUtil.class.getName());

    static {
        // Runs once, on first use of the class. crypto loads before ssl because libssl links
        // against libcrypto. If any library fails to load, the class fails to initialize and no
        // method here is usable.
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");//表明动态库名称为libssl.so

        System.loadLibrary("EncDec");  //表明动态库名称为libEncDec.so
    }

    /**
     * Encrypts the data through the native library.
     *
     * @param dataSrc is the data will been encrypt .
     * @return JsonObject include key,value and sign.
     */
    public static JSONObject encrypt(JSONObject dataSrc) {
        String key = "";
        String value = "";
        String sign = "";
        JSONObject json = null;
        try {
            String result = UTAlgJNI.encrypt(dataSrc.toString());
            if (!TextUtils.isEmpty(result) && result.contains("~|~")) {
                // split takes a regex, so the pipe is escaped. Trailing empty parts are dropped,
                // so "k~|~v~|~" has two parts and yields null.
                String[] keys = result.split("~\\|~");
                if (null != keys && keys.length == 3) {
                    key = keys[0];
                    value = keys[1];
                    sign = keys[2];

                    json = new JSONObject();
                    try {
                        json.putOpt("key", key);
                        json.putOpt("value", value);
                        json.putOpt("sign", sign);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception exception) {
        }
        // Null on a null dataSrc, a native failure or a wrong part count. Callers must check for
        // it.
        return json;
    }

    /**
     * Encrypts the data through the native library.
     *
     * @param dataSrc is the data will been encrypt .
     * @param pubN    passed on to the native encryption
     * @return JsonObject include key,value,sign and userKey.
     */
    public static JSONObject encrypt2(JSONObject dataSrc, String pubN) {
        String key = "";
        String value = "";
        String sign = "";
        String userKey = "";
        JSONObject json = null;
        try {
            String result = UTAlgJNI.encrypt2(dataSrc.toString(), pubN);
            if (!TextUtils.isEmpty(result) && result.contains("~|~")) {
                String[] keys = result.split("~\\|~");
                // encrypt2 needs four parts, with userKey last.
                if (null != keys && keys.length == 4) {
                    key = keys[0];
                    value = keys[1];
                    sign = keys[2];
                    userKey = keys[3];

                    json = new JSONObject();
                    try {
                        json.putOpt("key", key);
                        json.putOpt("value", value);
                        json.putOpt("sign", sign);
                        json.putOpt("userKey", userKey);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception exception) {
        }
        return json;
    }

    /**
     * Encrypts the data with an attached file through the native library.
     *
     * @param dataSrc  is the data.
     * @param datafile is the attach, like "/sdcard/image.png".
     * @return JsonObject include key,value,sign,md5 and datafile.
     */
    public static JSONObject encryptAttach(JSONObject dataSrc, String datafile) {
        String key = "";
        String value = "";
        String sign = "";
        String md5val = "";
        JSONObject json = null;
        try {
            String result = UTAlgJNI.encryptAttach(dataSrc.toString(), datafile);
            if (!TextUtils.isEmpty(result) && result.contains("~|~")) {
                String[] keys = result.split("~\\|~");
                if (null != keys && keys.length == 4) {
                    key = keys[0];
                    value = keys[1];
                    sign = keys[2];
                    md5val = keys[3];

                    json = new JSONObject();
                    try {
                        json.putOpt("key", key);
                        json.putOpt("value", value);
                        json.putOpt("sign", sign);
                        json.putOpt("md5", md5val);
                        // The path passed in is copied into the output next to the native md5.
                        json.putOpt("datafile", datafile);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception exception) {
        }
        return json;
    }

    /**
     * Decrypts the data through the native library.
     * @param jso is the data will been decrypt .
     * @return the decrypted data, or an empty object when key, value or sign is missing.
     */
    public static JSONObject decrypt(JSONObject jso) {
        String key = "";
        String value = "";
        String sign = "";
        JSONObject json = null;

        if (jso.has("key")) {
            key = jso.optString("key");
        }

        if (jso.has("value")) {
            value = jso.optString("value");
        }

        if (jso.has("sign")) {
            sign = jso.optString("sign");
        }
        json = new JSONObject();

        // An empty object, not null, means a field was missing or empty. A null return means the
        // native decrypt or its JSON body failed.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && !TextUtils.isEmpty(sign)) {
            // Rebuilds the native input in the same key, value, sign order that encrypt splits,
            // joined by the literal "~|~".
            return decrypt(key + "~|~" + value + "~|~" + sign);
        }

        return json;
    }

    /**
     * Decrypts the data, including its userKey, through the native library.
     * @param jso is the data will been decrypt .
     * @return the decrypted data, or an empty object when key, value or sign is missing.
     */
    public static JSONObject decrypt2(JSONObject jso) {
        String key = "";
        String value = "";
        String sign = "";
        String userKey = "";
        JSONObject json = null;

        if (jso.has("key")) {
            key = jso.optString("key");
        }

        if (jso.has("value")) {
            value = jso.optString("value");
        }

        if (jso.has("sign")) {
            sign = jso.optString("sign");
        }

        if (jso.has("userKey")) {
            userKey = jso.optString("userKey");
        }
        json = new JSONObject();

        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value) && !TextUtils.isEmpty(sign)) {
            // userKey is not checked, so an empty one gives a trailing "~|~" with nothing after
            // it.
            return decrypt2(key + "~|~" + value + "~|~" + sign + "~|~" + userKey);
        }
        return json;
    }

    // The native result is "~|~"-separated; its middle part holds the JSON body.
    private static JSONObject decrypt2(String data) {
        // Exceptions from the native call are outside the try and reach the caller. Only JSON
        // parse errors are swallowed.
        String result = UTAlgJNI.decrypt2(data);
        JSONObject json = null;
        try {
            if (!TextUtils.isEmpty(result) && result.contains("~|~")) {
                String[] parts = result.split("~\\|~");
                // Exactly three parts are needed, and only the middle one is parsed. For example,
                // "a~|~{\"x\":1}~|~b" gives {"x":1}.
                if (null != parts && parts.length == 3) {
                    String dataBody = parts[1];
                    if (!TextUtils.isEmpty(dataBody)) {
                        json = new JSONObject(dataBody);
                    }
                }
            }
        } catch (JSONException exception) {
        }
        return json;
    }

    // The native result is "~|~"-separated; its middle part holds the JSON body.
    private static JSONObject decrypt(String data) {
        // Same parsing rules as decrypt2(String): three parts, middle one parsed as JSON.
        String result = UTAlgJNI.decrypt(data);
        JSONObject json = null;
        try {
            if (!TextUtils.isEmpty(result) && result.contains("~|~")) {
                String[] parts = result.split("~\\|~");
                if (null != parts && parts.length == 3) {
                    String dataBody = parts[1];
                    if (!TextUtils.isEmpty(dataBody)) {
                        json = new JSONObject(dataBody);
                    }
                }
            }
        } catch (JSONException e) {

        }
        return json;
    }

    /**
     * Returns the file's bytes as Base64 with DEFAULT flags, which break lines every 76 characters
     * and end with a newline. A file that can't be opened gives an empty string.
     */
    public static String base64ToString(String sourcePath) {
        byte[] byteArray = new byte[0];
        try {
            InputStream in = new FileInputStream(sourcePath);
            byteArray = new byte[in.available()];
            in.read(byteArray);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    public static String encrypt3(String data) {
        // The native result is returned as is, with no splitting or null check.
        return UTAlgJNI.encrypt3(data);
    }

    /**
     * The native result is returned as is, with no splitting or null check.
     */
    public static String decrypt3(String data) {
        return UTAlgJNI.decrypt3(data);
    }

}

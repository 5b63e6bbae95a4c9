/*
 * Stand-in for the speech SDK's identity verifier, which cannot be had: a plain voiceprint service
 * that answers from what it was given. Enrolment keeps a model for auth_id made from the audio
 * written and its ptxt; verification accepts when the written audio and ptxt match that model.
 * A destroyed verifier refuses all work with 21001.
 */
package com.iflytek.cloud;

import android.content.Context;

import com.iflytek.cloud.util.VerifierUtil;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentityVerifier extends Parameterized {

    /** The service's models, by auth_id. */
    private static final Map<String, String> sModels = new HashMap<>();

    private final ByteArrayOutputStream mAudio = new ByteArrayOutputStream();
    private String mWriteParams = "";
    private IdentityListener mListener;
    private boolean mDestroyed;

    private IdentityVerifier() {
    }

    public static IdentityVerifier createVerifier(Context context, InitListener listener) {
        if (listener != null) {
            listener.onInit(0);
        }
        return new IdentityVerifier();
    }

    public int startWorking(IdentityListener listener) {
        if (mDestroyed) {
            return 21001;
        }
        mListener = listener;
        mAudio.reset();
        mWriteParams = "";
        return 0;
    }

    public boolean isWorking() {
        return mListener != null;
    }

    public int writeData(String scene, String params, byte[] data, int offset, int length) {
        if (mListener == null) {
            return 21001;
        }
        mWriteParams = params;
        mAudio.write(data, offset, length);
        return 0;
    }

    /** Ends the input and answers the listener once. */
    public void stopWrite(String scene) {
        IdentityListener listener = mListener;
        mListener = null;
        if (listener == null) {
            return;
        }
        if (mAudio.size() == 0) {
            listener.onError(new SpeechError(10118, "没有音频"));
            return;
        }
        String authId = mParams.get("auth_id");
        // The model is only ptxt plus the written audio in Base64, so verification in this stub
        // accepts only input identical to what was enrolled, unlike the SDK's voiceprint service,
        // which matches the speaker's voice rather than exact bytes.
        String model = param(mWriteParams, "ptxt") + "|" + Base64.getEncoder().encodeToString(mAudio.toByteArray());
        try {
            JSONObject result = new JSONObject().put("sst", mParams.get("sst")).put("ret", 0);
            // Models sit in a static map inside this process and go when it ends, unlike the SDK,
            // whose voiceprint models are kept by its cloud service.
            synchronized (sModels) {
                if ("enroll".equals(mParams.get("sst"))) {
                    sModels.put(authId, model);
                    result.put("suc", 1).put("rgn", param(mWriteParams, "rgn"));
                } else {
                    result.put("decision", model.equals(sModels.get(authId)) ? "accepted" : "rejected");
                }
            }
            listener.onResult(new IdentityResult(result.toString()), true);
        } catch (JSONException e) {
            listener.onError(new SpeechError(10109, e.getMessage()));
        }
    }

    public int execute(String scene, String cmd, String params, IdentityListener listener) {
        if (mDestroyed) {
            listener.onError(new SpeechError(21001, "已销毁"));
            return 21001;
        }
        String authId = mParams.get("auth_id");
        try {
            JSONObject result = new JSONObject().put("sst", cmd).put("ret", 0);
            synchronized (sModels) {
                if ("download".equals(cmd)) {
                    String pwdt = param(params, "pwdt");
                    JSONArray passwords = new JSONArray();
                    for (int i = 0; i < 5; i++) {
                        passwords.put("3".equals(pwdt) ? VerifierUtil.generateNumberPassword(8) : "芝麻开门" + (i + 1));
                    }
                    result.put("3".equals(pwdt) ? "num_pwd" : "txt_pwd", passwords);
                } else if ("query".equals(cmd)) {
                    result.put("exists", sModels.containsKey(authId));
                } else if ("delete".equals(cmd)) {
                    result.put("deleted", sModels.remove(authId) != null);
                } else {
                    listener.onError(new SpeechError(10107, "未知的命令: " + cmd));
                    return 10107;
                }
            }
            listener.onResult(new IdentityResult(result.toString()), true);
        } catch (JSONException e) {
            listener.onError(new SpeechError(10109, e.getMessage()));
        }
        return 0;
    }

    public void cancel() {
        mListener = null;
    }

    public boolean destroy() {
        cancel();
        mDestroyed = true;
        return true;
    }

    /** A value of "k1=v1,k2=v2," params. */
    private static String param(String params, String key) {
        for (String pair : params.split(",")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }
}

/*
 * Exposes speech recognition and speech synthesis to web pages through the Hydra bridge. startIat
 * turns the page's JSON into a SpeechParam, fills in an engine type and makes sure the speech
 * service is initialised and recording is allowed. It then starts recognition with a listener that
 * streams volume and partial text back on the same JsMessage, ending with a result sent under code
 * 10000. If permission is missing, recognition resumes later in onRequestPermissionsResult from
 * the stored mJsMessage and mSpeechParam. A page change destroys the manager, and startIat,
 * stopIat and speak each call restoreManager first to rebuild it.
 */
package com.iflytek.plugin.speech;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.croods.speech.SpeechManager;
import com.iflytek.croods.speech.SpeechParam;
import com.iflytek.croods.speech.SpeechUtils;
import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.ManifestUtils;
import com.iflytek.mobilex.utils.NetworkUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechPlugin extends HydraPlugin {

    private static final String PLUGIN_NAME = "SpeechPlugin";

    static {
        // Pairs each plugin error code with its string resource when the class loads, before any
        // sendError call uses those codes.
        ErrorMessage.add(SysCode.DUPLICATE_IAT_TASK, R.string.duplicate_iat_task);
        ErrorMessage.add(SysCode.NO_IAT_RESULT, R.string.no_iat_result);
        ErrorMessage.add(SysCode.SPEECH_ERROR, R.string.speech_error);
    }

    /**
     * Links the permission callback back to startIat; other request codes are ignored there.
     */
    private static final int RECORD_PERMS_REQUEST_CODE = 9530;
    /**
     * Recordings are written here only when the page asks to save the audio file.
     */
    public static final String DEFAULT_SPEECH_DIR = HydraConstants.ROOT_PATH + "speech/";

    /**
     * Null after a page change until the next restoreManager call.
     */
    private SpeechManager mSpeechManager;
    /**
     * Parameters from the most recent startIat or speak; reused by the permission callback and by
     * the final result for its audio path.
     */
    private SpeechParam mSpeechParam;
    /**
     * Last volume sent to the page, so only changes are reported.
     */
    private int mVolume;
    /**
     * Message of the latest startIat; every recognizer callback replies on it.
     */
    private JsMessage mJsMessage;

    /**
     * A failed init is only logged, so the plugin is still created; startIat initialises again if
     * the speech utility is missing.
     */
    public SpeechPlugin(HydraEngine hydraEngine) {
        super(hydraEngine);
        mSpeechManager = SpeechManager.getInstance();
        try {
            mSpeechManager.init(mContext, ManifestUtils.getMetaDataValue(mContext, SysCode.SPEECH_APP_ID_KEY, SysCode.DEFAULT_SPEECH_APP_ID));
        } catch (Exception e) {
            UnicLog.e(PLUGIN_NAME, e.getMessage());
        }
    }

    /**
     * The file name is the current time plus the extension, such as DEFAULT_SPEECH_DIR +
     * "yyyyMMddHHmmss.pcm", so two recordings in the same second get the same path.
     */
    private String getSavePath() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SysCode.DEAFULT_FORMAT);
        String timeInfo = simpleDateFormat.format(new Date()) + SysCode.AUDIO_FILE_FORMAT;
        return new File(DEFAULT_SPEECH_DIR, timeInfo).getAbsolutePath();
    }

    public boolean hasPermission() {
        int state = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO);
        UnicLog.i(PLUGIN_NAME, "Request permission result:" + state);
        return state == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UnicLog.i(PLUGIN_NAME, "onRequestPermissionResult: " + requestCode + " " + RECORD_PERMS_REQUEST_CODE);
        switch (requestCode) {
            case RECORD_PERMS_REQUEST_CODE:
                // An empty grantResults array counts as a denial; only a grant of the first
                // permission resumes recognition.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the parameters that startIat stored before it returned to wait for
                    // permission.
                    mSpeechManager.startIat(new MyRecognizerListener(), mSpeechParam);
                } else {
                    sendError(mJsMessage, 60001);
                }
                break;
            default:

                break;
        }
    }

    public void startIat(JsMessage jsMessage) throws JSONException {
        // Runs before any state is set, so the manager exists for the calls below.
        restoreManager();
        mJsMessage = jsMessage;
        mSpeechParam = parseArgs(jsMessage.parameters);
        // Only filled when the caller gave no engine type, before the permission check so that a
        // resumed recognition has it too. A network model of 0 gives "local", anything else "cloud".
        if (TextUtils.isEmpty(mSpeechParam.getEngineType())) {
            int networkModel = NetworkUtils.getNetworkModel(mContext);
            if (networkModel == 0) {
                //未联网默认使用本地模式
                mSpeechParam.setEngineType("local");
            } else {
                mSpeechParam.setEngineType("cloud");
            }
        }
        // Initialises again when no SpeechUtility exists or it reports the service as not
        // installed.
        if (SpeechUtility.getUtility() == null || !SpeechUtility.getUtility().checkServiceInstalled()) {
            mSpeechManager.init(mContext, ManifestUtils.getMetaDataValue(mContext, SysCode.SPEECH_APP_ID_KEY, SysCode.DEFAULT_SPEECH_APP_ID));
        }
        // Without permission, this call returns after asking; recognition continues in
        // onRequestPermissionsResult.
        if (!hasPermission()) {
            requestPermissions(RECORD_PERMS_REQUEST_CODE, new String[]{Manifest.permission.RECORD_AUDIO});
            return;
        }

        mSpeechManager.startIat(new MyRecognizerListener(), mSpeechParam);
    }

    public void stopIat(JsMessage jsMessage) throws JSONException {
        restoreManager();

        // Success is sent even when nothing was running.
        if (mSpeechManager.isIatStart()) {
            mSpeechManager.stopIat();
        }

        sendResult(jsMessage, JsResult.success());
    }

    private SpeechParam parseArgs(JSONObject jsonObject) {
        // Any audio path in the page's JSON is then replaced by a generated path or null.
        SpeechParam speechParam = JsonUtil.fromJson(jsonObject.toString(), SpeechParam.class);
        String audioPath = speechParam.isSaveFile() ? getSavePath() : null;
        speechParam.setAudioPath(audioPath);
        // Turns the boolean hasDot into the engine's punctuation setting.
        speechParam.setAsrPtt(speechParam.isHasDot() ? SpeechParam.INCLUDE_DOT : SpeechParam.EXCLUDE_DOT);
        return speechParam;
    }

    private void callbackIatListener(JsMessage jsMessage, Integer volume, String result, String audioPath, boolean isLast) {
        // Callbacks that arrive before any startIat are dropped.
        if (jsMessage == null) {
            return;
        }
        ResponseData responseData = new ResponseData();
        responseData.setVolum(volume);
        responseData.setResult(result);
        responseData.setAudioPath(audioPath);
        if (isLast) {
            // The last segment goes out under code 10000 instead of as a running update.
            sendResult(jsMessage, 10000, JsonUtil.toJson(responseData));
        } else {
            sendResult(jsMessage, JsResult.running(JsonUtil.toJson(responseData)));
        }

    }

    public void speak(JsMessage jsMessage) throws JSONException {
        restoreManager();
        mSpeechParam = parseArgs(jsMessage.parameters);
        // Success is returned as soon as synthesis is handed off; the page hears nothing more,
        // because MySynthesizerListener ignores every event.
        mSpeechManager.speek(new MySynthesizerListener(), mSpeechParam);
        sendResult(jsMessage, JsResult.success());
    }

    /**
     * An inner class, so each callback reads the plugin's fields as they are when it fires.
     */
    private class MyRecognizerListener implements RecognizerListener {

        public void onVolumeChanged(int volume, byte[] data) {
            if (volume != mVolume) {
                mVolume = volume;
                callbackIatListener(mJsMessage, mVolume, null, null, false);
            }
        }

        public void onBeginOfSpeech() {
            UnicLog.d(PLUGIN_NAME, "开始说话");
            // Reset for each utterance, so a first volume of 0 is not sent.
            mVolume = 0;
        }

        public void onEndOfSpeech() {
            UnicLog.d(PLUGIN_NAME, "结束说话");
        }

        public void onResult(final RecognizerResult result, boolean isLast) {
            if (null != result) {
                String text = SpeechUtils.parseIatResult(result.getResultString());
                if (isLast) {
                    // Only the final segment carries the saved audio path; earlier ones send null.
                    callbackIatListener(mJsMessage, mVolume, text, mSpeechParam.getAudioPath(), true);
                } else {
                    callbackIatListener(mJsMessage, mVolume, text, null, false);
                }
            } else {
                // A null result is reported as NO_IAT_RESULT instead of as text.
                sendError(mJsMessage, SysCode.NO_IAT_RESULT);
            }
        }

        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }

        public void onError(SpeechError error) {
            UnicLog.d(PLUGIN_NAME, "error:" + error.getPlainDescription(true));
            // The page gets the engine's error description; the plain description is only logged.
            sendError(mJsMessage, SysCode.SPEECH_ERROR, error.getErrorDescription());
        }
    }

    private class MySynthesizerListener implements SynthesizerListener {

        public void onSpeakBegin() {

        }

        public void onSpeakPaused() {

        }

        public void onSpeakResumed() {

        }

        public void onBufferProgress(int i, int i1, int i2, String s) {

        }

        public void onSpeakProgress(int i, int i1, int i2) {

        }

        public void onCompleted(SpeechError speechError) {

        }

        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }
    }

    @Override
    public void onPageChanged(String url) {
        super.onPageChanged(url);
        // Leaving a page stops any running recognition and releases the manager.
        destroyManager();
    }

    private void destroyManager() {
        if (mSpeechManager != null) {
            mSpeechManager.stopIat();
            mSpeechManager.destroy();
            // Setting the field to null is what makes restoreManager build a new one.
            mSpeechManager = null;
        }
    }

    // The new page's first call sets up again what a page change destroyed.
    private void restoreManager() {
        if (mSpeechManager == null) {
            mSpeechManager = SpeechManager.getInstance();
            mSpeechManager.init(mContext, ManifestUtils.getMetaDataValue(mContext, SysCode.SPEECH_APP_ID_KEY, SysCode.DEFAULT_SPEECH_APP_ID));
        }
    }
}

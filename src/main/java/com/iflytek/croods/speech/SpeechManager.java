/*
 * Provides one app-wide entry point for dictation, voiceprint enrollment and verification, and
 * speech synthesis. init must run first: it keeps the application context and creates the cloud
 * SpeechUtility from the app id, then the recognizer, the SpeakerVerifier and the synthesizer, any
 * of which may end up null. Each public method reads fields of a SpeechParam, fills in defaults
 * for empty strings, pushes them as engine parameters and starts the work, with results arriving
 * on the caller's listener. Methods return without effect when their engine is null, and destroy
 * nulls the recognizer and verifier so their calls stop working.
 */
package com.iflytek.croods.speech;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.util.ResourceUtil;
import com.iflytek.logger.UnicLog;

public class SpeechManager {

    private static final String TAG = SpeechManager.class.getSimpleName();

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile SpeechManager sInstance = null;

    private SpeechRecognizer mSpeechRecognizer;
    private SpeakerVerifier mSpeakerVerifier;
    private SpeechSynthesizer mTts;


    /**
     * Application context kept from init; used for dictation resource paths and synthesis setup.
     */
    private Context mContext;

    private SpeechManager(){
    }

    public static SpeechManager getInstance(){
        if(sInstance == null){
            synchronized (SpeechManager.class){
                if(sInstance == null){
                    sInstance = new SpeechManager();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context, String appId){
        UnicLog.i(TAG, "SpeechManager init");
        // The application context is kept instead of the caller's so the long-lived singleton does
        // not hold on to an activity.
        mContext = context.getApplicationContext();
        // For appId "abc" the string is "appid=abc,engine_mode=msc".
        String params = new StringBuffer()
                .append("appid=" + appId)
                .append(",")
                .append("engine_mode=msc")
                .toString();
        // The utility must exist before the engines are built: SpeakerVerifier.createVerifier
        // returns null without it, which leaves mSpeakerVerifier null.
        SpeechUtility.createUtility(mContext, params);
        mSpeechRecognizer = SpeechRecognizer.createRecognizer(mContext, mTtsInitListener);
        // No init listener is passed; if a verifier survives from an earlier init without destroy,
        // that same instance is returned.
        mSpeakerVerifier = SpeakerVerifier.createVerifier(mContext, null);
        mTts = SpeechSynthesizer.createSynthesizer(mContext, mTtsInitListener);
    }

    /**
     * param must be non-null; each empty string field below falls back to a SpeechParam default,
     * so an empty engine type becomes cloud.
     */
    public void startIat(RecognizerListener listener, SpeechParam param){
        if(mSpeechRecognizer == null){
            return;
        }
        /**
         * 初始化语音识别对象设置
         */
        // 设置引擎类型
        mSpeechRecognizer.setParameter("engine_type", TextUtils.isEmpty(param.getEngineType()) ? "cloud" : param.getEngineType());
        // Only the exact value local loads the offline assets; any other non-empty value is passed
        // through without resource paths.
        if (!TextUtils.isEmpty(param.getEngineType())
                && "local".equals(param.getEngineType())) {
            mSpeechRecognizer.setParameter("asr_res_path",
                    getResourcePath(mContext));
        }
        // 设置语音识别接口/领域服务
        mSpeechRecognizer.setParameter("domain",
                TextUtils.isEmpty(param.getDomain()) ? SpeechParam.DEFAULT_DOMAIN : param.getDomain());
        // 设置语言
        mSpeechRecognizer.setParameter("language", TextUtils.isEmpty(param.getLanguage()) ? SpeechParam.DEFAULT_LANGUAGE : param.getLanguage());
        // 设置语种
        mSpeechRecognizer.setParameter("accent",
                TextUtils.isEmpty(param.getAccent()) ? SpeechParam.DEFAULT_ACCENT : param.getAccent());
        // 设置音频保存路径

        mSpeechRecognizer.setParameter("asr_audio_path", param.getAudioPath());
        // Unlike the other settings, the audio path and asr_ptt get no default, so a null from
        // SpeechParam is passed straight through; vad_eos below uses the inverted test but the
        // same rule, 30000 when empty.
        mSpeechRecognizer.setParameter("asr_ptt", param.getAsrPtt());
        // 设置前端点
        mSpeechRecognizer.setParameter("vad_bos",
                TextUtils.isEmpty(param.getVadBos()) ? SpeechParam.DEFAULT_VADBOS : param.getVadBos());
        // 设置后端点
        mSpeechRecognizer.setParameter("vad_eos",
                !TextUtils.isEmpty(param.getVadEos()) ? param.getVadEos() : SpeechParam.DEFAULT_VADEOS);
        // All parameters are set before listening starts; results and errors come only through
        // listener, and the return code is ignored.
        mSpeechRecognizer.startListening(listener);
    }

    /**
     * Sets up a single-mode verification (vcm sin) for the text the user must say and opens the
     * session; audio reaches the verifier only after startRecoder. Clearing params first drops
     * leftovers from an earlier enroll, such as rgn.
     */
    public void veryfyIsv(IdentityListener listener, SpeechParam param, String verifyText) {
        if(mSpeakerVerifier == null){
            return;
        }
        // 清空参数
        mSpeakerVerifier.setParameter("params", null);
        mSpeakerVerifier.setParameter("scenes", "ivp");

        // 设置业务类型为识别
        mSpeakerVerifier.setParameter("sst", "verify");

        // 设置声纹验证模式
        mSpeakerVerifier.setParameter("vcm", "sin");

        // 设置用户id
        String authId = param.getAuthId();
        // A null authId leaves auth_id unset, since the params reset above has already cleared it.
        if (null != authId) {
            mSpeakerVerifier.setParameter("auth_id", authId);
        }

        // 设置声纹密码类型
        mSpeakerVerifier.setParameter("pwdt",
                "" + param.getPwdType());
        // 设置声纹密码内容
        mSpeakerVerifier.setParameter("ptxt", verifyText);
        // The int result of startListening, including 21001 when the inner verifier is missing, is
        // dropped.
        mSpeakerVerifier.startListening(listener);
    }

    /**
     * Same setup as verification but with sst enroll plus rgn from SpeechParam, default 5; the
     * record listener reads rgn, pwdt and ptxt back to build each write.
     */
    public void registerIsv(IdentityListener listener, SpeechParam param, String enrollText) {
        if(mSpeakerVerifier == null){
            return;
        }
        // 清空参数
        mSpeakerVerifier.setParameter("params", null);
        mSpeakerVerifier.setParameter("scenes", "ivp");

        // 设置业务类型为注册
        mSpeakerVerifier.setParameter("sst", "enroll");
        mSpeakerVerifier.setParameter("rgn",
                "" + param.getRgn());
        String authId = param.getAuthId();
        if (null != authId) {
            mSpeakerVerifier.setParameter("auth_id", authId);
        }
        mSpeakerVerifier.setParameter("pwdt",
                "" + param.getPwdType());
        // 设置声纹密码
        mSpeakerVerifier.setParameter("ptxt", enrollText);
        mSpeakerVerifier.startListening(listener);
    }

    /**
     * Sends a one-shot query request rather than opening a listening session; sendRequest reads
     * pwdt back, so it is set just before. With the default pwdType the request is "pwdt=3," under
     * operation query.
     */
    public void queryModel(IdentityListener listener, SpeechParam param){
        if(mSpeakerVerifier == null){
            return;
        }
        // 清空参数
        mSpeakerVerifier.setParameter("params", null);
        // 设置场景
        mSpeakerVerifier.setParameter("scenes", "ivp");
        // 设置模型操作的id
        String authId = param.getAuthId();
        if (null != authId) {
            mSpeakerVerifier.setParameter("auth_id", authId);
        }
        mSpeakerVerifier.setParameter("pwdt",
                "" + param.getPwdType());
        // 设置模型操作为查询
        mSpeakerVerifier.sendRequest(SpeakerVerifier.QUERY_MODEL, listener);
    }

    /**
     * Same as queryModel but with the delete operation; the target follows the auth_id and pwdt
     * set here.
     */
    public void deleteModel(IdentityListener listener, SpeechParam param){
        if(mSpeakerVerifier == null){
            return;
        }
        // 清空参数
        mSpeakerVerifier.setParameter("params", null);
        // 设置场景
        mSpeakerVerifier.setParameter("scenes", "ivp");
        // 设置模型操作的id
        String authId = param.getAuthId();
        if (null != authId) {
            mSpeakerVerifier.setParameter("auth_id", authId);
        }
        mSpeakerVerifier.setParameter("pwdt",
                "" + param.getPwdType());
        // 设置模型操作为删除
        mSpeakerVerifier.sendRequest(SpeakerVerifier.DELETE_MODEL, listener);
    }

    /**
     * No parameter setup happens here because SpeakerVerifier.getPasswordList resets params and
     * scene itself.
     */
    public void getPasswordList(IdentityListener listener, SpeechParam param){
        if(mSpeakerVerifier != null) {
            int pwdt = param.getPwdType();
            mSpeakerVerifier.getPasswordList(pwdt, listener);
        }
    }

    /**
     * Returns null when the verifier was never created or destroy has run.
     */
    public String generatePassword(int len) {
        if(mSpeakerVerifier != null) {
            return mSpeakerVerifier.generatePassword(len);
        }
        return null;
    }

    public void startRecoder() {
        if(mSpeakerVerifier != null) {
            mSpeakerVerifier.startRecoder();
        }
    }

    public void stopRecorder() {
        if(mSpeakerVerifier != null) {
            mSpeakerVerifier.stopRecorder();
        }
    }

    public boolean isIatStart(){
        return mSpeechRecognizer != null && mSpeechRecognizer.isListening();
    }

    public boolean isIsvStart(){
        return mSpeakerVerifier != null && mSpeakerVerifier.isListening();
    }


    public void stopIat(){
        if(mSpeechRecognizer != null){
            mSpeechRecognizer.stopListening();
        }
    }

    /**
     * Stopping the voiceprint session also stops the recorder, but only while the verifier reports
     * it is working.
     */
    public void stopIsv(){
        if(mSpeakerVerifier != null){
            mSpeakerVerifier.stopListening();
        }
    }

    public void cancelIat(){
        if(mSpeechRecognizer != null){
            mSpeechRecognizer.cancel();
        }
    }

    public void cancelIsv(){
        if(mSpeakerVerifier != null){
            mSpeakerVerifier.cancel();
        }
    }

    /**
     * Recognition and verification calls do nothing until init runs again, which creates a new
     * verifier.
     */
    public void destroy(){
        UnicLog.i(TAG, "SpeechManager destroy");
        // Each field is nulled after destroy so later calls hit the null guards; mTts is not
        // released here, so speek keeps working.
        if(mSpeechRecognizer != null){
            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
        if(mSpeakerVerifier != null){
            mSpeakerVerifier.destroy();
            mSpeakerVerifier = null;
        }
    }

    /**
     * Shared by the recognizer and synthesizer; a non-zero code is only logged, so a failed engine
     * stays in its field and callers are not told.
     */
    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "InitListener init() code = " + code);
            if (code != 0) {
                UnicLog.e(TAG, "初始化失败,错误码：" + code);
            }
        }
    };

    /**
     * Parameters are applied before the text check, so an empty text still resets the synthesizer
     * settings but speaks nothing.
     */
    public void speek(SynthesizerListener listener, SpeechParam param){
        if (mTts != null) {
            initSpeakerParams(mContext, param);

            String text = param.getText();
            if (!TextUtils.isEmpty(text)){
                mTts.startSpeaking(text, listener);
            }
        }
    }


    /**
     * Only the exact engine type cloud selects the cloud voice with speed, pitch and volume of 50;
     * null, empty or any other value selects the local engine with an empty voice name. startIat
     * instead treats empty as cloud, so one SpeechParam can use different engines for dictation
     * and synthesis.
     */
    private void initSpeakerParams(Context context, SpeechParam param) {
        //合成参数设置
        //设置参数
        mTts.setParameter("params", null);
        //设置合成
        if ("cloud".equals(param.getEngineType())){
            //设置使用云端引擎
            mTts.setParameter("engine_type","cloud");
            //设置发音人
            mTts.setParameter("voice_name", TextUtils.isEmpty(param.getVoicer()) ? SpeechParam.DEFAULT_VOICER : param.getVoicer());
            //设置合成语速
            mTts.setParameter("speed", "50");
            //设置合成音调
            mTts.setParameter("pitch", "50");
            //设置合成音量
            mTts.setParameter("volume", "50");

        }else {
            //设置使用本地引擎
            mTts.setParameter("engine_type","local");
            //设置发音人
            mTts.setParameter("voice_name","");
        }
        //设置播放器音频流类型
        mTts.setParameter("stream_type", "3");
        //设置播放合成音频时请求音频焦点
        mTts.setParameter("request_audio_focus", "true");
        //设置音频保存格式和路径
        mTts.setParameter("audio_format", "wav");
        // Every synthesis writes to the same wav path under msc on external storage, replacing the
        // previous file.
        mTts.setParameter("tts_audio_path", Environment.getExternalStorageDirectory()+"/msc/tts.wav");
    }

    //获取本地识别资源路径
    private String getResourcePath(Context context) {
        // Joins the common and 16k asset paths with a semicolon into one asr_res_path value,
        // common first.
        StringBuffer tempBuffer = new StringBuffer();
        //识别通用资源
        tempBuffer.append(ResourceUtil.generateResourcePath(context,
                ResourceUtil.RESOURCE_TYPE.assets, "iat/common.jet"));
        //识别16k资源
        tempBuffer.append(";");
        tempBuffer.append(ResourceUtil.generateResourcePath(context,
                ResourceUtil.RESOURCE_TYPE.assets, "iat/sms_16k.jet"));
        return tempBuffer.toString();
    }


}

/*
 * Holds the options for one speech call, filled from JSON through Gson using the SerializedName
 * keys, or by setters, and read by SpeechManager. Most string fields left empty are replaced by
 * the DEFAULT constants at the point of use, while pwdType and rgn start at their defaults here.
 * The same object serves dictation, voiceprint and synthesis, and each operation reads only the
 * fields it needs.
 */
package com.iflytek.croods.speech;

import com.google.gson.annotations.SerializedName;

public class SpeechParam {

    /**
     * Voice used for cloud synthesis when voicer is empty.
     */
    public static final String DEFAULT_VOICER = "xiaoyan";
    public static final String DEFAULT_DOMAIN = "iat";
    public static final String DEFAULT_LANGUAGE = "zh_cn";
    public static final String DEFAULT_ACCENT = "mandarin";
    public static final String DEFAULT_ASRPTT = "1";
    /**
     * VAD timeouts are strings because engine parameters are set as text; each falls back to 30000
     * when vadBos or vadEos is empty.
     */
    public static final String DEFAULT_VADBOS = "30000";
    public static final String DEFAULT_VADEOS = "30000";

    /**
     * Starting rgn for enrollment, sent as "rgn=5," in each enroll write.
     */
    public static final int DEFAULT_RGN = 5;

    //声纹密码类型取值:
    // 1 - 指定文本
    // 2 - 自由文本
    // 3 - 数字密码

    public static final int NUM_PWDT = 3;
    public static final int TXT_PWDT = 1;
    public static final int FREE_PWDT = 2;
    /**
     * New params use the number password type 3 unless JSON or setPwdType changes it.
     */
    public static final int DEFAULT_PWDT = NUM_PWDT;


    public static final String INCLUDE_DOT = "1";
    public static final String EXCLUDE_DOT = "0";


    /**
     * Text to synthesize; speek skips synthesis when it is null or empty.
     */
    @SerializedName("text")
    private String text;

    /**
     * cloud selects cloud synthesis, and an empty value selects cloud dictation; local loads the
     * offline dictation assets.
     */
    @SerializedName("engineType")
    private String engineType;
    @SerializedName("domain")
    private String domain;
    /**
     * JSON key is lang, not the field name.
     */
    @SerializedName("lang")
    private String language;
    @SerializedName("accent")
    private String accent;
    @SerializedName("hasDot")
    private boolean hasDot = true;
    /**
     * Without SerializedName, Gson uses the field name asrPtt as the JSON key; the value goes to
     * asr_ptt with no default, and audioPath below works the same way.
     */
    private String asrPtt;

    @SerializedName("isSave")
    private boolean isSaveFile = false;
    private String audioPath;

    @SerializedName("vadBos")
    private String vadBos;
    @SerializedName("vadEos")
    private String vadEos;


    /**
     * When null, voiceprint calls leave auth_id unset.
     */
    @SerializedName("authId")
    private String authId;
    /**
     * Sent as pwdt in voiceprint calls; the int 3 becomes the text "3".
     */
    @SerializedName("pwdType")
    private int pwdType = DEFAULT_PWDT;

    @SerializedName("rgn")
    private int rgn = DEFAULT_RGN;

    /**
     * Cloud voice name; empty falls back to DEFAULT_VOICER, and local synthesis ignores it.
     */
    @SerializedName("voicer")
    private String voicer;


    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAccent() {
        return accent;
    }

    public void setAccent(String accent) {
        this.accent = accent;
    }

    public boolean isHasDot() {
        return hasDot;
    }

    public void setHasDot(boolean hasDot) {
        this.hasDot = hasDot;
    }

    public String getAsrPtt() {
        return asrPtt;
    }

    public void setAsrPtt(String asrPtt) {
        this.asrPtt = asrPtt;
    }

    public boolean isSaveFile() {
        return isSaveFile;
    }

    public void setSaveFile(boolean saveFile) {
        isSaveFile = saveFile;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getVadBos() {
        return vadBos;
    }

    public void setVadBos(String vadBos) {
        this.vadBos = vadBos;
    }

    public String getVadEos() {
        return vadEos;
    }

    public void setVadEos(String vadEos) {
        this.vadEos = vadEos;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public int getPwdType() {
        return pwdType;
    }

    public void setPwdType(int pwdType) {
        this.pwdType = pwdType;
    }

    public int getRgn() {
        return rgn;
    }

    public void setRgn(int rgn) {
        this.rgn = rgn;
    }



    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getVoicer() {
        return voicer;
    }

    public void setVoicer(String voicer) {
        this.voicer = voicer;
    }
}

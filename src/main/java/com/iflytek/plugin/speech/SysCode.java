/*
 * Constants for the speech plugin: the manifest meta-data key for the app id and its fallback
 * value, the audio file naming format, and the plugin's error codes.
 */
package com.iflytek.plugin.speech;

public class SysCode {

    public static final String SPEECH_APP_ID_KEY = "com.iflytek.hydra.SPEECH_APP_ID";
    public static final String DEFAULT_SPEECH_APP_ID = "YOUR_SPEECH_APP_ID";
    public static final String DEAFULT_FORMAT = "yyyyMMddHHmmss";
    public static final String AUDIO_FILE_FORMAT = ".pcm";

    public static final int DUPLICATE_IAT_TASK = 70023;
    public static final int NO_IAT_RESULT = 50007;
    public static final int SPEECH_ERROR = 70024;
}

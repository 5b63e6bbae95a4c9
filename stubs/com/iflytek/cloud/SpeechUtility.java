/*
 * Stand-in for the speech SDK's utility (com.iflytek.cloud), which cannot be had: creating it is
 * what lets the recognizer, synthesizer and voiceprint stand-ins be made.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility sUtility;

    private SpeechUtility() {
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (sUtility == null) {
            sUtility = new SpeechUtility();
        }
        return sUtility;
    }

    public static synchronized SpeechUtility getUtility() {
        return sUtility;
    }

    public boolean checkServiceInstalled() {
        return true;
    }
}

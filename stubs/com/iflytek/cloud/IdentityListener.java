/*
 * Stand-in for the speech SDK's voiceprint listener, which cannot be had.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface IdentityListener {

    void onResult(IdentityResult result, boolean islast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}

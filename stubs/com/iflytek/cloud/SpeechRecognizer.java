/*
 * Stand-in for the speech SDK's recognizer, which cannot be had: a microphone that hears what the
 * user says (hear) while it listens, and a recognizer that hands each word on as it is heard.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer extends Parameterized {

    private static SpeechRecognizer sRecognizer;

    private RecognizerListener mListener;

    private SpeechRecognizer() {
    }

    public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        sRecognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(0);
        }
        return sRecognizer;
    }

    public int startListening(RecognizerListener listener) {
        mListener = listener;
        return 0;
    }

    public boolean isListening() {
        return mListener != null;
    }

    public void stopListening() {
        mListener = null;
    }

    public void cancel() {
        mListener = null;
    }

    public boolean destroy() {
        synchronized (SpeechRecognizer.class) {
            if (sRecognizer == this) {
                sRecognizer = null;
            }
        }
        mListener = null;
        return true;
    }

    /** The user says these words, split at spaces, into the microphone. */
    public static void hear(String words) {
        SpeechRecognizer recognizer = sRecognizer;
        if (recognizer != null && recognizer.isListening()) {
            recognizer.recognize(words.trim().split("\\s+"));
        }
    }

    private void recognize(String[] words) {
        RecognizerListener listener = mListener;
        listener.onBeginOfSpeech();
        for (int i = 0; i < words.length - 1; i++) {
            byte[] pcm = Tone.pcm(words[i]);
            listener.onVolumeChanged(1 + Math.floorMod(words[i].hashCode(), 30), pcm);
            listener.onResult(new RecognizerResult(result(i + 1, false, words[i])), false);
        }
        String audioPath = mParams.get("asr_audio_path");
        if (!TextUtils.isEmpty(audioPath)) {
            try {
                Tone.write(audioPath, new byte[0], Tone.pcm(TextUtils.join("", words)));
            } catch (IOException e) {
                listener.onError(new SpeechError(10102, "音频保存失败"));
            }
        }
        String last = words[words.length - 1];
        listener.onResult(new RecognizerResult("1".equals(mParams.get("asr_ptt"))
                ? result(words.length, true, last, "。") : result(words.length, true, last)), true);
        listener.onEndOfSpeech();
        mListener = null;
    }

    /** A result in the SDK's shape: each word in ws, its candidates in cw, the text in w. */
    private static String result(int sn, boolean last, String... words) {
        try {
            JSONArray ws = new JSONArray();
            for (String word : words) {
                ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word).put("sc", 0))));
            }
            return new JSONObject().put("sn", sn).put("ls", last).put("ws", ws).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the speech SDK's synthesizer, which cannot be had: a speaker. It writes the spoken
 * audio as a WAV file to tts_audio_path and prints one line of what it spoke, with which voice and
 * engine, and where.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeechSynthesizer extends Parameterized {

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        if (listener != null) {
            listener.onInit(0);
        }
        return new SpeechSynthesizer();
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        listener.onSpeakBegin();
        byte[] pcm = Tone.pcm(text);
        String path = mParams.get("tts_audio_path");
        if (!TextUtils.isEmpty(path)) {
            try {
                Tone.write(path, wavHeader(pcm.length), pcm);
            } catch (IOException e) {
                listener.onCompleted(new SpeechError(10102, "音频保存失败"));
                return 10102;
            }
        }
        listener.onSpeakProgress(100, 0, text.length());
        System.out.println("speaker: spoke \"" + text + "\" with voice_name=\"" + mParams.get("voice_name")
                + "\" on engine_type=" + mParams.get("engine_type") + ", audio " + path);
        listener.onCompleted(null);
        return 0;
    }

    private static byte[] wavHeader(int dataLength) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(Tone.SAMPLE_RATE).putInt(Tone.SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLength);
        return header.array();
    }
}

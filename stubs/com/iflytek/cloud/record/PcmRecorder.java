/*
 * Stand-in for the speech SDK's PCM recorder, which cannot be had: the microphone. It plays the
 * 16-bit PCM file that the caller's side handed it (setAudioFile) into the listener, in buffers of
 * interval milliseconds.
 */
package com.iflytek.cloud.record;

import com.iflytek.cloud.SpeechError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PcmRecorder {

    public interface PcmRecordListener {
        void onRecordBuffer(byte[] data, int offset, int length);

        void onError(SpeechError error);

        void onRecordStarted(boolean started);

        void onRecordReleased();
    }

    private static File sAudioFile;

    private final int mBufferSize;
    private PcmRecordListener mListener;

    public PcmRecorder(int sampleRate, int interval) {
        mBufferSize = sampleRate * 2 * interval / 1000;
    }

    /** What the microphone will hear: a 16-bit PCM file, or null for none. */
    public static void setAudioFile(File file) {
        sAudioFile = file;
    }

    public void startRecording(PcmRecordListener listener) throws SpeechError {
        File file = sAudioFile;
        if (file == null || !file.isFile()) {
            throw new SpeechError(20006, "录音失败");
        }
        mListener = listener;
        listener.onRecordStarted(true);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[mBufferSize];
            int n;
            while ((n = in.readNBytes(buffer, 0, buffer.length)) > 0) {
                listener.onRecordBuffer(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new SpeechError(20006, "录音失败: " + e.getMessage());
        }
    }

    public void stopRecord(boolean release) {
        if (mListener != null && release) {
            mListener.onRecordReleased();
            mListener = null;
        }
    }
}

/*
 * Part of the speech SDK stand-in: the audio that the microphone hears or the speaker plays for a
 * text, 16 kHz 16-bit mono PCM, 200 ms of a tone for each character.
 */
package com.iflytek.cloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class Tone {

    static final int SAMPLE_RATE = 16000;
    private static final int SAMPLES_PER_CHAR = SAMPLE_RATE / 5;

    static byte[] pcm(String text) {
        byte[] pcm = new byte[text.length() * SAMPLES_PER_CHAR * 2];
        for (int c = 0; c < text.length(); c++) {
            double frequency = 200 + text.charAt(c) % 600;
            for (int i = 0; i < SAMPLES_PER_CHAR; i++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
                int at = (c * SAMPLES_PER_CHAR + i) * 2;
                pcm[at] = (byte) sample;
                pcm[at + 1] = (byte) (sample >> 8);
            }
        }
        return pcm;
    }

    static void write(String path, byte[] header, byte[] pcm) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header);
            out.write(pcm);
        }
    }
}

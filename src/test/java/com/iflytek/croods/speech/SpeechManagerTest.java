/*
 * Tests SpeechManager's voiceprint flow: enrol, verify, delete and query. IdentityListener results
 * go into answers as JSON text, and errors go in as "error <code>". speak points PcmRecorder at a
 * file of generated PCM, starts the recorder, stops the verifier and parses the newest answer.
 * IdentityVerifier keeps its models in a static map that all verifiers share, so init gives each
 * test a fresh auth id to keep models from earlier tests out of the way.
 */
package com.iflytek.croods.speech;

import android.os.Bundle;

import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.IdentityResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.record.PcmRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpeechManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds answers in arrival order; speak removes each one it reads, so later indexes start
     * again at 0.
     */
    private final List<String> answers = new ArrayList<>();
    private final IdentityListener listener = new IdentityListener() {
        @Override
        public void onResult(IdentityResult result, boolean islast) {
            answers.add(result.getResultString());
        }

        @Override
        public void onError(SpeechError error) {
            answers.add("error " + error.getErrorCode());
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };
    private SpeechManager manager;
    private SpeechParam param;

    @Before
    public void init() {
        // The manager comes from getInstance and is initialised again before every test.
        manager = SpeechManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), "test");
        param = new SpeechParam();
        // nanoTime makes the auth id unique, so the shared model map holds no model for it yet.
        param.setAuthId("user-" + System.nanoTime());
    }

    /**
     * Byte i is i*seed cut to 8 bits; for example, with seed 3, i=100 gives 300, which is stored
     * as 44. Different seeds therefore give different audio.
     */
    private File audio(int seed) throws Exception {
        byte[] pcm = new byte[6400];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * seed);
        }
        File file = folder.newFile();
        Files.write(file.toPath(), pcm);
        return file;
    }

    /**
     * Takes the last answer off the list, so only answers not yet read remain.
     */
    private JSONObject speak(File audio) throws Exception {
        PcmRecorder.setAudioFile(audio);
        manager.startRecoder();
        manager.stopIsv();
        return new JSONObject(answers.remove(answers.size() - 1));
    }

    @Test
    public void enrolVerifyAndDelete() throws Exception {
        File voice = audio(3);
        manager.registerIsv(listener, param, "12345678");
        // Working starts at registration, before any audio, and ends once the result is answered.
        assertTrue(manager.isIsvStart());
        assertEquals(1, speak(voice).getInt("suc"));
        assertFalse(manager.isIsvStart());

        manager.veryfyIsv(listener, param, "12345678");
        // The same audio and password match the enrolled model, which is made of the ptxt and the
        // audio; audio from another seed does not match.
        assertEquals("accepted", speak(voice).getString("decision"));
        manager.veryfyIsv(listener, param, "12345678");
        assertEquals("rejected", speak(audio(5)).getString("decision"));

        // speak has removed every earlier answer, so the delete and query replies are at indexes 0
        // and 1.
        manager.deleteModel(listener, param);
        manager.queryModel(listener, param);
        assertEquals(true, new JSONObject(answers.get(0)).getBoolean("deleted"));
        assertEquals(false, new JSONObject(answers.get(1)).getBoolean("exists"));
    }

    @Test
    public void initAfterDestroyGetsAWorkingVerifier() throws Exception {
        // IdentityVerifier.execute answers 21001 after destroy, so a plain query result here shows
        // that init made a working verifier again.
        manager.destroy();
        manager.init(RuntimeEnvironment.getApplication(), "test");
        manager.queryModel(listener, param);
        assertEquals(false, new JSONObject(answers.get(0)).getBoolean("exists"));
    }

    @Test
    public void buffersCarryRgnOnEnrolAndPtxtOnVerifyAndAnotherSstDropsThem() throws Exception {
        File voice = audio(7);
        param.setRgn(3);
        manager.registerIsv(listener, param, "1111");
        // rgn comes back as the text "3" because the enrol result repeats the value passed when
        // the audio was written.
        assertEquals("3", speak(voice).getString("rgn"));

        manager.veryfyIsv(listener, param, "2222");
        // The voice is the same, but a different password changes ptxt, so the model does not
        // match.
        assertEquals("rejected", speak(voice).getString("decision"));

        manager.veryfyIsv(listener, param, "1111");
        // With sst changed to train, the audio is expected not to reach the verifier: 10118 is
        // what stopWrite answers when no audio was written.
        SpeakerVerifier.createVerifier(null, null).setParameter("sst", "train");
        PcmRecorder.setAudioFile(voice);
        manager.startRecoder();
        manager.stopIsv();
        assertEquals("error 10118", answers.get(0));
    }
}

/*
 * Exercises the voiceprint calls of SpeechManager in a fixed order. It lists passwords and
 * generates one, enrols with the enrolment audio and queries the model, verifies once with the
 * same audio and once with the other audio, starts and cancels a verification, then deletes the
 * model and queries it again. Each asynchronous call gets a printer listener labelled with the
 * call, and record() feeds a file as microphone input between starting and ending a session.
 */
import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.IdentityListener;
import com.iflytek.cloud.IdentityResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.record.PcmRecorder;
import com.iflytek.croods.speech.SpeechManager;
import com.iflytek.croods.speech.SpeechParam;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Voiceprint through SpeechManager, as a caller of the library uses it: -DauthId=ID, -Dpcm=FILE
 * (the enrolment audio, 16 kHz 16-bit PCM) and -Dverify=FILE (other audio). Each answer to the
 * IdentityListener is printed. Run by the README's command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceprintExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        SpeechManager manager = SpeechManager.getInstance();
        manager.init(context, "example");
        SpeechParam param = new SpeechParam();
        // All calls share this one SpeechParam, which carries the authId property.
        param.setAuthId(System.getProperty("authId"));
        File enrol = new File(System.getProperty("pcm"));
        File other = new File(System.getProperty("verify"));

        manager.getPasswordList(printer("getPasswordList"), param);
        // The eight-character password generated here is used for enrolment and for every
        // verification.
        String password = manager.generatePassword(8);
        System.out.println("generatePassword(8) " + password);

        manager.registerIsv(printer("registerIsv"), param, password);
        System.out.println("isIsvStart " + manager.isIsvStart());
        record(manager, enrol);
        manager.queryModel(printer("queryModel"), param);

        manager.veryfyIsv(printer("veryfyIsv " + enrol.getName()), param, password);
        record(manager, enrol);
        manager.veryfyIsv(printer("veryfyIsv " + other.getName()), param, password);
        record(manager, other);

        // No audio is recorded for this verification; cancelIsv follows straight away, and
        // isIsvStart is printed after it.
        manager.veryfyIsv(printer("veryfyIsv, then cancelIsv"), param, password);
        manager.cancelIsv();
        System.out.println("isIsvStart " + manager.isIsvStart());

        manager.deleteModel(printer("deleteModel"), param);
        manager.queryModel(printer("queryModel"), param);
    }

    /** The user speaks the audio of the file into the microphone; then the input ends. */
    private static void record(SpeechManager manager, File audio) {
        // The file is set before startRecoder so that the recording which follows uses it.
        PcmRecorder.setAudioFile(audio);
        manager.startRecoder();
        manager.stopIsv();
        System.out.println("isIsvStart " + manager.isIsvStart());
    }

    /**
     * Prints every result and error under the call's label, whether or not it is the last one;
     * events are ignored.
     */
    private static IdentityListener printer(String call) {
        return new IdentityListener() {
            @Override
            public void onResult(IdentityResult result, boolean islast) {
                System.out.println(call + " -> " + result.getResultString());
            }

            @Override
            public void onError(SpeechError error) {
                System.out.println(call + " -> error " + error.getPlainDescription(true));
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            }
        };
    }
}

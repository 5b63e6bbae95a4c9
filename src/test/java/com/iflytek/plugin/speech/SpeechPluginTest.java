/*
 * Tests SpeechPlugin dictation (startIat, stopIat), its release on a page change, speech
 * synthesis, and SpeechUtils.parseIatResult. SpeechRecognizer.hear feeds text to the recognizer,
 * and the replies arrive in PluginTestCase's queue. When RECORD_AUDIO has not been granted,
 * startIat asks for it, and answerPermission answers the request through the engine. Partial
 * results come as RUNNING replies, and the last one comes as 10000.
 */
package com.iflytek.plugin.speech;

import android.Manifest;
import android.content.pm.PackageManager;

import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.croods.speech.SpeechUtils;
import com.iflytek.hydra.framework.bridge.JsResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import support.PluginTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SpeechPluginTest extends PluginTestCase {

    private static final String[] RECORD = {Manifest.permission.RECORD_AUDIO};

    private SpeechPlugin plugin;

    @Before
    public void createPlugin() {
        plugin = new SpeechPlugin(engine);
    }

    /**
     * The grant is also made in the shadow application, so that a later permission check agrees
     * with the result. The engine is then given the request code the activity recorded.
     */
    private void answerPermission(int result) {
        assertEquals(RECORD[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(RECORD);
        }
        engine.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, RECORD, new int[]{result});
    }

    @Test
    public void dictationAfterGrantRepliesVolumesPartialsAndLastResultWithSavedAudio() throws Exception {
        plugin.startIat(message("startIat", "{\"isSave\": true}"));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        // As expected below, the first two words arrive as RUNNING partials and the last one as
        // the final reply, ending in a full stop because hasDot was not turned off.
        SpeechRecognizer.hear("今天 天气 很好");

        StringBuilder partials = new StringBuilder();
        Reply reply = nextReply();
        // The first reply carries only a volume above 0.
        assertTrue(new JSONObject(reply.text).getInt("volum") > 0);
        // optString gives "" for replies without a result, so volume-only replies add nothing.
        for (; reply.code == JsResult.RUNNING; reply = nextReply()) {
            partials.append(new JSONObject(reply.text).optString("result"));
        }
        assertEquals("今天天气", partials.toString());
        JSONObject last = new JSONObject(reply.text);
        assertEquals(10000, reply.code);
        assertEquals("很好。", last.getString("result"));
        // isSave true adds audioPath, which points to a non-empty file.
        assertTrue(new File(last.getString("audioPath")).length() > 0);
    }

    @Test
    public void dictationWithoutDotOrSaveGivesBareTextAndNoAudioPath() throws Exception {
        // Granting before startIat means no request is made, so answerPermission is not used here.
        shadowOf(activity.getApplication()).grantPermissions(RECORD);
        plugin.startIat(message("startIat", "{\"hasDot\": false}"));
        SpeechRecognizer.hear("下雨");
        Reply reply = nextReply();
        assertEquals(10000, reply.code);
        // Without hasDot or isSave, the single reply holds volume 0, the bare text and no
        // audioPath.
        assertEquals("{\"volum\":0,\"result\":\"下雨\"}", reply.text);
    }

    @Test
    public void deniedPermissionAnswers60001() throws Exception {
        plugin.startIat(message("startIat", "{}"));
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A denial answers 60001, and speech heard afterwards must give no reply.
        assertEquals(60001, nextReply().code);
        SpeechRecognizer.hear("没有 授权");
        assertNoReply();
    }

    @Test
    public void stopIatAnswersSuccessAndStopsTheRecognizer() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(RECORD);
        plugin.startIat(message("startIat", "{}"));
        plugin.stopIat(message("stopIat", "{}"));
        // stopIat answers SUCCESS at once, and text heard later gives nothing.
        assertEquals(JsResult.SUCCESS, nextReply().code);
        SpeechRecognizer.hear("停止 之后");
        assertNoReply();
    }

    @Test
    public void pageChangedReleasesTheRecognizerUntilTheNewPageCalls() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(RECORD);
        plugin.startIat(message("startIat", "{}"));
        // After a page change the recognizer no longer answers until a new startIat sets it up
        // again.
        plugin.onPageChanged("next.html");
        SpeechRecognizer.hear("换页 之后");
        assertNoReply();
        // the new page's dictation sets the recognizer up again
        plugin.startIat(message("startIat", "{\"hasDot\": false}"));
        SpeechRecognizer.hear("新页");
        assertEquals("新页", new JSONObject(nextReply().text).getString("result"));
    }

    @Test
    public void speakUsesTheVoiceOnlyOnTheCloudEngine() throws Exception {
        // The lines checked below are read from System.out, so the stream is swapped for a UTF-8
        // buffer and restored in finally so that later output is not lost.
        PrintStream out = System.out;
        ByteArrayOutputStream spoken = new ByteArrayOutputStream();
        System.setOut(new PrintStream(spoken, true, "UTF-8"));
        try {
            plugin.speak(message("speak", "{\"text\": \"你好世界\", \"engineType\": \"cloud\", \"voicer\": \"xiaofeng\"}"));
            assertEquals(JsResult.SUCCESS, nextReply().code);
            plugin.speak(message("speak", "{\"text\": \"你好\", \"engineType\": \"local\", \"voicer\": \"xiaofeng\"}"));
            assertEquals(JsResult.SUCCESS, nextReply().code);
        } finally {
            System.setOut(out);
        }
        String lines = spoken.toString("UTF-8");
        assertTrue(lines, lines.contains("spoke \"你好世界\" with voice_name=\"xiaofeng\" on engine_type=cloud"));
        // On the local engine the voice name is empty even though a voicer was given.
        assertTrue(lines, lines.contains("spoke \"你好\" with voice_name=\"\" on engine_type=local"));
    }

    @Test
    public void parseIatResultJoinsTheFirstCandidateOfEachWord() {
        // Only the first candidate "w" of each "cw" is joined, so "今天" is used and "金天" is
        // dropped.
        assertEquals("今天。", SpeechUtils.parseIatResult(
                "{\"ws\":[{\"cw\":[{\"w\":\"今天\"},{\"w\":\"金天\"}]},{\"cw\":[{\"w\":\"。\"}]}]}"));
        // A word with an empty candidate list adds nothing.
        assertEquals("今天", SpeechUtils.parseIatResult("{\"ws\":[{\"cw\":[{\"w\":\"今天\"}]},{\"cw\":[]}]}"));
        // Without "ws" the result is an empty string; a null would fail here with an exception.
        assertFalse(SpeechUtils.parseIatResult("{}").length() > 0);
    }
}

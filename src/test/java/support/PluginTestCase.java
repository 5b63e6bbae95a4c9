/*
 * Before each test, a Robolectric Activity and a HydraEngine are built; the engine's reply
 * callback queues each code and text as a Reply. Tests call plugin methods and then take replies
 * in order with nextReply, or use assertNoReply to check that none came. startServer runs
 * BackendServer at the manifest's gateway address, and stopServer shuts it down after the test if
 * it was started.
 */
package support;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.evvador.collect.api.HydraGatewayApp;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.mobilex.utils.ManifestUtils;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import server.BackendServer;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for a test: an Activity and the engine, whose page keeps the replies in order. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {

    /**
     * One answer the engine gave the page: its result code and its text.
     */
    public static class Reply {
        public final int code;
        public final String text;

        Reply(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }

    /**
     * A blocking queue because replies can come from background threads while the test thread
     * polls.
     */
    protected final BlockingQueue<Reply> replies = new LinkedBlockingQueue<>();
    protected Activity activity;
    protected HydraEngine engine;
    private BackendServer mServer;

    @Before
    public void setUpHost() {
        // Storage is reported as mounted, so code that checks the storage state finds it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback keeps only the code and text and ignores which message is being answered.
        engine = new HydraEngine(activity, (message, code, text) -> replies.add(new Reply(code, text)));
    }

    @After
    public void stopServer() {
        // Tests that never call startServer leave this null.
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** Starts the back-end stand-in on the gateway address of the manifest. */
    protected String startServer(File files) throws Exception {
        // The gateway URL is read from the manifest's meta-data; null is the default when the key
        // is missing.
        String gateway = ManifestUtils.getMetaDataValue(activity, HydraGatewayApp.GATEWAY_URL_KEY, null);
        mServer = BackendServer.start(gateway, files);
        return gateway;
    }

    /**
     * Every message uses the plugin name "plugin"; text that is not a JSON object throws
     * JSONException.
     */
    protected static JsMessage message(String action, String json) throws JSONException {
        return new JsMessage("plugin", action, new JSONObject(json));
    }

    /** The next reply, while the main looper and background work run (10 s at most). */
    protected Reply nextReply() throws InterruptedException {
        // 500 rounds of 20 ms allow about 10 s. Idling first runs main-looper work that may post
        // the reply.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Reply reply = replies.poll(20, TimeUnit.MILLISECONDS);
            if (reply != null) {
                return reply;
            }
        }
        // A missing reply fails the test instead of returning null.
        throw new AssertionError("no reply");
    }

    protected void assertNoReply() throws InterruptedException {
        // One idle pass, then a 300 ms wait; any reply in that time fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(replies.poll(300, TimeUnit.MILLISECONDS));
    }
}

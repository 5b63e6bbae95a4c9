/*
 * Drives the plug-ins through a scripted session on a Robolectric Activity. The test method reads
 * a JSON array of steps, starts the backend server, then builds one engine and six plug-ins keyed
 * by name. Each step is echoed, applied by run(JSONObject) as a plug-in call or as a user or
 * system answer, and followed by settle(), which idles the main looper and calls observe() until
 * output goes quiet. observe() turns new permission requests, dialogs, toasts and started
 * activities into printed lines, and records which plug-in opened a file chooser so that a later
 * pick step can answer it.
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.evvador.collect.api.HydraGatewayApp;
import com.evvador.collect.plugin.IBFileGatewayPlugin;
import com.evvador.collect.plugin.IBFilePlugin;
import com.evvador.collect.plugin.IBGatewayPlugin;
import com.evvador.collect.plugin.IBHttpPlugin;
import com.evvador.collect.plugin.ThirdAppPlugin;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.mobilex.utils.ManifestUtils;
import com.iflytek.plugin.speech.SpeechPlugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import support.DataProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: builds an Activity, the engine and the six plug-ins as the host framework does,
 * then runs the steps of the calls file (-Dcalls=FILE) in order and prints one line for each thing
 * that the page or the user would see. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * settle() ends once no new line has been printed for this long, or after MAX_WAIT_MS in all,
     * whichever comes first.
     */
    private static final long QUIET_MS = 400;
    private static final long MAX_WAIT_MS = 15000;

    /**
     * Holds every printed line so settle() can tell from its size whether anything new happened;
     * it has its own lock so the engine's reply callback can print from any thread.
     */
    private final List<String> mLines = new ArrayList<>();
    /**
     * Keyed by the name a step gives in its plugin field; insertion order fixes the order in which
     * pageChanged reaches the plug-ins.
     */
    private final Map<String, HydraPlugin> mPlugins = new LinkedHashMap<>();
    private Activity mActivity;
    private HydraEngine mEngine;
    /**
     * Holds the plug-in of the latest call step; it is set before the call so observe() can credit
     * that plug-in with any chooser the call starts.
     */
    private HydraPlugin mLastCalled;
    /**
     * Holds the plug-in that receives the next pick step's result; it is null when no chooser is
     * open.
     */
    private HydraPlugin mChooserStarter;
    /**
     * Counts of dialogs and toasts already printed, used as indexes so each one is printed once.
     */
    private int mDialogsSeen;
    private int mToastsSeen;
    /**
     * Compared by identity with the latest permission request so the same request is printed only
     * once.
     */
    private Object mPermissionSeen;

    @Test
    public void run() throws Exception {
        // The calls system property gives the path, and the file must hold a JSON array of step
        // objects encoded as UTF-8.
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server listens at the address from the manifest meta-data key that HydraGatewayApp
        // also reads, and it serves from example/files.
        BackendServer server = BackendServer.start(ManifestUtils.getMetaDataValue(mActivity, HydraGatewayApp.GATEWAY_URL_KEY, null),
                new File("example/files"));
        try {
            // Every answer the engine sends to the page is printed as reply plugin.action code
            // text.
            mEngine = new HydraEngine(mActivity, (message, code, text) -> print("reply " + message.plugin + "." + message.action + " " + code + " " + text));
            mPlugins.put("SpeechPlugin", new SpeechPlugin(mEngine));
            mPlugins.put("IBHttpPlugin", new IBHttpPlugin(mEngine));
            mPlugins.put("IBGatewayPlugin", new IBGatewayPlugin(mEngine));
            mPlugins.put("IBFileGatewayPlugin", new IBFileGatewayPlugin(mEngine));
            mPlugins.put("IBFilePlugin", new IBFilePlugin(mEngine));
            mPlugins.put("ThirdAppPlugin", new ThirdAppPlugin(mEngine));
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                print("> " + step);
                run(step);
                // Waiting after each step keeps that step's output ahead of the next step's echo
                // line.
                settle();
            }
        } finally {
            // Runs even when a step throws, so the server does not outlive the run.
            server.stop();
        }
    }

    /**
     * The first key found decides the kind of step, checked in the order plugin, permission, pick,
     * click, speech, pageChanged; a step with none of these keys does nothing.
     */
    private void run(JSONObject step) throws Exception {
        if (step.has("plugin")) {
            String name = step.getString("plugin");
            String action = step.getString("action");
            mLastCalled = mPlugins.get(name);
            // A missing parameters field, or one that is not an object, becomes an empty object.
            JsMessage message = new JsMessage(name, action, step.optJSONObject("parameters") == null ? new JSONObject() : step.getJSONObject("parameters"));
            try {
                // The action names a public method of the plug-in's class that takes one
                // JsMessage; a missing method, or an exception thrown inside it, is printed
                // instead of ending the run.
                mLastCalled.getClass().getMethod(action, JsMessage.class).invoke(mLastCalled, message);
            } catch (NoSuchMethodException e) {
                print("no action " + name + "." + action + "(JsMessage)");
            } catch (InvocationTargetException e) {
                print("error " + name + "." + action + ": " + e.getCause());
            }
        } else if (step.has("permission")) {
            // Answers the latest permission request the Activity made. Granting also marks the
            // permissions as granted in the application so later checks pass, and the engine then
            // gets one result per requested permission, all granted or all denied.
            ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
            boolean grant = "grant".equals(step.getString("permission"));
            if (grant) {
                shadowOf(mActivity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            mEngine.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (step.has("pick")) {
            // Delivers a chooser result with request code 1 to the plug-in that observe()
            // recorded. A null pick cancels and a string is the chosen URI; an optional data field
            // registers a provider for the URI's authority that answers with that text.
            if (mChooserStarter == null) {
                print("no chooser open");
            } else if (step.isNull("pick")) {
                mChooserStarter.onActivityResult(1, Activity.RESULT_CANCELED, null);
            } else {
                Uri uri = Uri.parse(step.getString("pick"));
                if (step.has("data")) {
                    ShadowContentResolver.registerProviderInternal(uri.getAuthority(), new DataProvider(step.getString("data")));
                }
                mChooserStarter.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
            }
            // Cleared after every pick, so a second pick without a new chooser prints no chooser
            // open.
            mChooserStarter = null;
        } else if (step.has("click")) {
            // Acts only on the latest alert dialog, and only while it is showing; click positive
            // presses the positive button and any other value presses the negative one.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null || !dialog.isShowing()) {
                print("no dialog on screen");
                return;
            }
            dialog.getButton("positive".equals(step.getString("click")) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        } else if (step.has("speech")) {
            // The text is handed to the recognizer as if it were spoken.
            SpeechRecognizer.hear(step.getString("speech"));
        } else if (step.has("pageChanged")) {
            // Every plug-in is told of the page change, not just the last one called.
            for (HydraPlugin plugin : mPlugins.values()) {
                plugin.onPageChanged(step.getString("pageChanged"));
            }
        }
    }

    /** Lets the main looper and background work run until nothing new is seen for a while (bounded). */
    private void settle() throws InterruptedException {
        // Each pass idles the main looper, prints what appeared, and sleeps 20 ms so background
        // work can make progress.
        long end = System.currentTimeMillis() + MAX_WAIT_MS;
        long quietSince = System.currentTimeMillis();
        // Starting at -1 makes the first pass always reset quietSince, so the quiet window counts
        // from after the first idle.
        int seen = -1;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < QUIET_MS) {
            shadowOf(Looper.getMainLooper()).idle();
            observe();
            synchronized (mLines) {
                if (mLines.size() != seen) {
                    seen = mLines.size();
                    quietSince = System.currentTimeMillis();
                }
            }
            Thread.sleep(20);
        }
    }

    /** Prints the permission requests, dialogs, toasts and started activities that appeared. */
    private void observe() {
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        if (request != null && request != mPermissionSeen) {
            mPermissionSeen = request;
            print("permission request " + String.join(",", request.requestedPermissions) + " code " + request.requestCode);
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks only the dialogs shown since the last pass; for an alert dialog the line holds the
        // title, the message and both button labels.
        for (; mDialogsSeen < dialogs.size(); mDialogsSeen++) {
            Dialog dialog = dialogs.get(mDialogsSeen);
            StringBuilder line = new StringBuilder("dialog ");
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                line.append('"').append(shadow.getTitle()).append("\" \"").append(shadow.getMessage()).append("\" buttons");
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    // A missing or hidden button prints as [], so a dialog with only a positive
                    // button ends in [label] [].
                    line.append(" [").append(button == null || button.getVisibility() != android.view.View.VISIBLE ? "" : button.getText()).append(']');
                }
            }
            print(line.toString());
        }
        for (; mToastsSeen < ShadowToast.shownToastCount(); mToastsSeen++) {
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        // Drains the queue of started activities so each is printed once; permission-request
        // intents are skipped because the request itself was printed above.
        while ((started = shadowOf(mActivity).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue; // printed as the permission request
            }
            if (Intent.ACTION_GET_CONTENT.equals(started.getAction())) {
                // A content chooser started during a call step is credited to that step's plug-in,
                // which the next pick step answers.
                mChooserStarter = mLastCalled;
            }
            StringBuilder line = new StringBuilder("activity " + started.getAction() + " " + started.getData() + " " + started.getType());
            if (started.getData() != null && "content".equals(started.getData().getScheme())) {
                // the file provider's "download" path is the app's own files folder
                line.append(" size ").append(new File(mActivity.getFilesDir(), started.getData().getLastPathSegment()).length());
            }
            print(line.toString());
        }
    }

    /**
     * Every line is both stored for settle() and written to standard output.
     */
    private void print(String line) {
        synchronized (mLines) {
            mLines.add(line);
        }
        System.out.println(line);
    }
}

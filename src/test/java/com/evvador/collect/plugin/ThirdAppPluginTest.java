/*
 * Tests ThirdAppPlugin.updateApp. With versionCode 1.0.0 the reply is isNeedUpdate false and no
 * dialog appears. With 2.0.0 the reply is true, and a dialog shows versionDesc; its positive
 * button downloads fileUrl from the back-end server, which serves the temporary folder. The test
 * then polls until an install intent is started. A file the server lacks ends the progress dialog
 * and starts nothing, and with no active network the reply code is 10003.
 */
package com.evvador.collect.plugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import support.PluginTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ThirdAppPluginTest extends PluginTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anotherVersionDownloadsAndInstallsTheApk() throws Exception {
        // 12345 zero bytes give the file a known size, which is checked against the downloaded
        // copy at the end.
        Files.write(folder.newFile("app.apk").toPath(), new byte[12345]);
        // The server serves the temporary folder's root, so the "/app.apk" path below reaches the
        // file just written.
        String gateway = startServer(folder.getRoot());
        ThirdAppPlugin plugin = new ThirdAppPlugin(engine);

        plugin.updateApp(message("updateApp", "{\"versionCode\": \"1.0.0\"}"));
        assertEquals("{\"isNeedUpdate\":false}", nextReply().text);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        plugin.updateApp(message("updateApp", "{\"versionCode\": \"2.0.0\", \"versionDesc\": \"修复\", \"fileUrl\": \"" + gateway + "/app.apk\"}"));
        assertEquals("{\"isNeedUpdate\":true}", nextReply().text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复", shadowOf(dialog).getMessage());
        // The click starts the download; the install intent comes later from background work, so
        // it is polled for.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent install = null;
        // Each round runs the main looper's pending work, then looks for a started activity: at
        // most 500 rounds of 20 ms, about 10 s.
        for (int i = 0; i < 500 && install == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the package is kept in the app's own files, which no other app can write
        assertEquals("content://com.evvador.collect.fileprovider/download/channelWe.apk", install.getData().toString());
        // The saved copy has the served size, so the whole body was written.
        assertEquals(12345, new File(activity.getFilesDir(), "channelWe.apk").length());

        // The server has no missing.apk, so this download is expected to fail; the isNeedUpdate
        // reply is only consumed.
        plugin.updateApp(message("updateApp", "{\"versionCode\": \"2.0.0\", \"fileUrl\": \"" + gateway + "/missing.apk\"}"));
        nextReply();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The latest dialog after the click is the progress dialog, and the loop waits, for up to
        // about 10 s, until it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A failed download must not lead to an install intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkAnswers10003() throws Exception {
        // A null active network makes the connectivity check see no network at all.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new ThirdAppPlugin(engine).updateApp(message("updateApp", "{\"versionCode\": \"2.0.0\"}"));
        assertEquals(10003, nextReply().code);
    }
}

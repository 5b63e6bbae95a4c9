/*
 * Tests the gateway plug-ins against a backend served from a temporary folder, reading each
 * plug-in's answer with nextReply. Code 10000 marks success, and data() unwraps the data object of
 * a successful reply. The tests expect 99998 for an empty path, and 99999 for refused or
 * unreadable payloads and for an upload with no network. The last test calls the static
 * responseToJSON helpers directly on hand-built responses.
 */
package com.evvador.collect.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.content.Context;

import com.evvador.collect.utils.IBImageUtils;
import com.evvador.collect.utils.Md5CaculateUtil;
import com.evvador.collect.utils.secure.SecureUtil;
import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import support.PluginTestCase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class GatewayPluginsTest extends PluginTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startBackend() throws Exception {
        // Each test gets a new backend serving its own temporary folder.
        startServer(folder.getRoot());
    }

    private JSONObject data(Reply reply) throws Exception {
        // The reply text is the assertion message, so a failing code shows what the plug-in
        // answered.
        assertEquals(reply.text, 10000, reply.code);
        return new JSONObject(reply.text).getJSONObject("data");
    }

    @Test
    public void gatewayRequestEncryptsByPath() throws Exception {
        IBGatewayPlugin plugin = new IBGatewayPlugin(engine);
        // The same payload goes through three path kinds, and id 7 must come back every time, so
        // the round trip must hold whichever prefix the path has.
        for (String path : new String[]{"/cloud-api/user", "/public/notice", "/api/list"}) {
            plugin.request(message("request", "{\"path\": \"" + path + "\", \"parameter\": {\"data\": \"{\\\"userKey\\\":\\\"uk\\\",\\\"id\\\":7}\"}}"));
            assertEquals(7, data(nextReply()).getInt("id"));
        }
        // An empty path is answered with 99998 rather than a thrown exception.
        plugin.request(message("request", "{\"path\": \"\", \"parameter\": {\"data\": \"{\\\"id\\\":7}\"}}"));
        assertEquals(99998, nextReply().code);
        // A payload already shaped as key, value and sign that cannot be decrypted is refused with
        // 99999 and that message.
        plugin.request(message("request", "{\"path\": \"/public/x\", \"parameter\": {\"data\": \"{\\\"key\\\":\\\"a\\\",\\\"value\\\":\\\"b\\\",\\\"sign\\\":\\\"c\\\"}\"}}"));
        Reply refused = nextReply();
        assertEquals(99999, refused.code);
        assertEquals("数据无法解密", refused.text);
    }

    @Test
    public void fileGatewayUploadsEachFileWithTheFirstFilesMd5() throws Exception {
        File first = folder.newFile("a.txt");
        File second = folder.newFile("b.bin");
        Files.write(first.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(second.toPath(), new byte[]{0, 1, 2, 3});
        // Two files go up under the part name file, and the backend echoes what it received.
        new IBFileGatewayPlugin(engine).request(message("request", "{\"path\": \"/cloud-api/upload\", \"fileName\": \"file\", \"files\": [\""
                + first + "\", \"" + second + "\"], \"data\": \"{\\\"userKey\\\":\\\"uk\\\"}\"}"));
        Reply reply = nextReply();
        // The data carries the first file's MD5, while each echoed part keeps its own name, size
        // and MD5; b.bin is 4 bytes.
        assertEquals(Md5CaculateUtil.md5ForFile(first), data(reply).getString("md5"));
        JSONObject sent = new JSONObject(reply.text).getJSONObject("files").getJSONArray("file").getJSONObject(1);
        assertEquals("b.bin", sent.getString("name"));
        assertEquals(4, sent.getInt("size"));
        assertEquals(Md5CaculateUtil.md5ForFile(second), sent.getString("md5"));
    }

    @Test
    public void imageUploadSendsTheCompressedImage() throws Exception {
        File image = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes a 40 by 30 JPEG at quality 90.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        IBFilePlugin plugin = new IBFilePlugin(engine);
        plugin.uploadFile(message("uploadFile", "{\"path\": \"/upload\", \"filePath\": \"" + image + "\", \"data\": \"{\\\"kind\\\":\\\"id\\\"}\"}"));
        // The expected length is that of the decoded image recompressed at quality 80, so the
        // plug-in must send the recompressed bytes, not the file as it stands.
        byte[] compressed = IBImageUtils.compressImage(BitmapFactory.decodeFile(image.getPath()));
        assertEquals(compressed.length, data(nextReply()).getJSONObject("uploadFile").getInt("length"));
        // an upload that the server refuses answers an error
        plugin.uploadFile(message("uploadFile", "{\"path\": \"/upload\", \"filePath\": \"" + image + "\", \"data\": \"{\\\"key\\\":\\\"a\\\",\\\"value\\\":\\\"b\\\",\\\"sign\\\":\\\"c\\\"}\"}"));
        assertEquals(99999, nextReply().code);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the upload is answered with 99999.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        plugin.uploadFile(message("uploadFile", "{\"path\": \"/upload\", \"filePath\": \"" + image + "\", \"data\": \"{}\"}"));
        assertEquals(99999, nextReply().code);
    }

    @Test
    public void responseToJsonDecryptsByTheAnswersShape() throws Exception {
        String data = "{\"id\":7}";
        ApiResponse sealed = response(SecureUtil.encrypt(new JSONObject(data)).toString());
        ApiResponse sealed2 = response(SecureUtil.encrypt2(new JSONObject(data), "uk").toString());
        ApiResponse garbage = response("<html>");
        // Both sealed forms decrypt on an /api path. Plain JSON is accepted only on a /public path
        // and gives {} on /api, as does text that is not JSON.
        assertEquals(data, IBGatewayPlugin.responseToJSON(sealed, "/api"));
        assertEquals(data, IBGatewayPlugin.responseToJSON(sealed2, "/api"));
        assertEquals(data, IBGatewayPlugin.responseToJSON(response(data), "/public/x"));
        assertEquals("{}", IBGatewayPlugin.responseToJSON(garbage, "/api"));
        assertEquals("{}", IBGatewayPlugin.responseToJSON(response(data), "/api"));
        // The file gateway variant takes no path and decrypts both sealed forms.
        assertEquals(data, IBFileGatewayPlugin.responseToJSON(sealed));
        assertEquals(data, IBFileGatewayPlugin.responseToJSON(sealed2));
        assertEquals("{}", IBFileGatewayPlugin.responseToJSON(garbage));
    }

    private static ApiResponse response(String body) {
        // Builds a status 200 response with the body as UTF-8 bytes.
        return new ApiResponse(200, body.getBytes(StandardCharsets.UTF_8));
    }
}

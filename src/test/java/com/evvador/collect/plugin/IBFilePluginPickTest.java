/*
 * Tests IBFilePlugin's file picking: the chooser round trip from openFileChooser to
 * onActivityResult, and getPath turning document URIs from the storage, downloads and media
 * providers into file paths. Fake content providers answer the lookups with fixed paths.
 */
package com.evvador.collect.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import support.DataProvider;
import support.PluginTestCase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class IBFilePluginPickTest extends PluginTestCase {

    @Test
    public void thePickedFilesPathAnswersTheChooserCall() throws Exception {
        IBFilePlugin plugin = new IBFilePlugin(engine);
        plugin.openFileChooser(message("openFileChooser", "{}"));
        // The chooser is started for a result, which is then delivered back with request code 1.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());

        plugin.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.pdf")));
        Reply reply = nextReply();
        assertEquals(10000, reply.code);
        // The file URI's path is answered with code 10000, and the reply text shows its slashes
        // escaped as \/.
        assertEquals("{\"path\":\"\\/sdcard\\/a.pdf\"}", reply.text);
        plugin.onActivityResult(1, Activity.RESULT_CANCELED, null);
        // A cancelled pick sends no reply to the page.
        assertNoReply();
    }

    @Test
    public void getPathResolvesDocumentUris() {
        // Each authority is listed as a documents provider, so the package manager treats these
        // URIs as document URIs.
        for (String authority : new String[]{"com.android.externalstorage.documents",
                "com.android.providers.downloads.documents", "com.android.providers.media.documents"}) {
            ResolveInfo info = new ResolveInfo();
            info.providerInfo = new ProviderInfo();
            info.providerInfo.authority = authority;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        }
        // These providers answer the downloads and media lookups with fixed paths.
        ShadowContentResolver.registerProviderInternal("downloads", new DataProvider("/storage/Download/b.pdf"));
        ShadowContentResolver.registerProviderInternal("media", new DataProvider("/storage/DCIM/c.jpg"));
        IBFilePlugin plugin = new IBFilePlugin(engine);

        // A primary: id resolves against the external storage directory.
        assertEquals(Environment.getExternalStorageDirectory() + "/Download/a.pdf", plugin.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/a.pdf")));
        assertEquals("/storage/Download/b.pdf", plugin.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "12")));
        assertEquals("/storage/DCIM/c.jpg", plugin.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:34")));
        // newer downloads and media ids: a raw path, a media store id and a document that is no image, video or audio
        assertEquals("/storage/Download/d.pdf", plugin.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:/storage/Download/d.pdf")));
        // The raw: id above needs no lookup, while an msf: id and a media document of another kind
        // both resolve through the media provider.
        assertEquals("/storage/DCIM/c.jpg", plugin.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:35")));
        assertEquals("/storage/DCIM/c.jpg", plugin.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "document:36")));
    }
}

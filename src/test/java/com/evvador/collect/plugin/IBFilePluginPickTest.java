package com.evvador.collect.plugin;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import support.PluginTestCase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class IBFilePluginPickTest extends PluginTestCase {

    /** Answers _data with the path plus what the query asked for. */
    public static class DataProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{uri.getPath() + (selectionArgs == null ? "" : "?" + selection + selectionArgs[0])});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void thePickedFilesPathAnswersTheChooserCall() throws Exception {
        IBFilePlugin plugin = new IBFilePlugin(engine);
        plugin.openFileChooser(message("openFileChooser", "{}"));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());

        plugin.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.pdf")));
        Reply reply = nextReply();
        assertEquals(10000, reply.code);
        assertEquals("{\"path\":\"\\/sdcard\\/a.pdf\"}", reply.text);
        plugin.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNoReply();
    }

    @Test
    public void getPathResolvesDocumentUris() {
        for (String authority : new String[]{"com.android.externalstorage.documents",
                "com.android.providers.downloads.documents", "com.android.providers.media.documents"}) {
            ResolveInfo info = new ResolveInfo();
            info.providerInfo = new ProviderInfo();
            info.providerInfo.authority = authority;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        }
        ShadowContentResolver.registerProviderInternal("downloads", new DataProvider());
        ShadowContentResolver.registerProviderInternal("media", new DataProvider());
        IBFilePlugin plugin = new IBFilePlugin(engine);

        assertEquals(Environment.getExternalStorageDirectory() + "/Download/a.pdf", plugin.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/a.pdf")));
        assertEquals("/public_downloads/12", plugin.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "12")));
        assertEquals("/external/images/media?_id=?34", plugin.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:34")));
        assertEquals("/external/audio/media?_id=?56", plugin.getPath(activity,
                DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "audio:56")));
    }
}

/*
 * Answers every query with a one-row cursor whose only column, _data, holds the text given to the
 * constructor; the URI, projection and selection play no part. Every other operation changes
 * nothing and returns null or 0.
 */
package support;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** A content provider that answers _data for any URI, as a phone's media provider does. */
public class DataProvider extends ContentProvider {

    /**
     * The value every query returns, fixed when the provider is made.
     */
    private final String mData;

    public DataProvider(String data) {
        mData = data;
    }

    @Override
    public boolean onCreate() {
        // Returning true marks the provider as loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
        cursor.addRow(new Object[]{mData});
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

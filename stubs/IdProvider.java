/*
 * Stand-in for the device's identifier provider (content://com.vivo.vms.IdProvider/IdentifierId/OAID),
 * which only a phone has. It answers this device's OAID, derived from its Android ID, in the
 * column "value"; with no Android ID it has no row. Tests register it under Robolectric.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class IdProvider extends ContentProvider {

    public static final String AUTHORITY = "com.vivo.vms.IdProvider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && uri.getPath().equals("/IdentifierId/OAID")) {
            cursor.addRow(new Object[]{UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString()});
        }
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

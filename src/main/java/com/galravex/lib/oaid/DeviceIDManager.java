/*
 * Asks one fixed content provider for the OAID. supportedOAID only checks that the provider exists
 * and releases it at once. getOAID queries it and reports through the IGetter on the calling
 * thread before returning, with exactly one callback per call.
 */
package com.galravex.lib.oaid;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the OAID from the device's identifier provider when the OAID SDK is absent.
 */
public class DeviceIDManager {

    private static final Uri OAID_URI = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID");

    public static boolean supportedOAID(Context context) {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(OAID_URI);
        if (client == null) {
            return false;
        }
        client.close();
        return true;
    }

    public static void getOAID(Context context, IGetter getter) {
        String oaid = null;
        try (Cursor cursor = context.getContentResolver().query(OAID_URI, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // A missing "value" column or a refused query throws a RuntimeException that
                // becomes onOAIDGetError; a null cursor or empty result becomes the
                // IllegalStateException below.
                oaid = cursor.getString(cursor.getColumnIndexOrThrow("value"));
            }
        } catch (RuntimeException e) {
            getter.onOAIDGetError(e);
            return;
        }
        if (oaid == null) {
            getter.onOAIDGetError(new IllegalStateException("the identifier provider has no OAID"));
        } else {
            getter.onOAIDGetComplete(oaid);
        }
    }
}

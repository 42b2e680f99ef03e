/*
 * Robolectric tests of how SystemInfoUtils chooses and saves the device ID and how an OAID reaches
 * it. The OAID comes either from the stub identifier provider or through InvocationHandlerHelper,
 * the handler behind the OAID SDK's listener proxy. setUp clears the static OAID, sets a known
 * Android ID and makes OaidHelper write what it hands on into received, so the tests check both
 * the callback and the shared static state.
 */
package com.galravex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.galravex.lib.network.net.HttpConstant;
import com.galravex.lib.oaid.InvocationHandlerHelper;
import com.galravex.lib.oaid.OAIDConstants;
import com.galravex.lib.oaid.OaidHelper;
import com.galravex.lib.oaid.OaidVar;
import com.galravex.lib.util.deviceutils.SystemInfoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import stubs.IdProvider;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {

    private static final String ANDROID_ID = "android-id-1";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A one-element array so the lambdas can set it; it starts null because each test gets a new
     * instance.
     */
    private final String[] received = new String[1];

    /** An OAID SDK's supplier, as the proxied listener receives it. */
    public static class Supplier {
        private final String oaid;

        Supplier(String oaid) {
            this.oaid = oaid;
        }

        public String getOAID() {
            return oaid;
        }

        public boolean isSupported() {
            return true;
        }
    }

    @Before
    public void setUp() {
        HttpConstant.SDK_PACK_NAME = "com.example.app";
        // OAIDConstants.OAID is static, so it is cleared here; otherwise one test's OAID would
        // reach the next test's device ID.
        OAIDConstants.OAID = "";
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        OaidHelper.getInstance(context, "oaid_cert.pem").setOaidGotCallback(oaid -> received[0] = oaid);
    }

    @Test
    public void newDeviceIdIsSavedToBothFilesAndAFileIdWins() {
        // No ID is saved yet, so the Android ID is used and saved, and both file readers then
        // return it.
        assertEquals(ANDROID_ID, SystemInfoUtils.getDeviceId(context));
        assertEquals(ANDROID_ID, SystemInfoUtils.getExternalSaveDeviceId(context));
        assertEquals(ANDROID_ID, SystemInfoUtils.getSelfSaveDeviceId(context));

        // Even with an OAID now set, the saved ID still wins.
        OAIDConstants.OAID = "oaid-1";
        assertEquals(ANDROID_ID, SystemInfoUtils.getDeviceId(context));
    }

    @Test
    public void oaidComesFromIdentifierProviderAndBecomesDeviceId() {
        Robolectric.buildContentProvider(IdProvider.class).create(IdProvider.AUTHORITY);
        SystemInfoUtils.OAIDInit(context, "oaid_cert.pem");

        // Derived the way IdProvider derives it: the name-based UUID of the Android ID's UTF-8
        // bytes.
        String expected = UUID.nameUUIDFromBytes(ANDROID_ID.getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(expected, received[0]);
        assertEquals(expected, OAIDConstants.OAID);
        assertTrue(OAIDConstants.isSupportOaid);
        assertEquals(expected, SystemInfoUtils.getDeviceId(context));
    }

    @Test
    public void withoutIdentifierProviderNoOaidIsHandedOn() {
        SystemInfoUtils.OAIDInit(context, "oaid_cert.pem");
        // With no provider registered, the callback never fires, so received stays null.
        assertNull(received[0]);
        assertFalse(OAIDConstants.isSupportOaid);
    }

    @Test
    public void sdkListenerTakesSupplierByVersionAndDropsAllZeroOaid() throws Throwable {
        // With V26_ the supplier is the first argument; with V22_V25 it is the second, after an
        // int.
        new InvocationHandlerHelper(context, OaidVar.V26_, oaid -> received[0] = oaid)
                .invoke(null, null, new Object[]{new Supplier("1b2c-3d4e"), null});
        assertEquals("1b2c-3d4e", received[0]);

        new InvocationHandlerHelper(context, OaidVar.V22_V25, oaid -> received[0] = oaid)
                .invoke(null, null, new Object[]{0, new Supplier("00000000-0000-0000-0000-000000000000")});
        assertEquals("", received[0]);
        assertEquals("", OAIDConstants.OAID);
    }
}

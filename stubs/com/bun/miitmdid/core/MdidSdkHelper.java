/*
 * Stand-in for the phone maker's OAID SDK (MSA), for the example's class path only. The SDK's
 * certificate is its licence: the stand-in accepts none, so InitCert answers false and InitSdk
 * answers 1008616 (certificate error) without calling the listener.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * Ignores every argument, unlike the real SDK, which checks the certificate and reports
 * identifiers through the listener.
 */
public class MdidSdkHelper {

    public static final int INIT_ERROR_CERT_ERROR = 1008616;

    public static boolean InitCert(Context context, String cert) {
        return false;
    }

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        return INIT_ERROR_CERT_ERROR;
    }
}

/*
 * Static OAID state: the value found and a support flag.
 */
package com.galravex.lib.oaid;

public class OAIDConstants {

    /**
     * "" until an OAID is found.
     */
    public static String OAID = "";

    public static boolean isSupportOaid = false;
}

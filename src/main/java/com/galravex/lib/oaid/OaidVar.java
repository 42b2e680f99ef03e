/*
 * Plain enum with three constants and no fields or behaviour.
 */
package com.galravex.lib.oaid;

/**
 * The OAID SDK's versions, which differ in how they are started and call back.
 */
public enum OaidVar {
    V13_V21,
    V22_V25,
    V26_
}

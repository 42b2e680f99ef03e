/*
 * Stand-in for the phone maker's OAID SDK (MSA) listener, for the example's class path only.
 * OaidHelper proxies it by reflection; the stand-in SDK never calls it, so it has no members.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
}

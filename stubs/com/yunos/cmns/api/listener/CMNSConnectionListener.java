/*
 * Stand-in for the push SDK's connection listener, which no registry serves. Only what the library
 * calls.
 */
package com.yunos.cmns.api.listener;

public interface CMNSConnectionListener {
    void onConnect(int errorCode);
}

/*
 * Stand-in for the push SDK's init listener, which no registry serves. Only what the library calls.
 */
package com.yunos.cmns.api.listener;

public interface CMNSASyncInitListener {
    void onInit(int code);
}

/*
 * Stand-in for the push SDK's send listener, which no registry serves. Only what the library calls.
 */
package com.yunos.cmns.api.listener;

public interface CMNSSendMessageListener {
    /** 0 when the message was delivered. */
    void onReply(int status);
}

/*
 * Stand-in for the push SDK's client, which no registry serves. init always succeeds and connect
 * connects. While connected, a sent message is kept in sent and answered 0; while not connected,
 * nothing is kept and the answer is NOT_CONNECTED.
 */
package com.yunos.cmns;

import android.content.Context;

import com.yunos.cmns.api.listener.CMNSASyncInitListener;
import com.yunos.cmns.api.listener.CMNSConnectionListener;
import com.yunos.cmns.api.listener.CMNSSendMessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CMNSClient {
    public static final int NOT_CONNECTED = 2;

    private static final CMNSClient INSTANCE = new CMNSClient();

    /** The data of every delivered message, in order. */
    public final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    private volatile boolean connected = false;

    public static CMNSClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, CMNSASyncInitListener listener) {
        listener.onInit(0);
    }

    public void connect(CMNSConnectionListener listener) {
        connected = true;
        listener.onConnect(0);
    }

    public void disconnect() {
        connected = false;
    }

    public void sendMessageWithReply(String appKey, String tag, String data, CMNSSendMessageListener listener) {
        if (!connected) {
            listener.onReply(NOT_CONNECTED);
            return;
        }
        sent.add(data);
        listener.onReply(0);
    }
}

/*
 * Stand-in for the push SDK's rich message, which no registry serves. It holds the five fields the
 * library reads, and degrade keeps what it was given so that a test can read it.
 */
package com.yunos.cmns.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CMNSRichMessage {
    /** The meta info of every degraded message, in order. */
    public static final List<String> degraded = Collections.synchronizedList(new ArrayList<String>());

    private final long messageId;
    private final String richTemplate;
    private final String payload;
    private final String cancelKey;
    private final String metaInfo;

    public CMNSRichMessage(long messageId, String richTemplate, String payload, String cancelKey, String metaInfo) {
        this.messageId = messageId;
        this.richTemplate = richTemplate;
        this.payload = payload;
        this.cancelKey = cancelKey;
        this.metaInfo = metaInfo;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getRichTemplate() {
        return richTemplate;
    }

    public String getPayload() {
        return payload;
    }

    public String getCancelKey() {
        return cancelKey;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    /** The SDK shows the message in its plain form instead; here it is only kept. */
    public static void degrade(String metaInfo) {
        degraded.add(metaInfo);
    }
}

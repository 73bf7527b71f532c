/*
 * Stand-in for the ad module's service (com.yunos.ad/com.yunos.ad.AdService), another app that is
 * not rebuilt here. It answers with what it was given and keeps what it receives, so that a test
 * can read it; notifications are built from the rich template, with the given small icon.
 */
package com.yunos.ad;

import android.app.Notification;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.yunos.ad.aidl.IAdService;
import com.yunos.ad.cmnspush.CMNSMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServiceStub extends IAdService.Stub {
    private final Context context;

    /** Answers of getAdByPkg, preloadOpenAd, getFeedAds and getFeedAdsExtra. */
    public volatile int openAdId;
    public volatile String preloadList;
    public volatile String feeds;
    /** Set when the module's process has died: getFeedAds then throws as a dead binder does. */
    public volatile boolean dead;
    /** Error code of the messages that getNotification and getNotifications build. */
    public volatile int errorCode = 0;

    /** What was received: confirmed data, events as "event|content|extra", clicks, spots asked. */
    public final List<String> confirms = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> clicks = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> feedRequests = Collections.synchronizedList(new ArrayList<String>());
    public volatile int pluginUpdates;

    private final List<Object[]> queued = Collections.synchronizedList(new ArrayList<Object[]>());

    public AdServiceStub(Context context) {
        this.context = context;
    }

    /** Queues a notification for the next getNotifications. */
    public void queueNotification(long mid, String cancelKey, String richTemplate, String metaInfo) {
        queued.add(new Object[] {mid, cancelKey, richTemplate, metaInfo});
    }

    @Override
    public int getAdByPkg() {
        return openAdId;
    }

    @Override
    public String preloadOpenAd() {
        return preloadList;
    }

    @Override
    public String getFeedAds(String adspot, String extra) throws RemoteException {
        if (dead) {
            throw new DeadObjectException();
        }
        feedRequests.add(adspot);
        return feeds;
    }

    @Override
    public String getFeedAdsExtra(String adspot, String extra, String packageName) {
        feedRequests.add(adspot + "@" + packageName);
        return feeds;
    }

    @Override
    public void confirmFeedAds(String data, boolean result) {
        confirms.add(data);
    }

    @Override
    public void confirmFeedAdsExtra(String data, boolean result, String packageName) {
        confirms.add(data);
    }

    @Override
    public void clickFeedsAd(String feeds) {
        clicks.add(feeds);
    }

    @Override
    public void onEvent(String event, String content, String extra) {
        events.add(event + "|" + content + "|" + extra);
    }

    @Override
    public void updateAdPlugin() {
        pluginUpdates++;
    }

    @Override
    public List<CMNSMessage> getNotifications(int smallIcon) {
        List<CMNSMessage> list = new ArrayList<CMNSMessage>();
        synchronized (queued) {
            for (Object[] q : queued) {
                list.addAll(getNotification((Long) q[0], (String) q[1], (String) q[2], (String) q[3], smallIcon));
            }
            queued.clear();
        }
        return list;
    }

    @Override
    public List<CMNSMessage> getNotification(long mid, String cancelKey, String richTemplate, String metaInfo, int smallIcon) {
        CMNSMessage msg = new CMNSMessage();
        msg.setErrorCode(errorCode);
        msg.setMid(mid);
        msg.setCancelKey(cancelKey);
        msg.setMetaInfo(metaInfo);
        msg.setFromPkg(context.getPackageName());
        msg.setMessage("{\"event\":\"" + (errorCode == 0 ? "Show" : "Error") + "\",\"args\":{\"MID\":" + mid
                + ",\"Error_code\":" + errorCode + "}}");
        msg.setNotification(new Notification.Builder(context, "ad")
                .setSmallIcon(smallIcon)
                .setContentText(richTemplate)
                .build());
        List<CMNSMessage> list = new ArrayList<CMNSMessage>();
        list.add(msg);
        return list;
    }
}

/*
 * Tests the push side: rich messages turned into notifications through the ad module, and reports
 * sent through CMNSClient, whose sent list records what was delivered. setUp installs the module
 * at 20170302, which leaves the client disconnected, and calls AdClient.init; a test calls
 * AdClient.initCMNSClient to connect before reports go out. A report that cannot be sent is cached
 * in the save_report_data preferences under its MID and resent after a connect or a connectivity
 * change. ReportReceiver takes requests from the ad module as content URIs whose query names an
 * action.
 */
package com.yunos.ad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.yunos.ad.AdServiceStub;
import com.yunos.ad.cmnspush.ReportReceiver;
import com.yunos.cmns.CMNSClient;
import com.yunos.cmns.api.CMNSRichMessage;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private AdServiceStub service;
    private ShadowNotificationManager notifications;
    private SharedPreferences cache;
    /**
     * The singleton's list, emptied by each AdModule.install, so indexes count from the start of
     * the test.
     */
    private final List<String> sent = CMNSClient.getInstance().sent;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = AdModule.install(20170302);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        cache = app.getSharedPreferences("save_report_data", Context.MODE_PRIVATE);
        AdClient.init(app);
    }

    /**
     * Error_code is fixed at 3 so the error report can be checked; the other args vary by call.
     */
    private static PushReport report(String event, long mid, int theme, int s3button) {
        PushReport report = new PushReport();
        report.event = event;
        report.args = new PushReport.Args();
        report.args.PkgName = "pkg";
        report.args.MID = mid;
        report.args.Theme = theme;
        report.args.S3button = s3button;
        report.args.Error_code = 3;
        return report;
    }

    private JSONObject args(int index) throws Exception {
        return new JSONObject(sent.get(index)).getJSONObject(PushReport.KEY_ARGS);
    }

    private void receive(String query) {
        // An explicit component delivers the broadcast to ReportReceiver; the URI's query carries
        // the action and its fields.
        Intent intent = new Intent().setComponent(new ComponentName(app, ReportReceiver.class));
        app.sendBroadcast(intent.setData(Uri.parse("content://com.yunos.ad/push?" + query)));
    }

    @Test
    public void initConnectsThePushClient() {
        AdClient.initCMNSClient(app);
        // Once connected, a send goes out at once and nothing lands in the cache.
        PushReport.sendMessageWithCache(app, "{\"event\":\"Show\"}", "1");
        assertEquals(Collections.singletonList("{\"event\":\"Show\"}"), sent);
        assertTrue(cache.getAll().isEmpty());
    }

    @Test
    public void richMessageIsPostedAndReported() {
        AdClient.initCMNSClient(app);
        // The module builds the notification with the icon that init recorded, and it is posted
        // under the message's cancel key and HardCode_NotifyId; its Show report carries MID 11.
        AdClient.sendRichMessage(app, new CMNSRichMessage(11, "hello", "payload", "key11", "meta11"));
        AdModule.awaitTasks();
        Notification posted = notifications.getNotification("key11", PushReport.HardCode_NotifyId);
        assertNotNull(posted);
        assertEquals(R.drawable.alisdk_cmns_ic_large, posted.getSmallIcon().getResId());
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("\"MID\":11"));
    }

    @Test
    public void richMessageForAnUnsupportedModuleIsReportedAndDegraded() throws Exception {
        // 20161211 is outside the supported ranges, so there is no notification: an Error report
        // with RESULT_AD_SERVICE_VERSION_LOW is sent and the message is degraded by its meta info.
        AdModule.install(20161211);
        AdClient.initCMNSClient(app);
        AdClient.sendRichMessage(app, new CMNSRichMessage(12, "hello", "payload", "key12", "meta12"));
        AdModule.awaitTasks();
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertEquals(PushReport.EVENT_ERROR, new JSONObject(sent.get(0)).getString(PushReport.KEY_EVENT));
        assertEquals(PushReport.RESULT_AD_SERVICE_VERSION_LOW, args(0).getInt(PushReport.ARGS_ERROR_CODE));
        assertEquals(Collections.singletonList("meta12"), CMNSRichMessage.degraded);
    }

    @Test
    public void errorFromTheAdModuleIsReportedAndDegraded() {
        // An error code from the module also blocks the notification; the module's own report,
        // with MID 13, is sent and the message degraded.
        service.errorCode = PushReport.RESULT_PIC_DOWNLOAD_ERROR;
        AdClient.initCMNSClient(app);
        AdClient.sendRichMessage(app, new CMNSRichMessage(13, "hello", "payload", "key13", "meta13"));
        AdModule.awaitTasks();
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(sent.get(0), sent.get(0).contains("\"MID\":13"));
        assertEquals(Collections.singletonList("meta13"), CMNSRichMessage.degraded);
    }

    @Test
    public void failedReportIsCachedAndResentOnConnectOrNetworkChange() throws Exception {
        // No initCMNSClient yet, so the client is disconnected: the report is kept under the key
        // "77" instead of sent.
        PushReport.reportCMNS(app, report(PushReport.EVENT_SHOW, 77, 1, -1));
        assertTrue(sent.isEmpty());
        assertTrue(cache.contains("77"));

        AdClient.initCMNSClient(app);
        // The resend is awaited rather than immediate; an empty cache means every entry went out.
        AdClient.notifyCMNSConnectSuccess(app);
        AdModule.await(() -> cache.getAll().isEmpty());
        assertEquals(77, args(0).getLong(PushReport.ARGS_MID));

        CMNSClient.getInstance().disconnect();
        PushReport.reportCMNS(app, report(PushReport.EVENT_CLEAR, 78, 1, -1));
        assertTrue(cache.contains("78"));
        AdClient.initCMNSClient(app);
        // A connectivity change broadcast triggers the same resend; MID 78 is second in sent,
        // after 77.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AdModule.await(() -> cache.getAll().isEmpty());
        assertEquals(78, args(1).getLong(PushReport.ARGS_MID));
    }

    @Test
    public void adModuleBroadcastsPostReportAndCancel() throws Exception {
        AdClient.initCMNSClient(app);
        // action=presen makes the client fetch the queued notification through getNotifications,
        // post it and send one report.
        service.queueNotification(21, "key21", "hello", "meta21");
        receive("action=presen");
        AdModule.awaitTasks();
        assertNotNull(notifications.getNotification("key21", PushReport.HardCode_NotifyId));
        assertEquals(1, sent.size());

        // A report action sends its data as given and removes the notification named by cancelKey.
        receive("action=report&eventType=View&data=viewed&mid=21&cancelKey=key21&notifyId=825");
        AdModule.await(() -> notifications.getNotification("key21", PushReport.HardCode_NotifyId) == null);
        assertEquals("viewed", sent.get(1));

        // A Clear report has no cancelKey and only sends its data.
        receive("action=report&eventType=Clear&data=cleared&mid=21");
        AdModule.await(() -> sent.size() == 3);
        assertEquals("cleared", sent.get(2));

        CMNSClient.getInstance().disconnect();
        // Sent while disconnected, each of the size indexed pairs is cached under its mid: data0
        // under 31, data1 under 32.
        receive("action=expire&size=2&data0=first&mid0=31&data1=second&mid1=32");
        AdModule.await(() -> cache.getAll().size() == 2);
        assertEquals("first", cache.getString("31", null));
        assertEquals("second", cache.getString("32", null));
    }

    @Test
    public void reportJsonCarriesTheArgsOfItsEvent() throws Exception {
        AdClient.initCMNSClient(app);
        PushReport.reportCMNS(app, report(PushReport.EVENT_ERROR, 1, 2, 1));
        PushReport.reportCMNS(app, report(PushReport.EVENT_SHOW, 2, 2, 1));
        PushReport.reportCMNS(app, report(PushReport.EVENT_VIEW, 3, 1, 1));
        PushReport.reportCMNS(app, report(PushReport.EVENT_VIEW, 4, 3, 1));
        // An event outside the known ones is not sent, hence 4 of 5; the order matters because
        // args reads by index.
        PushReport.reportCMNS(app, report("Other", 5, 3, 1));
        assertEquals(4, sent.size());

        JSONObject error = new JSONObject(sent.get(0));
        assertEquals(PushReport.EVENT_ERROR, error.getString(PushReport.KEY_EVENT));
        assertTrue(error.has(PushReport.KEY_NET_TYPE) && error.has(PushReport.KEY_LOCAL_TIME));
        assertEquals("pkg", args(0).getString(PushReport.ARGS_PKGNAME));
        assertEquals(3, args(0).getInt(PushReport.ARGS_ERROR_CODE));
        // An Error report carries package and error code but no MID.
        assertFalse(args(0).has(PushReport.ARGS_MID));

        assertEquals(2, args(1).getLong(PushReport.ARGS_MID));
        assertEquals(2, args(1).getInt(PushReport.ARGS_THEME));
        // Show has MID and Theme but no S3button, as does View at theme 1; only View at theme 3
        // keeps S3button.
        assertFalse(args(1).has(PushReport.ARGS_S3BUTTON));
        assertFalse(args(2).has(PushReport.ARGS_S3BUTTON));
        assertEquals(1, args(3).getInt(PushReport.ARGS_S3BUTTON));
    }

    @Test
    public void notificationVersionGateEdges() {
        // Supported: both ends of 20161001 to 20161210, and 20170302; unsupported: the versions
        // just outside them.
        int[] supported = {20161001, 20161210, 20170302};
        int[] unsupported = {20161000, 20161211, 20170301};
        for (int version : supported) {
            AdModule.install(version);
            assertTrue(String.valueOf(version), PushReport.isAdServiceSupportCMNSNotification(app));
        }
        for (int version : unsupported) {
            AdModule.install(version);
            assertFalse(String.valueOf(version), PushReport.isAdServiceSupportCMNSNotification(app));
        }
    }
}

/*
 * Exercises AdClient's feeds paths against an AdServiceStub installed at 20170302 in setUp:
 * queries and their page-view confirms, the permission-dependent extra variant, cancelling, a dead
 * service, version gates, the plugin-based view path, events and clicks. Each call runs as a
 * TaskManager task, so a test calls AdModule.awaitTasks before reading what the callbacks
 * collected and what the service recorded.
 */
package com.yunos.ad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.yunos.ad.AdServiceStub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedsAdTest {
    /**
     * Carries both backfor objects and a pvmonitor, so the tests can show which object is
     * confirmed and that pvmonitor is added to it.
     */
    private static final String FEEDS =
            "{\"backforapp\":{\"k\":\"app\"},\"backforservice\":{\"k\":\"service\"},\"pvmonitor\":\"pv1\"}";

    private Application app;
    private AdServiceStub service;
    /**
     * Synchronized because callbacks write from task threads while the test thread reads; consumed
     * also gets "view" from viewCallback.
     */
    private final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> failed = Collections.synchronizedList(new ArrayList<String>());

    private final AdCallback callback = new AdCallback() {
        @Override
        public boolean consume(String feeds) {
            consumed.add(feeds);
            // Returning true is what makes the confirms checked below appear.
            return true;
        }

        @Override
        public void onFail(String errorMsg) {
            failed.add(errorMsg);
        }
    };

    private final FeedsViewGetCallback viewCallback = new FeedsViewGetCallback() {
        @Override
        public void onSuccessForView(android.view.View view) {
            consumed.add("view");
        }

        @Override
        public void onFail(String errorMsg) {
            failed.add(errorMsg);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This version passes every gate tested here, unlike 3 for feeds and 20160623 for events.
        service = AdModule.install(20170302);
    }

    @Test
    public void feedsAreConsumedAndThePageViewConfirmedWithPvmonitor() throws Exception {
        service.feeds = FEEDS;
        // A queued query returns a non-zero task id; a refused one returns 0.
        assertTrue(AdClient.queryFeedsAd(app, "spot1", "", callback) != 0L);
        AdModule.awaitTasks();
        assertEquals(Collections.singletonList(FEEDS), consumed);
        assertEquals(Collections.singletonList("spot1"), service.feedRequests);
        // The confirmed data is the backforapp object with pvmonitor copied in: {"k":"app"} and
        // pv1 give k=app and pvmonitor=pv1.
        JSONObject confirm = new JSONObject(service.confirms.get(0));
        assertEquals("app", confirm.getString("k"));
        assertEquals("pv1", confirm.getString("pvmonitor"));
    }

    @Test
    public void feedRulesEmptyServiceOnlyExtraAndCancel() throws Exception {
        // service.feeds is still null, so this query fails and sends no confirm; confirms.get(0)
        // below comes from the second query.
        AdClient.queryFeedsAd(app, "empty", "", callback);
        AdModule.awaitTasks();
        assertEquals(Collections.singletonList("Error:getFeedAds empty"), failed);

        // Without backforapp, the confirm falls back to backforservice.
        service.feeds = "{\"backforservice\":{\"k\":\"service\"},\"pvmonitor\":\"pv2\"}";
        AdClient.queryFeedsAd(app, "service", "", callback);
        AdModule.awaitTasks();
        assertEquals("service", new JSONObject(service.confirms.get(0)).getString("k"));

        // With this permission the client asks through getFeedAdsExtra, which the service records
        // as spot@package; index 2 follows "empty" and "service".
        shadowOf(app).grantPermissions("com.yunos.ad.PERMISSION.input_caller_package");
        AdClient.queryFeedsAd(app, "extra", "", callback);
        AdModule.awaitTasks();
        assertEquals("extra@" + app.getPackageName(), service.feedRequests.get(2));
        assertEquals(2, service.confirms.size());

        // A task still queued for the service is cancelled: it is fetched but not consumed.
        long id = AdClient.queryFeedsAd(app, "cancel", "", callback);
        // Cancelling only once the bind is seen means the task already exists and is waiting on
        // the service.
        AdModule.await(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());
        TaskManager.cancelTask(id);
        AdModule.awaitTasks();
        // failed.get(0) is the empty-feeds error; the fourth request shows the fetch still ran,
        // while consumed stays at the two earlier successes.
        assertEquals("getFeedAds task was calceled", failed.get(1));
        assertEquals(4, service.feedRequests.size());
        assertEquals(2, consumed.size());
    }

    @Test
    public void deadServiceFailsTheQuery() {
        service.dead = true;
        AdClient.queryFeedsAd(app, "spot1", "", callback);
        AdModule.awaitTasks();
        // The failure text is "Error:" followed by the exception, here a DeadObjectException with
        // no message.
        assertEquals(Collections.singletonList("Error:android.os.DeadObjectException"), failed);
    }

    @Test
    public void oldModuleGetsNoFeedsQuery() {
        AdModule.install(3);
        // Refused at once: 0 is returned and the service is never bound.
        assertEquals(0L, AdClient.queryFeedsAd(app, "spot1", "", callback));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void feedsViewWithoutPluginFailsAndAsksForAnUpdate() {
        // With no plugin file the view fails, and the service is asked once to update the plugin.
        new File(PluginInfo.getDefaultPluginInfo().apkLocalPath).delete();
        AdClient.getFeedsView(app, "spot1", "", viewCallback);
        AdModule.awaitTasks();
        assertEquals(Collections.singletonList("Fail: YunOS Layout Plugin APK file is not exist in SD card"), failed);
        assertEquals(1, service.pluginUpdates);
    }

    @Test
    public void feedsViewWithPluginFetchesFeedsThenFailsToLoadTheView() throws Exception {
        File plugin = new File(PluginInfo.getDefaultPluginInfo().apkLocalPath);
        plugin.getParentFile().mkdirs();
        // An empty file passes the existence check, so feeds are fetched, but it cannot be loaded
        // as the view: the call fails with a "Fail: " message and nothing is confirmed.
        plugin.createNewFile();
        service.feeds = FEEDS;
        AdClient.getFeedsView(app, "spot1", "", viewCallback);
        AdModule.awaitTasks();
        assertEquals(Collections.singletonList("spot1"), service.feedRequests);
        assertEquals(1, failed.size());
        assertTrue(failed.get(0), failed.get(0).startsWith("Fail: "));
        assertTrue(service.confirms.isEmpty());
        plugin.delete();
    }

    @Test
    public void eventReachesTheServiceFromModule20160624() {
        assertTrue(AdClient.reportEvent(app, AdClient.EVENT_CLICK_FEEDADS, "content", "extra"));
        AdModule.awaitTasks();
        assertEquals(Collections.singletonList("clickFeedAds|content|extra"), service.events);

        // One below 20160624: reportEvent returns false and binds nothing.
        AdModule.install(20160623);
        assertFalse(AdClient.reportEvent(app, AdClient.EVENT_CLICK_FEEDADS, "content", "extra"));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void clickReachesTheService() {
        // Runs the click task directly through TaskManager; the service receives the feeds string
        // unchanged.
        TaskManager.runTask(new ClickFeedsAdTask(app, FEEDS), app);
        AdModule.awaitTasks();
        assertEquals(Collections.singletonList(FEEDS), service.clicks);
    }
}

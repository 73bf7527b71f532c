/*
 * Covers the open ad that the ad module shows as an activity. AdClient decides from a
 * Settings.Secure value named after the package, from a preload list kept under OPEN_AD_KEY_PRE in
 * the app's own-name SharedPreferences, or, for an old module, from an int under OPEN_AD_KEY.
 * Showing means startActivityForResult to com.yunos.ad's OpenAdActivity with adid and bgcolor
 * extras, and a show or lifecycle pass also fetches the next ad in a task, so tests await it
 * before going on.
 */
package com.yunos.ad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.provider.Settings;

import com.yunos.ad.AdServiceStub;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenAdTest {
    /**
     * Only the simple names of these two empty activities matter: they are the keys of the map
     * handed to AdLifecycleCallBacks.
     */
    public static class SplashActivity extends Activity {
    }

    public static class MainActivity extends Activity {
    }

    private Application app;
    private SharedPreferences prefs;
    /**
     * Fixed once per test, so every window is built as now minus or plus a minute and holds while
     * the test runs.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Fields are joined by "_": start, end, ad id, interval in ms and an optional feature, so
     * start_end_42_60000_night gives ad 42, a 60000 ms interval and feature night.
     */
    private void setting(String value) {
        Settings.Secure.putString(app.getContentResolver(), app.getPackageName() + "_AliAD", value);
    }

    /**
     * One preload entry live from a minute ago to a minute ahead, with a daily max and, if given,
     * the count shown today under today's yyyyMMdd key.
     */
    private String preAd(long id, int max, Integer countToday) {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return "{\"id\":" + id + ",\"start\":" + (now - 60000) + ",\"end\":" + (now + 60000) + ",\"max\":" + max
                + (countToday == null ? "" : ",\"" + today + "\":" + countToday) + "}";
    }

    private static void assertOpenAd(Intent intent, long adid, String bgcolor) {
        assertEquals(new ComponentName("com.yunos.ad", "com.yunos.ad.activity.OpenAdActivity"), intent.getComponent());
        assertEquals(adid, intent.getLongExtra("adid", -1));
        assertEquals(bgcolor, intent.getStringExtra("bgcolor"));
    }

    @Test
    public void showAdStartsTheOpenAdFromTheSettingOncePerInterval() {
        AdServiceStub service = AdModule.install(20170302);
        service.preloadList = "[]";
        setting((now - 60000) + "_" + (now + 60000) + "_42_60000_night");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The third argument is the time of the last show: 0 is more than 60000 ms ago, so ad 42
        // starts with this color.
        assertTrue(AdClient.showAd(activity, "#112233", 0));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertOpenAd(started.intent, 42, "#112233");
        assertEquals("night", started.intent.getStringExtra("feature"));
        assertEquals(AdClient.requestCode, started.requestCode);
        AdModule.awaitTasks();

        // A last show of now falls inside the interval: the call still returns true, but no
        // activity starts.
        assertTrue(AdClient.showAd(activity, "#112233", System.currentTimeMillis()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void nextAdStoresThePreloadList() {
        AdServiceStub service = AdModule.install(20170302);
        service.preloadList = "[{\"id\":9}]";
        // A current module's preload list is stored verbatim as a string.
        AdClient.getNextAd(Robolectric.buildActivity(Activity.class).setup().get());
        AdModule.awaitTasks();
        assertEquals("[{\"id\":9}]", prefs.getString(AdClient.OPEN_AD_KEY_PRE, null));
    }

    @Test
    public void nextAdOfAnOldModuleStoresThePickedId() {
        // A module at version 3 is asked through getAdByPkg instead, and the picked id is stored
        // as an int.
        AdServiceStub service = AdModule.install(3);
        service.openAdId = 7;
        AdClient.getNextAd(Robolectric.buildActivity(Activity.class).setup().get());
        AdModule.awaitTasks();
        assertEquals(7, prefs.getInt(AdClient.OPEN_AD_KEY, 0));
    }

    private static void toBackground() {
        // Makes ActivityManager list this process as cached, so the app counts as in the
        // background when MainActivity stops.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void lifecycleShowsTheAdWhenTheAppComesBackUnlessSkipped() {
        AdServiceStub service = AdModule.install(20170302);
        service.preloadList = "[" + preAd(9, 3, null) + "]";
        Map<String, String> activities = new HashMap<String, String>();
        // SPLASH_CODE marks the launch screen; the MainActivity value becomes the ad's bgcolor, as
        // the "#000000" checked later shows.
        activities.put("SplashActivity", AdLifecycleCallBacks.SPLASH_CODE);
        activities.put("MainActivity", "#000000");
        app.registerActivityLifecycleCallbacks(AdLifecycleCallBacks.getInstance(activities));

        Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // No ad is stored yet: none is shown, and the next one is fetched.
        AdModule.awaitTasks();
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());

        toBackground();
        // Coming back from the background shows ad 9, which the first awaitTasks fetched and
        // stored.
        main.pause().stop().restart().resume();
        assertOpenAd(shadowOf(main.get()).getNextStartedActivityForResult().intent, 9, "#000000");
        AdModule.awaitTasks();

        main.pause().stop();
        // Called between stop and restart, it suppresses the show that the return would otherwise
        // start.
        AdLifecycleCallBacks.skipCurrentAd();
        main.restart().resume();
        AdModule.awaitTasks();
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
    }

    @Test
    public void settingWindowMustHoldNowAndBeNumbers() {
        AdModule.install(20170302);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Interval 0 and no feature; each write replaces the last, and only the final window,
        // which holds now and has a numeric id, makes hasOpenAd true.
        setting((now + 60000) + "_" + (now + 120000) + "_1_0");
        assertFalse("not begun", AdClient.hasOpenAd(activity));
        setting((now - 120000) + "_" + (now - 60000) + "_1_0");
        assertFalse("expired", AdClient.hasOpenAd(activity));
        setting((now - 60000) + "_" + (now + 60000) + "_x_0");
        assertFalse("bad number", AdClient.hasOpenAd(activity));
        setting((now - 60000) + "_" + (now + 60000) + "_1_0");
        assertTrue(AdClient.hasOpenAd(activity));
    }

    @Test
    public void preloadListSkipsAdsThatReachedTodaysMax() {
        AdServiceStub service = AdModule.install(20170302);
        service.preloadList = "[]";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Ad 5 has shown 2 of its max 2 today and ad 6 only 1 of 2, so showAd skips 5 and starts
        // 6; a null bgcolor gives a null extra.
        prefs.edit().putString(AdClient.OPEN_AD_KEY_PRE, "[" + preAd(5, 2, 2) + "," + preAd(6, 2, 1) + "]").commit();
        assertTrue(AdClient.showAd(activity, null, 0));
        assertOpenAd(shadowOf(activity).getNextStartedActivityForResult().intent, 6, null);
        AdModule.awaitTasks();

        // With only the exhausted ad left, there is nothing to show.
        prefs.edit().putString(AdClient.OPEN_AD_KEY_PRE, "[" + preAd(5, 2, 2) + "]").commit();
        assertFalse(AdClient.hasOpenAd(activity));
    }

    @Test
    public void noAdModuleMeansNoOpenAd() {
        // Nothing was installed in this test, and the reset version makes the client look again
        // and find no module.
        AdClient.adVersionCode = 0;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(AdClient.hasOpenAd(activity));
        assertFalse(AdClient.showAd(activity, null, 0));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void oldModuleFlagIsConsumedOnce() {
        AdModule.install(3);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An old module's flag is read and cleared: the first check sees ADTYPE_OPEN, the second
        // finds it gone.
        prefs.edit().putInt(AdClient.OPEN_AD_KEY, AdClient.ADTYPE_OPEN).commit();
        assertTrue(AdClient.hasOpenAd(activity));
        assertFalse(AdClient.hasOpenAd(activity));
    }
}

/*
 * Test helpers that put the ad module package and its bound service into Robolectric and wait for
 * background work. install registers com.yunos.ad at a chosen version, routes binds to a fresh
 * AdServiceStub and resets static client state, so it must run before a test's AdClient calls.
 * awaitTasks treats the service being unbound as the sign that TaskManager is done, and await
 * polls any condition while draining the main looper.
 */
package com.yunos.ad.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.yunos.ad.AdServiceStub;
import com.yunos.cmns.CMNSClient;
import com.yunos.cmns.api.CMNSRichMessage;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Puts the ad module into Robolectric as a device would have it, and waits for TaskManager. */
final class AdModule {
    private AdModule() {
    }

    /** Installs com.yunos.ad at versionCode with the service stand-in, and clears cached state. */
    static AdServiceStub install(int versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.yunos.ad";
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.yunos.ad";
        shadowOf(app.getPackageManager()).installPackage(info);
        AdServiceStub service = new AdServiceStub(app);
        // Any bindService to com.yunos.ad/.AdService now connects straight to this binder,
        // in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.yunos.ad", "com.yunos.ad.AdService"), service);
        // These are static and outlive one test, so an earlier install's version, connection or
        // records would otherwise leak into the next.
        AdClient.adVersionCode = 0;
        CMNSClient.getInstance().disconnect();
        CMNSClient.getInstance().sent.clear();
        CMNSRichMessage.degraded.clear();
        return service;
    }

    /** Waits until TaskManager has run its queued tasks and unbound the service. */
    static void awaitTasks() {
        // The same list object is polled and then cleared, so the wait relies on Robolectric
        // returning its live record of unbinds.
        List<ServiceConnection> unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
        await(() -> !unbound.isEmpty());
        // A bind takes the connection out again, so the next wait sees only the next unbind.
        unbound.clear();
        // Lets callbacks that the task thread posted to the main thread run before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for TaskManager's, a receiver's or a callback's own thread, idling the main looper. */
    static void await(BooleanSupplier done) {
        // At most 500 polls 10 ms apart, about 5 seconds; idling on each pass runs main-thread
        // work that background threads posted.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!done.getAsBoolean()) {
            fail("timed out");
        }
    }
}

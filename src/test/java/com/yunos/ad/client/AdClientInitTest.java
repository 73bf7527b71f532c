/*
 * Runs AdClient.init against the Robolectric application and checks that the small icon it then
 * reports is R.drawable.alisdk_cmns_ic_large, the icon PushTest also expects on posted
 * notifications.
 */
package com.yunos.ad.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdClientInitTest {
    @Test
    public void initTakesTheAppsSmallIcon() {
        AdClient.init(RuntimeEnvironment.getApplication());
        assertEquals(R.drawable.alisdk_cmns_ic_large, AdClient.getSmallIconResId());
    }
}

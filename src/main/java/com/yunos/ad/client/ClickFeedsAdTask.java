/*
 * Background task that forwards a click on a feeds-ad string to the ad service; any exception is
 * only logged at debug level.
 */
package com.yunos.ad.client;

import android.content.Context;
import android.util.Log;

import com.yunos.ad.aidl.IAdService;

public class ClickFeedsAdTask extends Task {

    private String feeds;
    
    public ClickFeedsAdTask(final Context _ctx, final String _feeds) {
        super(_ctx);
        this.feeds = _feeds;
    }

    public void run(IAdService ias) {
        try {
            ias.clickFeedsAd(feeds);
        } catch (Exception e) {
            Log.d(AdClient.TAG, e.getMessage(), e);
        }
    }
}

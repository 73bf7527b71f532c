/*
 * Task run against the ad service that fetches the open ad ahead of time and stores it in the
 * app's private SharedPreferences file, which is named after the package. AdClient.adVersionCode
 * decides which service call and key are used: up to 3, an integer id is stored under OPEN_AD_KEY;
 * otherwise, a string is stored under OPEN_AD_KEY_PRE.
 */
package com.yunos.ad.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.yunos.ad.aidl.IAdService;

public class OpenAdTask extends Task {

    public OpenAdTask(Context ctx) {
        super(ctx);
    }

    @Override
    public void run(IAdService adService) {

        try {
            if (AdClient.adVersionCode <= 3) {

                int pickID = adService.getAdByPkg();
                // Only positive ids are stored; zero or a negative id means no ad, and any value
                // stored earlier is left as it is.
                if (pickID > 0) {
                    SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt(AdClient.OPEN_AD_KEY, pickID);
                    // apply writes to disk asynchronously, so the task does not wait on the write.
                    editor.apply();
                } else {
                    Log.d("AdClient", "no ad oldversion 3");
                }

            } else {

                String ad = adService.preloadOpenAd();
                // A null or empty string stores nothing, so an earlier preloaded ad stays in
                // place.
                if (ad != null && !"".equals(ad)) {
                    SharedPreferences settings = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(AdClient.OPEN_AD_KEY_PRE, ad);
                    editor.apply();
                } else {
                    Log.d("AdClient", "no preload ad");
                }
            }

        } catch (Exception e) {
            // Any failure, including a remote call error, is only logged, and nothing is stored.
            Log.e("AdClient", e.getMessage(), e);
        }
    }
}

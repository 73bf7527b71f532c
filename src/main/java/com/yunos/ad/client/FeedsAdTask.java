/*
 * Background task that fetches feeds-ad data for one ad spot from the ad service and hands it to
 * the caller's AdCallback. When the callback accepts the data, it sends the pvmonitor data back to
 * the service as a confirmation. The caller-package permission decides between two interfaces, for
 * both fetch and confirm. The extended one also sends the package name and needs module version
 * 20160624 or later; the other is the older two-argument interface.
 */
package com.yunos.ad.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.yunos.ad.aidl.IAdService;

import org.json.JSONObject;

public class FeedsAdTask extends Task {

    private AdCallback callback;

    private String adspot;
    private String extra;
    
    public FeedsAdTask(Context _ctx, String _spot, String _extra, AdCallback cb) {
        super(_ctx);
        this.adspot = _spot;
        this.extra = _extra;
        this.callback = cb;
    }

    @Override
    public void run(IAdService ias) {
        String feeds = null;
        try {
            int permissionFlag = ctx.checkCallingOrSelfPermission("com.yunos.ad.PERMISSION.input_caller_package");
            String currentPackage = ctx.getPackageName();
            if (permissionFlag == PackageManager.PERMISSION_GRANTED) {
                if (isFeedsExtraInterfaceEnabled()) {
                    feeds = ias.getFeedAdsExtra(adspot, extra, currentPackage);
                } else {
                    Log.d(AdClient.TAG, "getFeedAdsExtra is not supported yet");
                    callback.onFail("Error:getFeedAdsExtra is not supported yet");
                    return;
                }
            } else {
                //ad old interface
                feeds = ias.getFeedAds(adspot, extra);
            }
            if(TextUtils.isEmpty(feeds)) {
                Log.d(AdClient.TAG, "getFeedAds return null");
                callback.onFail("Error:getFeedAds empty");
                return;
            }
            // Cancellation is checked only after the fetch, so a cancelled task still makes the
            // remote call but reports failure instead of delivering data.
            if(isCancel()) {
                Log.d(AdClient.TAG, "getFeedAds task was calceled");
                callback.onFail("getFeedAds task was calceled");
                return;
            }
            // If consume returns false, the task ends without confirming anything.
            boolean result = callback.consume(feeds);
            if(!result) {
                Log.d(AdClient.TAG, "don't need send pv right now");
                return;
            }
            JSONObject jsonObject = new JSONObject(feeds);
            JSONObject callBack = null;
            // backforapp takes priority over backforservice, and with neither key nothing is
            // confirmed. If pvmonitor is missing, get throws and the catch below only logs the
            // error, because feeds is already set.
            if(jsonObject.has("backforapp")){
                callBack = jsonObject.getJSONObject("backforapp");
            }else if(jsonObject.has("backforservice")){
                callBack = jsonObject.getJSONObject("backforservice");
            }
            if(callBack != null){
                callBack.put("pvmonitor", jsonObject.get("pvmonitor"));

                //通过permission来判断是否支持新接口
                if (permissionFlag == PackageManager.PERMISSION_GRANTED) {
                    if (isFeedsExtraInterfaceEnabled()) {
                        ias.confirmFeedAdsExtra(callBack.toString(), result, currentPackage);
                    } else {
                        Log.d(AdClient.TAG, "confirmFeedAdsExtra is not supported yet");
                    }
                } else {
                    //the old interface
                    ias.confirmFeedAds(callBack.toString(), result);
                }
            }
        } catch (Exception e) {
            Log.d(AdClient.TAG, e.getMessage(), e);
            // A failed fetch is passed on; once feeds were handed to consume, the error is only logged.
            if (feeds == null) {
                callback.onFail("Error:" + e);
            }
        }
    }

    /**
     * Reads the adVersionCode shared with AdClient. A value of 0, meaning not read yet, also
     * counts as unsupported.
     */
    private boolean isFeedsExtraInterfaceEnabled() {
        if (AdClient.adVersionCode < 20160624) {
            Log.w(AdClient.TAG, "We only support report event after version 20160624");
            return false;
        }
        return true;
    }
}

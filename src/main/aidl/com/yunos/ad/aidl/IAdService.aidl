package com.yunos.ad.aidl;

import com.yunos.ad.cmnspush.CMNSMessage;

/**
 * Binder interface of the ad module's service (com.yunos.ad/com.yunos.ad.AdService), as the tasks
 * of com.yunos.ad.client call it.
 */
interface IAdService {
    int getAdByPkg();
    String preloadOpenAd();
    String getFeedAds(String adspot, String extra);
    String getFeedAdsExtra(String adspot, String extra, String packageName);
    void confirmFeedAds(String data, boolean result);
    void confirmFeedAdsExtra(String data, boolean result, String packageName);
    void clickFeedsAd(String feeds);
    void onEvent(String event, String content, String extra);
    void updateAdPlugin();
    List<CMNSMessage> getNotifications(int smallIcon);
    List<CMNSMessage> getNotification(long mid, String cancelKey, String richTemplate, String metaInfo, int smallIcon);
}

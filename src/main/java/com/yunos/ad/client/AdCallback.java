/*
 * Callback contract for feeds queries: consume handles the delivered feeds, and onFail receives a
 * readable error text instead.
 */
package com.yunos.ad.client;

/**
 * Receives the result of AdClient.queryFeedsAd. consume gets the feeds string; returning true asks
 * for the page view to be confirmed back to the ad service.
 */
public interface AdCallback {

    public boolean consume(String feeds);

    public void onFail(String errorMsg);

}

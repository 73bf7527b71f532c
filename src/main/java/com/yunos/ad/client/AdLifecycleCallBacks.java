/*
 * Activity lifecycle hooks that decide when a launch ad is checked as activities resume. A shared
 * map, filled through getInstance, maps activity-name substrings to codes: skip, splash, or a
 * background color string passed to AdClient.showAd. mLastTime works as a gate. It holds the time
 * the app left the foreground (set in onActivityStopped), 0 to force a check, or -1 once a check
 * has run, so only the first qualifying resume after a return from background calls showAd.
 */
package com.yunos.ad.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AdLifecycleCallBacks implements Application.ActivityLifecycleCallbacks {

    private static String SKIP_CODE = "skip";
    public static String SPLASH_CODE = "splash";
    private static long mLastTime = 0L;
    private boolean isShowAdLastTime = false;
    public static boolean sSkipAD = false;
    public static Map<String, String> sActivities = new HashMap<String, String>();

    /**
     * Adds the given entries to the static map on every call, so repeated calls accumulate. The
     * same singleton is returned either way.
     */
    public static AdLifecycleCallBacks getInstance(Map<String,String> showAdActivities){
        if(showAdActivities != null && showAdActivities.size() > 0){
            sActivities.putAll(showAdActivities);
            Log.d(AdClient.TAG, "the app has ad , page size  = " + sActivities.size());
        }
        return SingletonHolder.INSTANCE;
    }

    private AdLifecycleCallBacks() {

    }

    private static class SingletonHolder {
        private static final AdLifecycleCallBacks INSTANCE = new AdLifecycleCallBacks();
    }


    public static void skipCurrentAd(){
        Log.d(AdClient.TAG, "skip current ad show");
        // The flag lasts until the next onActivityPaused, so it affects only the next resume.
        sSkipAD  = true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if(sActivities == null || sActivities.size() <= 0){
            Log.w(AdClient.TAG, "the app don't has ad activity, packageName = " + activity.getPackageName());
            return;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        String result = getActivityCode(activity.toString());
        Log.d(AdClient.TAG, "onActivityResumed  activity= "+activity +"  result="+result+"  isShowAdLastTime = "+isShowAdLastTime+"   mLastTime="+mLastTime);
        // A skip code or a pending skip request marks the check as done for this foreground
        // session. A skip request also fetches the next ad in advance.
        if(sSkipAD || SKIP_CODE.equals(result)){//跳过本次广告显示
            if(sSkipAD){
                AdClient.getNextAd(activity);
            }
            mLastTime = -1L;
        }
        else if(SPLASH_CODE.equals(result)){
            // A splash screen defers the check. Setting 0 makes the next ad activity's resume
            // check at once, ignoring the interval.
            mLastTime = 0L;
            return ;
        }
        if(mLastTime == -1L){
            return ;
        }
        // If the previous showAd returned false, the stop time is dropped so this check ignores
        // the interval. If it returned true, the stop time feeds showAd's interval test. Example:
        // stopped at T and resumed at T+10 min after a shown ad, showAd returns true without
        // showing.
        if(!isShowAdLastTime){
            mLastTime = 0L;
        }
        isShowAdLastTime = AdClient.showAd(activity, result, mLastTime);
        mLastTime = -1L;
    }

    /**
     * Matches by substring against activity.toString(), which contains the class name. The first
     * matching key in HashMap iteration order wins, and no match means skip.
     */
    private String getActivityCode(String activity) {
        Set<Map.Entry<String, String>> entries  = sActivities.entrySet();
        Iterator< Map.Entry<String,String> > it = entries.iterator();
        while( it.hasNext()){
            Map.Entry<String,String> entry = it.next();
            if(activity.contains(entry.getKey())){
                return entry.getValue();
            }
        }
        return SKIP_CODE;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    	sSkipAD = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        changeAdState();
    }

    /**
     * The stop time is recorded only when the whole process is neither foreground nor visible, so
     * moving between the app's own activities leaves the gate closed.
     */
    private void changeAdState() {
        ActivityManager.RunningAppProcessInfo outState = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(outState);
        if ((outState.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) &&
            (outState.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)) {
            mLastTime =  System.currentTimeMillis();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

}

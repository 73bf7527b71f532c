/*
 * Client-side entry points for a separately installed ad module: deciding whether a launch ad is
 * due, starting the module's full-screen ad activity, and handing feeds-ad queries, event reports
 * and push rich messages to background tasks run through TaskManager. All state is static and
 * shared across calls. adVersionCode is read from the module's package and decides which path
 * several methods take: version 3 or below uses a preference flag, newer ones use a secure setting
 * or a cached preference list, and event and extended feeds interfaces need a higher threshold.
 * hasOpenAd stores the chosen adid and feature, and showOpenAdWithoutBind then puts them in the
 * launch intent, so the two must run in that order, as showAd does.
 */
package com.yunos.ad.client;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.yunos.cmns.CMNSClient;
import com.yunos.cmns.api.CMNSRichMessage;
import com.yunos.cmns.api.listener.CMNSASyncInitListener;
import com.yunos.cmns.api.listener.CMNSConnectionListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdClient {

    public static final String TAG = "AdClient";

    /**
     * Request code passed to startActivityForResult when the launch-ad activity is opened, so the
     * host activity can match the result in onActivityResult.
     */
    public static int requestCode = 0x1087;

    /**
     * Version code of the installed ad module package. 0 means not read yet or not installed, and
     * initAdVersionCode repeats the lookup while it stays 0.
     */
    public static int adVersionCode = 0;

    /**
     * Bit tested against the stored preference flag in hasAd, so any stored flag with this bit
     * set, such as 1 or 3, means a launch ad is pending.
     */
    public static final int ADTYPE_OPEN = 1; // 开机广告
    /**
     * Preference key for the integer ad-type flag used by module version 3 and below. hasAd resets
     * it to 0 once it is read, so one flag leads to only one display.
     */
    public static String OPEN_AD_KEY = "yunos_ad_open";
    /**
     * Preference key for a JSON array of candidate ads, each with id, start, end, max and per-day
     * counters keyed by date. hasPreAd reads it when the secure setting is empty.
     */
    public static String OPEN_AD_KEY_PRE = "yunos_ad_open_pre";

    /**
     * Optional fifth field of the secure setting. It is kept across calls and added to the launch
     * intent when it is non-empty.
     */
    private static String sFeature = "";
    /**
     * Ad id chosen by hasOpenAd and used by showOpenAdWithoutBind, which resets it to 0 after
     * putting it in the intent.
     */
    private static long adid = 0L;

    /**
     * 类别分隔符_
     */
    public static final String SEPARATOR = "_";

    /**
     * To avoid frequent call
     */
    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int INTERVAL = 30 * MINUTE;
    /**
     * Minimum gap between launch-ad checks, 30 * 60 * 1000 = 1,800,000 ms by default. hasOpenAd
     * replaces it with the setting's fourth field when that field exceeds 10000, and the new value
     * applies to later showAd calls.
     */
    private static long mIntervalTime = INTERVAL;

    public static final String EVENT_DISPLAY_FEEDADS = "displayFeedAds";

    public static final String EVENT_CLICK_FEEDADS = "clickFeedAds";
    public static final String EVENT_DATA_ERROR = "dataError";
    public static final String EVENT_DISPLAY_ERROR = "displayError";
    public static final String EVENT_COMMON_ERROR = "commonError";
    public static final String EVENT_FEEDS_AD_CLOSE = "adclose";

    public static final int REPORT_DATA_TAG = 316;

    /**
     * Shared by the getter, the setter and init. It stays 0 until an icon is set.
     */
    private static int smallIconResId = 0;

    public static int getSmallIconResId() {
        return smallIconResId;
    }

    public static void setSmallIconResId(int smallIcon) {
        smallIconResId = smallIcon;
    }

    /**
     * init smallIcon
     * @param ctx
     */
    public static void init(Context ctx) {
        String resName = "alisdk_cmns_ic_large";
        // getIdentifier resolves the drawable by name in the host package at runtime and returns 0
        // when no such resource exists, so the stored id can be 0 even after init.
        int smallIcon = ctx.getResources().getIdentifier(resName, "drawable",
                ctx.getPackageName());
        setSmallIconResId(smallIcon);
    }

    /**
     * Starts the ad module's launch-ad activity by explicit class name instead of binding to a
     * service. It passes the caller's orientation, the caller's own version info, an optional
     * background color, the pending adid and the feature. Any failure, including a missing
     * activity, is logged and swallowed, so showAd still returns what hasOpenAd decided.
     */
    private static void showOpenAdWithoutBind(Activity ac, String bgcolor) {
        try {
            int currentorientation = ac.getResources().getConfiguration().orientation;
            Intent intent = new Intent();
            intent.setClassName("com.yunos.ad", "com.yunos.ad.activity.OpenAdActivity");
            Bundle b = new Bundle();// 存放数据
            b.putInt("activity_orientation", currentorientation);
            String packageName = ac.getPackageName();
            PackageInfo packageInfo = ac.getPackageManager().getPackageInfo(packageName, 0);
            if (null != packageInfo) {
                b.putInt("versionCode", packageInfo.versionCode);
                b.putString("versionName", packageInfo.versionName);
            }
            // Null and empty colors are both left out of the bundle.
            if (bgcolor != null) {
                if (!"".equals(bgcolor)) {
                    b.putString("bgcolor", bgcolor);
                }
            }
            b.putBoolean("loaddb", true);
            b.putLong("adid", adid);
            if (!TextUtils.isEmpty(sFeature)) {
                b.putString("feature", sFeature);
            }
            // Reset right after copying, so a later launch without a fresh hasOpenAd call sends 0
            // instead of the old id.
            adid = 0L;
            intent.putExtras(b);
            // No enter animation (0) and the platform fade_out as the exit animation, applied
            // through the options bundle.
            Bundle bundle = ActivityOptions.makeCustomAnimation(ac, 0,android.R.anim.fade_out).toBundle();
            ac.startActivityForResult(intent, requestCode,bundle);
        } catch (ActivityNotFoundException anfe) {
            Log.e(TAG, "OpenAdActivity not exists");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns false for a null activity or when the ad module is not installed (adVersionCode 0).
     * Version 3 or below checks the one-shot preference flag. Later versions read the per-package
     * secure setting, record the chosen id in adid, and fall back to the cached preference list
     * only when the setting is empty.
     */
    public static boolean hasOpenAd(Activity ctx) {
        boolean result = false;
        if (ctx == null) {
            return result;
        }
        initAdVersionCode(ctx);
        if (adVersionCode == 0) {
            Log.e(TAG, "no ad module");
            return result;
        }

        if (adVersionCode <= 3) {
            result = hasAd(ctx, ADTYPE_OPEN);
        } else {
            // setting format: start_end_adid_interval[_feature]
            String p = Settings.Secure.getString(ctx.getContentResolver(), ctx.getPackageName() + "_AliAD");
            if (!TextUtils.isEmpty(p)) {
                Log.d(TAG, "get ad from setting:" + p);
                String[] array = p.split(SEPARATOR);
                // A setting with fewer than four fields leaves result false and does not fall back
                // to the preference list.
                if (array != null && array.length >= 4) {
                    try {
                        long start = Long.parseLong(array[0]);
                        long end = Long.parseLong(array[1]);
                        // The interval field is applied before the window check, so it takes
                        // effect even when the ad is out of its window. Values of 10000 or less
                        // keep the previous interval; for example, 600000 sets a 10-minute gap.
                        if (Long.parseLong(array[3]) > 10000L) {
                            mIntervalTime = Long.parseLong(array[3]);
                        }
                        long currentTime = System.currentTimeMillis();
                        // The window includes both ends. With start 1000 and end 2000, a current
                        // time of exactly 2000 still selects the id from the third field.
                        if (start <= currentTime && currentTime <= end) {
                            adid = Long.parseLong(array[2]);
                            result = true;
                        } else {
                            if (start > currentTime) {
                                Log.d(TAG, "not begin");
                            } else {
                                if (end < currentTime) {
                                    Log.d(TAG, "ad expire");
                                }
                            }
                        }
                    } catch (NumberFormatException nfe) {
                        Log.e(TAG, "ad from setting format error:" + p);
                    }
                    // The optional fifth field is stored whether or not the numeric parse
                    // succeeded.
                    if (array.length > 4) {
                        sFeature = array[4];
                    }
                }
            } else {
                // hasPreAd returns 0 when no cached ad qualifies, and that 0 also overwrites any
                // previous adid.
                adid = hasPreAd(ctx);
                if (adid > 0L) {
                    result = true;
                } else {
                    Log.d(TAG, " no ad to show,adVersionCode:" + adVersionCode);
                }
            }
        }
        return result;
    }

    /**
     * 显示开机广告
     * @param ac
     * @param bgcolor
     * @param intervalTime time of the last check, ad is skipped until mIntervalTime has passed
     */
    public static boolean showAd(Activity ac, String bgcolor, long intervalTime) {
        // intervalTime is a timestamp in ms. A value of 0 always passes, because the elapsed time
        // is then the whole epoch. A check made 10 minutes ago, against the default 30-minute gap,
        // returns true at once without showing or fetching anything.
        if ((System.currentTimeMillis() - intervalTime) < mIntervalTime) {
            Log.d(TAG, "interval time not reach =" + (System.currentTimeMillis() - intervalTime));
            return true;
        }
        boolean result = hasOpenAd(ac);
        Log.d(TAG, " hasOpenAd = " + result);
        //显示开机页面
        if (result) {
            showOpenAdWithoutBind(ac, bgcolor);
        }
        //获取广告
        getNextAd(ac);
        return result;
    }

    /**
     * 获取广告信息
     * @param ac
     */
    public static void getNextAd(Activity ac) {
        // OpenAdTask picks its call by the module version, so read it first when called directly.
        initAdVersionCode(ac);
        //获取广告
        OpenAdTask task = new OpenAdTask(ac.getApplicationContext());
        // Both the task and the runner get the application context, not the activity. The next ad
        // is fetched whether or not one was shown.
        TaskManager.runTask(task, ac.getApplicationContext());
    }

    /**
     * Reads the integer flag from the host package's private preferences and tests the type bit.
     * When the bit is set, the whole flag is reset to 0, not just that bit, so a pending ad is
     * reported once. Errors are logged and give false.
     */
    private static boolean hasAd(Activity ac, int atype) {
        boolean result = false;
        try {
            SharedPreferences p = ac.getSharedPreferences(ac.getPackageName(), Context.MODE_PRIVATE);
            int adFlag = p.getInt(OPEN_AD_KEY, 0);
            Log.d(TAG, "adflag in prefs " + adFlag);
            if ((adFlag & atype) != 0) {
                SharedPreferences.Editor e = p.edit();
                e.putInt(OPEN_AD_KEY, 0);
                e.apply();
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Scans the cached JSON list in order and returns the id of the first ad whose inclusive
     * start/end window contains the current time and whose counter for today's key is absent or
     * below max. Example: with max 3, an entry counting 2 for today is chosen and one counting 3
     * is skipped. Returns 0 for an empty list, no match or a parse error.
     */
    private static long hasPreAd(Activity ac) {
        long adid = 0L;
        try {
            SharedPreferences p = ac.getSharedPreferences(ac.getPackageName(), Context.MODE_PRIVATE);
            String strAds = p.getString(OPEN_AD_KEY_PRE, "");
            if (strAds == null || "".equals(strAds)) {
                return adid;
            }
            JSONArray ads = new JSONArray(strAds);
            if (ads == null || ads.length() == 0) {
                return adid;
            }
            long current = System.currentTimeMillis();
            // With Locale.US the key is always eight ASCII digits in year, month, day order,
            // whatever the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String today = sdf.format(new Date());
            for (int i = 0; i < ads.length(); i++) {
                JSONObject j = ads.getJSONObject(i);
                long id = j.getLong("id");
                long start = j.getLong("start");
                long end = j.getLong("end");
                int max = j.getInt("max");
                if (current < start || current > end) {
                    continue;
                }
                int d = -1;
                try {
                    // getInt throws when today's key is absent, and an absent key selects that ad
                    // at once.
                    d = j.getInt(today);
                } catch (JSONException jsone) {
                    adid = id;
                    break;
                }
                if (d != -1) {
                    if (d < max) {
                        Log.d(TAG, "will dispay ad:" + id);
                        adid = id;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return adid;
    }

    /**
     * Only a module newer than version 3 serves feeds ads. Older or absent modules get 0 back and
     * the listener is never called. Otherwise a FeedsAdTask is queued, its id is returned at once,
     * and the result arrives later through the listener.
     */
    public static long queryFeedsAd(Context ctx, String adspot, String extra, AdCallback listener) {
        if (adVersionCode == 0) {
            initAdVersionCode(ctx);
        }
        if (adVersionCode <= 3) {
            Log.d(TAG, "ad version to low,no feedsad:" + adVersionCode);
            return 0L;
        }

        FeedsAdTask task = new FeedsAdTask(ctx.getApplicationContext(), adspot, extra, listener);
        TaskManager.runTask(task, ctx.getApplicationContext());
        return task.getId();
    }

    /**
     * Looks up the ad module package only while the cached code is 0. If the package is missing,
     * getPackageInfo throws NameNotFoundException, which is caught here, so the code stays 0 and
     * the lookup runs again on the next call.
     */
    private static void initAdVersionCode(Context ctx) {
        try {
            if (adVersionCode == 0) {
                PackageManager pm = ctx.getPackageManager();
                PackageInfo pi = pm.getPackageInfo("com.yunos.ad", 0);
                if (null != pi) {
                    adVersionCode = pi.versionCode;
                    Log.d(TAG, "ad versionCode:" + adVersionCode);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param cntx application context
     * @param eventType 事件类型，如EVENT_DISPLAY_FEEDADS、EVENT_CLICK_FEEDADS、EVENT_FEEDS_AD_CLOSE
     * @param content 事件内容
     * @param extra 事件内容关联参数
     * @return false if the ad module is older than 20160624
     */
    public static boolean reportEvent(Context cntx, String eventType, String content, String extra) {
        initAdVersionCode(cntx);
        // Below this version threshold nothing is queued and false is returned.
        if (adVersionCode < 20160624) {
            Log.w(TAG, "We only support report event after version 20160624");
            return false;
        }

        // Unlike the other task methods, this passes the context through as given instead of
        // converting it to the application context.
        ReportEventTask task = new ReportEventTask(cntx, eventType, content, extra);
        TaskManager.runTask(task, cntx);
        return true;
    }

    public static void getFeedsView(Context context, String adspot, String extra, FeedsViewGetCallback callback) {
        GetFeedsViewUtil.getFeedsView(context, adspot, extra, callback);
    }

    public static void notifyCMNSConnectSuccess(final Context context) {
        // The cached report data is sent on a new plain thread instead of through TaskManager, so
        // the caller returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PushReport.sendCachedReportData(context);
            }
        }).start();
    }

    /**
     * A null message is ignored. Otherwise the message and its cancel key go to a
     * SendNotificationTask on the application context. Any exception, including one from the
     * getters, is printed and swallowed.
     */
    public static void sendRichMessage(Context context, CMNSRichMessage cmnsRichMessage) {
        try {
            if (cmnsRichMessage == null) {
                Log.d(TAG, "cmnsRichMessage null return");
                return;
            }
            Log.d(TAG, "onRichMessage: mid = " + cmnsRichMessage.getMessageId());
            Log.d(TAG, "onRichMessage: richTemplate = " + cmnsRichMessage.getRichTemplate());
            Log.d(TAG, "onRichMessage: payLoad = " + cmnsRichMessage.getPayload());
            Log.d(TAG, "onRichMessage: cancelKey = " + cmnsRichMessage.getCancelKey());
            SendNotificationTask task = new SendNotificationTask(context.getApplicationContext(), cmnsRichMessage,
                    cmnsRichMessage.getCancelKey());
            TaskManager.runTask(task, context.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initCMNSClient(Context ctx) {
        try {
            Log.d(TAG, "initCMNSClient begin");
            // init completes asynchronously, so connect has to wait for this callback instead of
            // following the init call. Other result codes and connect errors are only logged.
            CMNSClient.getInstance().init(ctx, new CMNSASyncInitListener() {
                public void onInit(int code) {
                    Log.d(TAG, "CMNSClient onInit code = " + code);
                    // connect only after a successful init
                    if (code == 0) {
                        CMNSClient.getInstance().connect(new CMNSConnectionListener() {
                            public void onConnect(int errorCode) {
                                Log.d(TAG, "CMNSClient onConnect errorCode = " + errorCode);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage(), e);
        }
    }
}

/*
 * Builds JSON event reports about rich push notifications and sends them through the CMNS client.
 * Failed sends are cached in SharedPreferences, and the cache is resent after a later send
 * succeeds. reportCMNS assembles a report with the network type from getNetworkState and the local
 * time from getCurrentTime, then hands it to sendMessageWithCache. A failed reply stores the
 * report with saveReportData under the message id, and a successful reply calls
 * sendCachedReportData to resend everything stored. The class also holds helpers used by the
 * notification task: the AdService version check, notification cancel and the degrade call.
 */
package com.yunos.ad.client;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.yunos.cmns.CMNSClient;
import com.yunos.cmns.api.CMNSRichMessage;
import com.yunos.cmns.api.listener.CMNSSendMessageListener;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReport {
  /**
   * App key passed with both CMNS send calls in this class, for fresh reports and for cached
   * resends alike.
   */
  public static final String HardCode_Report_AppKey = "YOUR_REPORT_APP_KEY";
  /**
   * Notification id that SendNotificationTask posts with, using the cancel key as tag, so
   * cancelNotify with this id and the same key removes that notification.
   */
  public static final int HardCode_NotifyId = 825;

  /**
   * Error codes placed in Args.Error_code; RESULT_STANDBY_CACHED is also a CMNSMessage code that
   * SendNotificationTask answers with a report only.
   */
  public static final int RESULT_AD_SERVICE_VERSION_LOW = 1;
  public static final int RESULT_PARSE_ERROR = 2;
  public static final int RESULT_PIC_DOWNLOAD_ERROR = 3;
  public static final int RESULT_NO_NETWORK = 4;
  public static final int RESULT_STANDBY_CACHED = 5;
  public static final int RESULT_EXPIRE_NOTIFICATION = 6;
  public static final int RESULT_OTHER_ERROR = 7;
  public static final int RESULT_NO_CACHED_DATA = 8;

  /**
   * Code for a message the service parsed successfully; SendNotificationTask posts a notification
   * only for this code.
   */
  public static final int RESULT_PARSE_OK = 0;

  /**
   * Keys of the top-level report object built by reportCMNS.
   */
  public static final String KEY_EVENT = "event";
  public static final String KEY_ARGS = "args";
  public static final String KEY_NET_TYPE = "net_type";
  public static final String KEY_LOCAL_TIME = "local_time";

  /**
   * Accepted values for event; reportCMNS sends nothing for any other value.
   */
  public static final String EVENT_ERROR = "Error";
  public static final String EVENT_SHOW = "Show";
  public static final String EVENT_CLEAR = "Clear";
  public static final String EVENT_VIEW = "View";

  /**
   * Keys of the nested args object; which ones appear depends on the event.
   */
  public static final String ARGS_ERROR_CODE = "Error_code";
  public static final String ARGS_PKGNAME = "PkgName";
  public static final String ARGS_MID = "MID";
  public static final String ARGS_THEME = "Theme";
  public static final String ARGS_S3BUTTON = "S3button";

  /**
   * Selects which branch of reportCMNS builds the args; it is compared with equals, so case
   * matters.
   */
  public String event;

  /**
   * Plain holder for per-event values; reportCMNS reads only the fields its event needs, and MID
   * also becomes the cache key when a send fails.
   */
  public static class Args {
    public int Error_code;
    public String PkgName;
    public long MID;
    public int Theme;
    public int S3button;

    @Override
    public String toString() {
      return "Args{" +
          "Error_code='" + Error_code + '\'' +
          ", PkgName='" + PkgName + '\'' +
          ", Theme=" + Theme +
          ", S3button=" + S3button +
          '}';
    }
  }

  public Args args;

  @Override
  public String toString() {
    return "PushReport{" +
        "event='" + event + '\'' +
        ", args=" + args +
        '}';
  }

  /**
   * Serializes a report and sends it with caching. Nothing is sent when report or its args is
   * null, or when event is not one of the four EVENT_ constants. An error report carries PkgName
   * and Error_code, while Show, Clear and View carry PkgName, MID and Theme. MID becomes the cache
   * key by string concatenation, so MID 42 is cached under "42".
   */
  public static void reportCMNS(Context ctx, PushReport report) {
    Log.d("AdClient", "reportCMNS: (before convert) report = " + report);

    JSONObject result = new JSONObject();
    try {
      // Network type and local time are added before the event check, so every sent report carries
      // them; a JSON failure here is only logged and the report still goes on.
      result.put(KEY_NET_TYPE, getNetworkState(ctx));
      result.put(KEY_LOCAL_TIME, getCurrentTime());
    } catch (JSONException e) {
      Log.e("AdClient", "reportCMNS put exception => " + e.getMessage());
    }

    JSONObject args = new JSONObject();
    if ((null != report) && (null != report.args)) {
      if (PushReport.EVENT_ERROR.equals(report.event)) {
        try {
          args.put(ARGS_PKGNAME, report.args.PkgName);
          args.put(ARGS_ERROR_CODE, report.args.Error_code);

          result.put(KEY_EVENT, report.event);
          result.put(KEY_ARGS, args);

          Log.d("AdClient", "reportCMNS => " + result.toString());

          // For an error report MID is not in args, but it still keys the cache entry; an unset
          // MID of 0 gives the key "0".
          sendMessageWithCache(ctx, result.toString(), report.args.MID + "");
        } catch (JSONException e) {
          e.printStackTrace();
          Log.e("AdClient", "exception => " + e.getMessage());
        }
      } else if (PushReport.EVENT_SHOW.equals(report.event)) {
        try {
          args.put(ARGS_PKGNAME, report.args.PkgName);
          args.put(ARGS_MID, report.args.MID);
          args.put(ARGS_THEME, report.args.Theme);

          result.put(KEY_EVENT, report.event);
          result.put(KEY_ARGS, args);

          Log.d("AdClient", "reportCMNS => " + result.toString());

          sendMessageWithCache(ctx, result.toString(), report.args.MID + "");
        } catch (JSONException e) {
          e.printStackTrace();
          Log.e("AdClient", "exception => " + e.getMessage());
        }
      } else if (PushReport.EVENT_CLEAR.equals(report.event)) {
        try {
          args.put(ARGS_PKGNAME, report.args.PkgName);
          args.put(ARGS_MID, report.args.MID);
          args.put(ARGS_THEME, report.args.Theme);

          result.put(KEY_EVENT, report.event);
          result.put(KEY_ARGS, args);

          Log.d("AdClient", "reportCMNS => " + result.toString());

          sendMessageWithCache(ctx, result.toString(), report.args.MID + "");
        } catch (JSONException e) {
          e.printStackTrace();
          Log.e("AdClient", "exception => " + e.getMessage());
        }
      } else if (PushReport.EVENT_VIEW.equals(report.event)) {
        try {
          args.put(ARGS_PKGNAME, report.args.PkgName);
          args.put(ARGS_MID, report.args.MID);
          args.put(ARGS_THEME, report.args.Theme);
          // S3button is added only when it is not -1 and Theme is 2 or 3. For example, Theme 2
          // with S3button 1 adds it, while Theme 1 with the same button leaves it out.
          if ((-1 != report.args.S3button) && ((2 == report.args.Theme) || (3 == report.args.Theme))) {
            args.put(ARGS_S3BUTTON, report.args.S3button);
          }

          result.put(KEY_EVENT, report.event);
          result.put(KEY_ARGS, args);

          Log.d("AdClient", "reportCMNS => " + result.toString());

          sendMessageWithCache(ctx, result.toString(), report.args.MID + "");
        } catch (JSONException e) {
          e.printStackTrace();
          Log.e("AdClient", "exception => " + e.getMessage());
        }
      }
    }
  }

  /**
   * Removes a posted notification by tag and id; ids of zero or below are ignored and any
   * exception is only printed.
   */
  public static void cancelNotify(Context context, String cancelKey, int notifyId) {
    try {
      if (notifyId > 0) {
        NotificationManager mNotifyMgr =
            (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(cancelKey, notifyId);

        Log.d("AdClient", "PushReport cancelNotify cancelKey = " + cancelKey
            + "; notifyId = " + notifyId);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 判断AdService的版本是否支持rich push通知栏
   */
  public static boolean isAdServiceSupportCMNSNotification(Context ctx) {
    //[20161001,20161211) 以及 >= 20170302 的版本支持通知栏
    try {
      PackageManager pm = ctx.getPackageManager();
      // A missing package makes getPackageInfo throw, and the catch below turns that into false.
      PackageInfo pakInfo = pm.getPackageInfo("com.yunos.ad", PackageManager.GET_SERVICES);
      if (null == pakInfo) {
        return false;
      }
      String versionName = pakInfo.versionName;
      int versionCode = pakInfo.versionCode;
      Log.d("AdClient", "com.yunos.ad: versionName = " + versionName + ";versionCode = " + versionCode);

      // The first range includes its lower bound and excludes its upper one. So 20161001 passes,
      // 20161211 fails, and anything from 20170302 up passes.
      if ((versionCode >= 20161001 && versionCode < 20161211)
          || versionCode >= 20170302) {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * 缓存上报失败的rich push通知打点信息
   */
  public static synchronized void saveReportData(Context context, String mid, String reportData) {
    Log.d("AdClient", "saveReportData mid = " + mid + " ; reportData = " + reportData);

    // Entries are keyed by mid, so a second failed report for the same mid replaces the first;
    // commit writes synchronously while the class lock is still held.
    SharedPreferences pre = context.getApplicationContext().getSharedPreferences("save_report_data", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pre.edit();
    editor.putString(mid, reportData);
    editor.commit();
  }

  /**
   * 从缓存中取打点信息进行上报，全部回复后提交已成功条目的删除
   */
  public static synchronized void sendCachedReportData(Context context) {
    final String tag = context.getPackageName();
    final Map<String, ?> cacheMap;
    final SharedPreferences.Editor editor;
    // Reads the same preferences file that saveReportData writes.
    SharedPreferences pre = context.getApplicationContext().getSharedPreferences("save_report_data", Context.MODE_PRIVATE);
    cacheMap = pre.getAll();

    if (cacheMap != null && cacheMap.size() > 0) {
      Log.d("AdClient", "sendCachedReportData record size = " + cacheMap.size());

      // One editor collects the removals from all replies, so nothing is deleted until the commit
      // in the listener.
      editor = pre.edit();
      final AtomicInteger atomicInteger = new AtomicInteger(0);
      final SendReportListener sendReportListener = new SendReportListener() {
        @Override
        public void onFinished(int index) {
          // The counter counts replies of any status, and commit happens when it reaches the
          // number of cached entries. With three entries replying 0, 5 and 0, the third reply
          // commits and only the entry that got 5 stays cached.
          if (cacheMap.size() == index) {
            editor.commit();
            Log.d("AdClient", "sendCachedReportData commit");
          }
        }
      };

      // Sends are asynchronous: this loop only starts them, and the method returns before any
      // reply arrives.
      for (final Map.Entry<String, ?> entry : cacheMap.entrySet()) {
        final String reportData = (String) entry.getValue();
        if (!TextUtils.isEmpty(reportData)) {
          CMNSClient.getInstance().sendMessageWithReply(HardCode_Report_AppKey,
                  tag, reportData, new CMNSSendMessageListener() {
                    @Override
                    public void onReply(int status) {
                      Log.d("AdClient", "sendCachedReportData tag = " + tag
                          + "; status = " + status + "; msg = " + reportData);
                      // Only status 0 removes the entry; any other status keeps it for the next
                      // resend.
                      if (status == 0) {
                        editor.remove(entry.getKey());
                      }

                      sendReportListener.onFinished(atomicInteger.incrementAndGet());
                    }
                  });
        }
      }

    } else {
      Log.d("AdClient", "sendCachedReportData no data return");
    }
  }

  /**
   * 上报打点，成功时补发缓存，失败时缓存
   */
  public static void sendMessageWithCache(final Context ctx, final String reportData, final String mid) {
    // Sends one report tagged with the package name. A reply of 0 triggers a resend of everything
    // cached, while any other code stores this report under mid for a later retry. An exception
    // while starting the send is only logged, and nothing is cached.
    try {
      Log.d("AdClient", "sendMessagWithCache tag = " + ctx.getPackageName()
          + ";reportData = " + reportData
          + "; mid = " + mid);
      CMNSClient.getInstance().sendMessageWithReply(HardCode_Report_AppKey,
              ctx.getPackageName(), reportData, new CMNSSendMessageListener() {
                @Override
                public void onReply(int errorCode) {
                  Log.d("AdClient", "sendMessagWithCache errorCode = " + errorCode);
                  if (errorCode == 0) {
                    sendCachedReportData(ctx);
                  } else {
                    saveReportData(ctx, mid, reportData);
                  }
                }
              });
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("AdClient", e.getMessage(), e);
    }
  }

  /**
   * Passes the message meta info to CMNSRichMessage.degrade and swallows any exception, so failure
   * paths can call it without further handling.
   */
  public static void degrade(String info) {
    try {
      CMNSRichMessage.degrade(info);
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("AdClient", e.getMessage(), e);
    }
  }

  /**
   * Classifies the connection as "WIFI", "2G", "3G", "4G", "none" or "unknown". No connectivity
   * service gives "unknown", and no available active network gives "none". A connected or
   * connecting Wi-Fi wins over mobile even when mobile is the active network.
   */
  public static String getNetworkState(Context context) {
    try {
      ConnectivityManager connManager = (ConnectivityManager) context
              .getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connManager == null)
        return "unknown";

      NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();

      if (activeNetInfo == null || !activeNetInfo.isAvailable())
        return "none";

      NetworkInfo wifiInfo = connManager
              .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (wifiInfo != null) {
        NetworkInfo.State state = wifiInfo.getState();
        if (state != null) {
          if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
            return "WIFI";
          }
        }
      }

      NetworkInfo networkInfo = connManager
              .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      if (networkInfo == null)
        return "unknown";

      NetworkInfo.State state = networkInfo.getState();
      String strSubTypeName = networkInfo.getSubtypeName();
      if (state != null
              && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
        // The generation comes from the active network's subtype, checked only once the mobile
        // network is connected or connecting; for example, an LTE subtype gives "4G".
        switch (activeNetInfo.getSubtype()) {
          // 2G
          case TelephonyManager.NETWORK_TYPE_GPRS:
          case TelephonyManager.NETWORK_TYPE_EDGE:
          case TelephonyManager.NETWORK_TYPE_CDMA:
          case TelephonyManager.NETWORK_TYPE_1xRTT:
          case TelephonyManager.NETWORK_TYPE_IDEN: {
            return "2G";
          }

          // 3G
          case TelephonyManager.NETWORK_TYPE_UMTS:
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
          case TelephonyManager.NETWORK_TYPE_HSDPA:
          case TelephonyManager.NETWORK_TYPE_HSUPA:
          case TelephonyManager.NETWORK_TYPE_HSPA:
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
          case TelephonyManager.NETWORK_TYPE_EHRPD:
          case TelephonyManager.NETWORK_TYPE_HSPAP: {
            return "3G";
          }
          // 4G
          case TelephonyManager.NETWORK_TYPE_LTE: {
            return "4G";
          }

          default: {
            // Unlisted subtypes fall back to the subtype name, matched without case; any other
            // name breaks out to the final "unknown".
            if (strSubTypeName.equalsIgnoreCase("TD-SCDMA")
                    || strSubTypeName.equalsIgnoreCase("WCDMA")
                    || strSubTypeName.equalsIgnoreCase("CDMA2000")) {
              return "3G";
            }

            break;
          }

        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "unknown";
  }

  /**
   * A new SimpleDateFormat is created per call, so concurrent callers never share one formatter.
   */
  public static String getCurrentTime() {
    // Formats the current time with a 24-hour clock in the device's default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    return sdf.format(System.currentTimeMillis());
  }

  /**
   * Callback used by sendCachedReportData; index is the number of replies received so far,
   * starting at 1.
   */
  public interface SendReportListener {
    void onFinished(int index);
  }
}

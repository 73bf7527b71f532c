/*
 * Task that pulls pending push notifications from the ad service, posts them through
 * NotificationManager and reports the results through PushReport. It first checks that the service
 * version supports these notifications and otherwise reports a version-too-low error. A null or
 * empty list, or any exception, is reported as an other-error event. Each message is then handled
 * by its error code: parsed messages are posted and reported, the no-cached-data code is only
 * logged, and any other code is reported and, when meta info is present, passed to
 * PushReport.degrade.
 */
package com.yunos.ad.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.yunos.ad.aidl.IAdService;
import com.yunos.ad.cmnspush.CMNSMessage;

import java.util.List;

public class PersenNotificationTask extends Task {

    /**
     * Holds the same context given to the superclass; the code uses both this field and the
     * inherited ctx.
     */
    private Context _ctx = null;

    public PersenNotificationTask(Context ctx) {
        super(ctx);
        this._ctx = ctx;
    }

    @Override
    public void run(IAdService adService) {
        try {
            Log.d("AdClient", "PersenNotificationTask begin");
            // check AdService version
            if (!PushReport.isAdServiceSupportCMNSNotification(ctx)) {
                PushReport report = new PushReport();
                report.event = "Error";
                report.args = new PushReport.Args();
                report.args.Error_code = PushReport.RESULT_AD_SERVICE_VERSION_LOW;
                report.args.PkgName = this._ctx.getPackageName();
                PushReport.reportCMNS(_ctx, report);
                Log.d("AdClient", "ad service version not support return");
                return;
            }
            NotificationManager notificationManager = (NotificationManager) _ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            List<CMNSMessage> info = adService.getNotifications(AdClient.getSmallIconResId());

            // A null or empty list counts as an error rather than as nothing to do.
            if (info == null || info.size() == 0) {
                Log.d("AdClient", "PersenNotificationTask info null");
                reportOtherError();
                return;
            }

            Log.d("AdClient", "PersenNotificationTask list = " + info);

            for (int i = 0; i < info.size(); i++) {
                CMNSMessage msg = info.get(i);
                // Null entries are skipped without any report.
                if (msg == null) {
                    continue;
                }
                switch (msg.getErrorCode()) {
                case PushReport.RESULT_PARSE_OK: {
                    int notifyId = msg.getNotifyId();
                    String cancelKey = msg.getCancelKey();
                    Notification notification = msg.getNotification();
                    Log.d("AdClient", "PersenNotificationTask notifyId = " + notifyId);
                    Log.d("AdClient", "PersenNotificationTask cancelKey = " + cancelKey);
                    Log.d("AdClient", "PersenNotificationTask notification = " + notification);
                    if (notificationManager != null && notification != null) {
                        // Every message is posted with the same fixed id, HardCode_NotifyId, and
                        // uses cancelKey as the tag. A later message with the same cancelKey
                        // therefore replaces the earlier one, while different keys stack. The
                        // message's notifyId is only logged.
                        notificationManager.notify(cancelKey, PushReport.HardCode_NotifyId, notification);
                        Log.d("AdClient", "PersenNotificationTask report => " + msg.getMessage());
                        // Reported only when a notification was actually posted; the mid becomes a
                        // string through concatenation.
                        PushReport.sendMessageWithCache(this.ctx, msg.getMessage(), msg.getMid() + "");
                    }

                    break;
                }
                case PushReport.RESULT_NO_CACHED_DATA:
                    Log.d("AdClient", "PersenNotificationTask RESULT_NO_CACHED_DATA");
                    break;
                default:
                    Log.d("AdClient", "PersenNotificationTask errorCode = " + msg.getErrorCode());
                    Log.d("AdClient", "PersenNotificationTask error mid = " + msg.getMid());
                    // Unhandled error codes are still reported with their message before any
                    // degrade step.
                    PushReport.sendMessageWithCache(this.ctx, msg.getMessage(), msg.getMid() + "");
                    if (!TextUtils.isEmpty(msg.getMetaInfo())) {
                        PushReport.degrade(msg.getMetaInfo());
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // An exception partway through the list is logged and reported once; notifications
            // already posted stay posted.
            Log.e("AdClient", e.getMessage(), e);
            reportOtherError();
        }
    }

    /**
     * Builds an Error report with RESULT_OTHER_ERROR and the app's package name, in the same form
     * as the version-check report.
     */
    private void reportOtherError() {
        Log.d("AdClient", "PersenNotificationTask info null");
        PushReport report = new PushReport();
        report.event = "Error";
        report.args = new PushReport.Args();
        report.args.Error_code = PushReport.RESULT_OTHER_ERROR;
        report.args.PkgName = this._ctx.getPackageName();
        PushReport.reportCMNS(_ctx, report);
    }
}

/*
 * Task that turns a CMNS rich message into system notifications through the bound service and
 * reports each outcome with PushReport. It first checks the installed AdService version. It then
 * asks the service for a list of parsed CMNSMessage results and handles each one by its error
 * code, posting, reporting or degrading as the code requires. Failure paths report an error and
 * call degrade with the message's meta info.
 */
package com.yunos.ad.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.yunos.ad.aidl.IAdService;
import com.yunos.ad.cmnspush.CMNSMessage;
import com.yunos.cmns.api.CMNSRichMessage;

import java.util.List;

public class SendNotificationTask extends Task {
  private Context context;
  private CMNSRichMessage richMessage;
  private long mid;
  private String cancelKey;


  public SendNotificationTask(Context _ctx , CMNSRichMessage _richMessage, String cancelKey) {
    super(_ctx);
    this.context = _ctx;
    this.richMessage = _richMessage;
    // The message id is read once here and used both for error reports and for the service
    // request.
    this.mid = richMessage.getMessageId();
    this.cancelKey = cancelKey;
  }

  @Override
  public void run(IAdService service) {
    try {
      Log.d("AdClient", "SendNotificationTask begin cancelKey = " + cancelKey);
      // An unsupported or missing AdService ends the task before the service is called, with a
      // version-too-low error report and a degrade.
      if (!PushReport.isAdServiceSupportCMNSNotification(this.ctx)) {
        PushReport report = new PushReport();
        report.event = PushReport.EVENT_ERROR;
        report.args = new PushReport.Args();
        report.args.Error_code = PushReport.RESULT_AD_SERVICE_VERSION_LOW;
        report.args.MID = this.mid;
        report.args.PkgName = context.getPackageName();
        PushReport.reportCMNS(this.context, report);
        Log.d("AdClient", "ad service version not support return");
        PushReport.degrade(richMessage.getMetaInfo());
        return;
      }

      NotificationManager nM = (NotificationManager)
          context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

      // The service builds the notifications from the template and meta info, using the small icon
      // resource supplied by AdClient.
      List<CMNSMessage> list = service.getNotification(
              this.mid, this.cancelKey, richMessage.getRichTemplate(),
              richMessage.getMetaInfo(), AdClient.getSmallIconResId());

      // A null or empty list is reported as RESULT_OTHER_ERROR.
      if (null == list || 0 == list.size()) {
        Log.d("AdClient", "SendNotificationTask info null");
        reportOtherError(this.mid);
        PushReport.degrade(richMessage.getMetaInfo());
        return;
      }

      Log.d("AdClient", "SendNotificationTask list size = " + list.size());
      for (int i = 0; i < list.size(); i++) {
        CMNSMessage msg = list.get(i);
        if (null != msg) {
          int errCode = msg.getErrorCode();
          // Each message carries its own report text and mid, and these are what get sent as its
          // report.
          switch (errCode) {
            case PushReport.RESULT_PARSE_OK:
              Notification notification = msg.getNotification();


              String pkgName = context.getPackageName();

              Log.d("AdClient", "SendNotificationTask notifyId = " + msg.getNotifyId());
              Log.d("AdClient", "SendNotificationTask notification = " + notification);
              Log.d("AdClient", "SendNotificationTask tag = " + pkgName);
              Log.d("AdClient", "SendNotificationTask cancelKey = " + this.cancelKey);
              // Without a notification manager or a notification, nothing is posted and no report
              // is sent for this message.
              if (nM != null && notification != null) {
                //此时相同tag且相同id的会顶替掉
                nM.notify(this.cancelKey, PushReport.HardCode_NotifyId, notification);
                Log.d("AdClient", "SendNotificationTask ok report => " + msg.getMessage());
                PushReport.sendMessageWithCache(
                        this.ctx, msg.getMessage(), msg.getMid() + "");
              }
              break;
            // A standby-cached result is reported but neither posts a notification nor degrades.
            case PushReport.RESULT_STANDBY_CACHED:
              PushReport.sendMessageWithCache(this.ctx,
                      msg.getMessage(), msg.getMid() + "");
              break;
            default: {
              Log.d("AdClient", "SendNotificationTask error report => " + msg.getMessage());
              PushReport.sendMessageWithCache(this.ctx,
                      msg.getMessage(), msg.getMid() + "");
              // degrade runs once per failing message, so a list with two failures calls it twice.
              PushReport.degrade(richMessage.getMetaInfo());
            }
          }
        } else {
          Log.d("AdClient", "SendNotificationTask list size 0 error");
        }
      }
    } catch (Exception e) {
      Log.e("AdClient", "SendNotificationTask exception => " + e.getMessage(), e);
      // Any exception, including one from the service call, is reported as RESULT_OTHER_ERROR and
      // followed by a degrade.
      reportOtherError(this.mid);
      PushReport.degrade(richMessage.getMetaInfo());
    }
  }

  /**
   * Builds an error report with code RESULT_OTHER_ERROR for the given mid and this app's package
   * name.
   */
  private void reportOtherError(long mid) {
    PushReport report = new PushReport();
    report.event = PushReport.EVENT_ERROR;
    report.args = new PushReport.Args();
    report.args.Error_code = PushReport.RESULT_OTHER_ERROR;
    report.args.MID = mid;
    report.args.PkgName = context.getPackageName();
    PushReport.reportCMNS(this.context, report);
  }
}

/*
 * Runs tasks against a remote AdService, binding to it on demand and releasing the binding once
 * queued work is done. runTask runs a task at once on a new thread when a connection exists;
 * otherwise it queues the task in taskMap by id and binds. When the connection arrives,
 * loopTaskMap runs each queued task on another thread, clears its context, empties the map and
 * unbinds. All state is static and shared across callers.
 */
package com.yunos.ad.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.yunos.ad.aidl.IAdService;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskManager {
  private static IAdService mService = null;
  /**
   * Context used for unbindService; bind keeps the first non-null context it sees until unbind
   * clears it.
   */
  private static Context mCtx = null;
  private static volatile boolean bindFlag = false;
  private static Map<Long, Task> taskMap = new ConcurrentHashMap<Long, Task>();
  private static ServiceConnection mConn = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      TaskManager.mService = IAdService.Stub.asInterface(service);
      TaskManager.bindFlag = true;
      Log.d("AdClient", "adservice connected");
      loopTaskMap(mService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.d("AdClient", "unbind after service disconnected");
      TaskManager.unbind();
    }
  };

  public static synchronized void unbind() {
    try {
      // Acts only when a context, a service proxy and the bound flag are all set, so calls after
      // the first unbind do nothing.
      if ((null != TaskManager.mCtx) && (null != TaskManager.mService) && (TaskManager.bindFlag == true)) {
        Log.e("AdClient", "unbind adservice");
        TaskManager.mCtx.unbindService(mConn);
        TaskManager.bindFlag = false;
        TaskManager.mService = null;
        TaskManager.mCtx = null;
      }
    } catch (Exception e) {
      Log.e("AdClient", "unbindService exception", e);
    }
  }

  public static synchronized boolean bind(Context ctx) {
    boolean isBinded = false;
    try {
      if (ctx == null) {
        return isBinded;
      }

      if (TaskManager.mCtx == null) {
        TaskManager.mCtx = ctx;
      }

      final Intent intent = new Intent();
      intent.setClassName("com.yunos.ad", "com.yunos.ad.AdService");
      // Each call binds again even if an earlier bind is still pending; all binds share one
      // connection callback, so any connection drains the same queue.
      isBinded = ctx.bindService(intent, TaskManager.mConn, Context.BIND_AUTO_CREATE);
      if (!isBinded) {
        Log.d("AdClient", "bind failure");
      }
    } catch (Exception e) {
      Log.e("AdClient", e.getMessage(), e);
    }
    return isBinded;
  }


  public static void runTask(final Task t, final Context ctx) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // A task arriving while the queue is being drained runs directly, since the flag stays set
        // until unbind.
        if (bindFlag && (mService != null)) {
          // AD service 已经连接成功则无需再次绑定
          Log.d("AdClient", "no need bind");
          t.run(mService);
        } else {
          // 工作任务缓存
          taskMap.put(t.getId(), t);
          // 如果旧的AD service没有bind成功，那么需要重新绑定
          bind(ctx);
        }
      }
    }).start();
  }


  private static void loopTaskMap(final IAdService service) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Iterator<Map.Entry<Long, Task>> entries = taskMap.entrySet().iterator();
          while (entries.hasNext()) {
            Map.Entry<Long, Task> entry = entries.next();
            Task t = entry.getValue();
            if (null != t) {
              t.run(service);
              t.destory();
            }
            entries.remove();
          }
          taskMap.clear();
          //try to unbind
          Log.d("AdClient", "unbind after tasks completed");
          unbind();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * Only marks a task that is still waiting in the queue; tasks already run, or run directly, are
   * not found.
   */
  public static void cancelTask(long id) {
    if (taskMap != null && !taskMap.isEmpty()) {
      Task task = taskMap.get(id);
      if (task != null) {
        task.cancel();
      }
    }
  }
}

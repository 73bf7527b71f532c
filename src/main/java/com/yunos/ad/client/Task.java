/*
 * Base class for work run against the bound AdService. Each task gets a time-based id, a volatile
 * cancel flag, and a context that destory clears after TaskManager runs the task.
 */
package com.yunos.ad.client;

import android.content.Context;

import com.yunos.ad.aidl.IAdService;

import java.util.Random;

public abstract class Task {
  private volatile int status = 0;
  private final int STATUS_CANCEL = 1;
  private long id;
  protected Context ctx;

  public Task(Context _ctx) {
    this.ctx = _ctx;
    Random rand = new Random();
    // The id is the current time in milliseconds plus 0 to 999; TaskManager keys queued tasks by
    // it.
    this.id = System.currentTimeMillis() + rand.nextInt(1000);
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public abstract void run(IAdService service);


  public void cancel() {
    this.status = STATUS_CANCEL;
  }

  public boolean isCancel() {
    if (this.status == STATUS_CANCEL) {
      return true;
    }

    return false;
  }

  public void destory() {
    this.ctx = null;
  }
}

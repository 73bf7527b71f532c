/*
 * Handles report broadcasts whose data URI carries an action query parameter, and does all of the
 * work on a new thread. The action selects one of three paths: presen hands a
 * PersenNotificationTask to TaskManager, expire replays a batch of indexed data/mid pairs, and
 * report sends one event and, for View events, also cancels the notification. Every sending path
 * delivers data through PushReport.sendMessageWithCache. Any exception inside the thread is caught
 * and logged, so it never escapes the run method.
 */
package com.yunos.ad.cmnspush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Set;

import com.yunos.ad.client.PersenNotificationTask;
import com.yunos.ad.client.PushReport;
import com.yunos.ad.client.TaskManager;

public class ReportReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(final Context ctx, final Intent intent) {
	    Log.d("AdClient","ReportReceiver onReceive");
        // The thread lets onReceive return at once while parsing and sending happen off the main
        // thread.
        Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
			    try{
    		        Log.d("AdClient","ReportReceiver => intent = " + intent);
    		        if(intent == null){ 
    		            Log.w("AdClient","ReportReceiver intent is null, just return");
    		            return;
    		        }
    	            Uri uri = intent.getData();	    
    	            Log.d("AdClient","ReportReceiver uri => " +uri);	   
    	            String action = uri.getQueryParameter("action");
    	            // A missing or empty action ends processing silently; unknown actions also
    	            // reach a plain return below.
    	            if(TextUtils.isEmpty(action)){
    	                return;
    	            }
    	            //检测是否可以personnotification
    	            if("presen".equals(action)){
    	                Log.d("AdClient","ReportReceiver invoke PersenNotificationTask");
    	                // The task gets the application context rather than the receiver's
    	                // context.
    	                PersenNotificationTask task = new PersenNotificationTask(ctx.getApplicationContext());
    	                TaskManager.runTask(task, ctx.getApplicationContext());
    	                return;
    	            }
    	            if("report".equals(action) == false){
    	                if("expire".equals(action)){
    	                    String data = null;
                            String mid = null;
    	                    // size is the number of indexes to scan; a size of zero returns before
    	                    // any data parameter is read.
    	                    int size = Integer.valueOf(uri.getQueryParameter("size")); 
    	                    Log.d("AdClient","ReportReceiver expire report size = " + size);
    	                    if(size == 0){
    	                        return;
    	                    }
    	                    Set<String> names = uri.getQueryParameterNames();
    	                    // remaining counts parameters whose names start with data, so the loop
    	                    // can stop once every one has been consumed, even when size is larger.
    	                    int remaining = 0;
    	                    for(String name : names){
    	                        if(name.startsWith("data")){
    	                            remaining++;
    	                        }
    	                    }
    	                    // Example: size=5 with data0 and data2 present gives remaining=2. At
    	                    // i=0 it sends and leaves 1, at i=1 it finds no data and skips, and at
    	                    // i=2 it sends and leaves 0, so indexes 3 and 4 are never checked.
    	                    for(int i = 0; i < size && remaining > 0; i++){
    	                        if(names.contains("data"+i)){
    	                            remaining--;
    	                        }
    	                        data = uri.getQueryParameter("data"+i);
    	                        mid = uri.getQueryParameter("mid"+i);
    	                        if(TextUtils.isEmpty(data)){
                                    continue;
                                }
    	                        Log.d("AdClient"," expire report data"+i + " = " + data );
                                PushReport.sendMessageWithCache(ctx, data, mid);
    	                    }
    	                    return;
    	                }
    	                return;
    	            }
    	            String data = uri.getQueryParameter("data");   
    	            String eventType = uri.getQueryParameter("eventType");
    	            String mid = uri.getQueryParameter("mid");
    	            Log.d("AdClient","ReportReceiver eventType = " + eventType +"; data = "+data + "; mid = "+mid);
                	// Both eventType and data are required; an event type other than Clear or View
                	// passes this check but sends nothing.
                	if(TextUtils.isEmpty(eventType) || TextUtils.isEmpty(data)){
                	    Log.e("AdClient","ReportReceiver no data");
                		return;
                	}
                	if("Clear".equals(eventType)){//表示用户清除了弹出消息
                        // The inner catch keeps a failed send from reaching the outer handler,
                        // which only prints the stack trace.
                        try{
                            Log.d("AdClient", "ReportReceiver Clear report => " + data);
                            PushReport.sendMessageWithCache(ctx, data, mid);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                		return;
                	}
                	if("View".equals(eventType)){//表示用户点击了消息     要出来dismiss掉当前的notification			    		
                		String cancelKey = null;
                    	int notifyId;
                		try {
                		    // The report is sent first, so a missing or non-numeric notifyId still
                		    // lets the report through but skips the cancel below.
                		    PushReport.sendMessageWithCache(ctx, data, mid);
                		    cancelKey = uri.getQueryParameter("cancelKey");
                			notifyId = Integer.parseInt(uri.getQueryParameter("notifyId"));
                			Log.d("AdClient","ReportReceiver notifyId = " + notifyId + "; cancelKey = "+cancelKey);
                			Log.d("AdClient", "ReportReceiver  View report => " + data);
                			// The cancel uses the PushReport.HardCode_NotifyId constant together
                			// with cancelKey; the parsed notifyId appears only in the log.
                			PushReport.cancelNotify(ctx, cancelKey, PushReport.HardCode_NotifyId);
                		} catch (Exception e) {
                			e.printStackTrace();
                			Log.e("AdClient", "ReportReceiver parse notifyId error => " + e.getMessage());
                		}
                        return;
                	}
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e("AdClient", e.getMessage(), e);
                }
			}	
        });
        t.start();
	}
}

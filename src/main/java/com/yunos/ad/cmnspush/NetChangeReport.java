/*
 * Reacts to a broadcast by checking the active network. Only when one is present and connected
 * does it start a background thread that flushes cached reports through
 * PushReport.sendCachedReportData.
 */
package com.yunos.ad.cmnspush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.yunos.ad.client.PushReport;

public class NetChangeReport extends BroadcastReceiver{

	@Override
	public void onReceive(final Context context, Intent intent) {
		try{
		    Log.d("AdClient","NetChangeReport");  	        
	        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if(info != null && info.isConnected()){
		        // A new thread keeps the network send out of the receiver's main-thread callback.
		        Thread t = new Thread(new Runnable(){
					@Override
					public void run() {
						PushReport.sendCachedReportData(context);	
					}
		        });
		        t.start();
			}
		}catch(Exception e){
			Log.e("AdClient", e.getMessage(), e);
		}
	}
}

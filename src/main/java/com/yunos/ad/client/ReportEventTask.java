/*
 * Task that forwards an event with its content and extra strings to the bound service's onEvent,
 * logging any exception instead of throwing it.
 */
package com.yunos.ad.client;

import android.content.Context;
import android.util.Log;

import com.yunos.ad.aidl.IAdService;

public class ReportEventTask extends Task {
	private String event;
	private String content;
	private String extra;
	
	public ReportEventTask(Context ctx, String _event, String _content, String _extra) {
		super(ctx);
		event = _event;
		content = _content;
		extra = _extra;
	}

	@Override
	public void run(IAdService service) {
		try {
			service.onEvent(event, content, extra);
		} catch (Exception e) {
			Log.d("AdClient", e.getMessage(), e);
		}
		
	}
}

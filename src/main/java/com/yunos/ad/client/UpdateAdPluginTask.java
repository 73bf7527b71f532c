/*
 * Task that asks the bound service to update its ad plugin, logging any exception instead of
 * throwing it.
 */
package com.yunos.ad.client;

import android.content.Context;
import android.util.Log;

import com.yunos.ad.aidl.IAdService;

public class UpdateAdPluginTask extends Task {

	public UpdateAdPluginTask(Context _ctx) {
		super(_ctx);
	}

	@Override
	public void run(IAdService service) {
		try {
			service.updateAdPlugin();
		} catch (Exception e) {
			Log.d("AdClient", e.getMessage(), e);
		}

	}

}

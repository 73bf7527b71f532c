/*
 * Callback that receives either a built feeds-ad view or an error message.
 */
package com.yunos.ad.client;

import android.view.View;

public interface FeedsViewGetCallback {

	public void onSuccessForView(View view);
	
	public void onFail(String errorMsg);
	
}

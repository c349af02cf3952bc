/*
 * Dialog button handler that resets only stateChangeTime to the click time, synchronized on
 * collectingData.webView like the WebView callbacks that also write this field.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Sets the state changed timestamp.
 */
class SetTimestampPendingListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	SetTimestampPendingListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		synchronized (collectingData.webView)
		{
			collectingData.stateChangeTime = System.currentTimeMillis();
		}
	}
}

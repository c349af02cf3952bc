/*
 * Dialog button handler that restarts collection from state 0, calling setState under the
 * collectingData.webView lock shared with the WebView client and the JavaScript bridge.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Sets state to 0
 */
class ResetStateRetryListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	ResetStateRetryListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		synchronized (collectingData.webView)
		{
			collectingData.setState(0);
		}
	}
}

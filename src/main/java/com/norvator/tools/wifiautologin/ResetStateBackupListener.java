/*
 * Dialog button handler that returns data collection to state 0 through setState, holding the lock
 * on collectingData.webView that the WebView client and JavaScript bridge also take.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Sets state to 0
 */
class ResetStateBackupListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	ResetStateBackupListener(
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

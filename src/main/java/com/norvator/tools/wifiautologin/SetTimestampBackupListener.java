/*
 * Dialog button handler that only restarts the state timer: under the shared
 * collectingData.webView lock it sets stateChangeTime to the current time and leaves state
 * unchanged.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Sets the state change timestamp
 */
class SetTimestampBackupListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	SetTimestampBackupListener(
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

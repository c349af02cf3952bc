/*
 * Dialog button handler that stamps collectingData.stateChangeTime with System.currentTimeMillis
 * while holding the webView lock; the state itself and every flag stay as they were.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Sets the timestamp to now
 */
class SetTimestampClickListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	SetTimestampClickListener(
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

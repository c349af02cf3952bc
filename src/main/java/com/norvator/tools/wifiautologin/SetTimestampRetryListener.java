/*
 * Dialog button handler that sets stateChangeTime to now under the shared webView lock, so any
 * timing measured from that field starts over at the click.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Resets the state changed timestamp
 */
class SetTimestampRetryListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	SetTimestampRetryListener(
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

/*
 * Dialog button handler that, under the shared lock on collectingData.webView, flags a connection
 * check as pending, clears any earlier timeout and restarts the state timer from the moment of the
 * click.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Marks a connection check as pending and resets the state changed timestamp.
 */
class ConnectionCheckPendingListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	ConnectionCheckPendingListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		synchronized (collectingData.webView)
		{
			collectingData.connectionCheckPending = true;
			collectingData.connectionTimedOut = false;
			collectingData.stateChangeTime = System.currentTimeMillis();
		}
	}
}

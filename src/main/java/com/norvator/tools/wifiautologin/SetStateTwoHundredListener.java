/*
 * Dialog button handler that advances collection to state 200, calling setState while synchronized
 * on collectingData.webView, the lock every state change in these classes uses.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Sets state to two hundred
 */
class SetStateTwoHundredListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	SetStateTwoHundredListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		synchronized (collectingData.webView)
		{
			collectingData.setState(200);
		}
	}
}

/*
 * Dialog button handler that sends the collection back to its starting state 0. The change is made
 * while synchronized on collectingData.webView, like every other state change.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Sets state to 0
 */
class ResetStateFinalListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	ResetStateFinalListener(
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

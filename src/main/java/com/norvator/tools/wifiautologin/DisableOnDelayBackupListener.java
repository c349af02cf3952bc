/*
 * Dialog button handler that, while holding the lock on collectingData.webView, marks collection
 * unsuccessful and moves to state 300. Because success is cleared first, state 300 is entered with
 * success already false.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Clears the success flag and sets state to 300
 */
class DisableOnDelayBackupListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	DisableOnDelayBackupListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		synchronized (collectingData.webView)
		{
			collectingData.success = false;
			collectingData.setState(300);
		}
	}
}

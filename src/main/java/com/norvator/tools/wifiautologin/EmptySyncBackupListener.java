/*
 * Dialog button handler that does nothing except briefly take the lock on collectingData.webView,
 * so clicking it leaves all collection state unchanged.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

class EmptySyncBackupListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	EmptySyncBackupListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		synchronized (collectingData.webView)
		{
			// Purposefully do nothing.
		}
	}
}

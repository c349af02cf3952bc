/*
 * Dialog button handler that closes the data-collection activity by calling finish while holding
 * the lock on its webView. This keeps the call from interleaving with WebView callbacks or dialog
 * handlers that take the same lock.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	FinishActivityListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		synchronized (collectingData.webView)
		{
			collectingData.finish();
		}
	}
}

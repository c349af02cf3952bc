/*
 * Dialog button handler that calls collectingData.setState(0) while holding the webView lock that
 * the other dialog listeners and the WebView callbacks also synchronize on.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Sets state to 0
 */
class ResetStateLastListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	ResetStateLastListener(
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
		// The lock makes the reset atomic with respect to page callbacks that read state.
		synchronized (collectingData.webView)
		{
			collectingData.setState(0);
		}
	}
}

/*
 * Dialog button handler that resets collection to state 0 by calling setState(0) inside the shared
 * collectingData.webView lock, so the reset does not interleave with WebView callbacks.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Sets state to 0
 */
class ResetStateClickListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	ResetStateClickListener(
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

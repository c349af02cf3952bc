/*
 * Dialog button handler that moves data collection to state 4 through setState, holding the lock
 * on collectingData.webView shared with the WebView callbacks and the JavaScript bridge.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Sets state to four
 */
class SetStateFourClickListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	SetStateFourClickListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		synchronized (collectingData.webView)
		{
			collectingData.setState(4);
		}
	}
}

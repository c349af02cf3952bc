/*
 * Dialog button handler that moves collection to state 20 by calling setState(20) inside the
 * collectingData.webView lock, so it cannot interleave with WebView callbacks.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Sets state to twenty
 */
class SetStateTwentyListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	SetStateTwentyListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		synchronized (collectingData.webView)
		{
			collectingData.setState(20);
		}
	}
}

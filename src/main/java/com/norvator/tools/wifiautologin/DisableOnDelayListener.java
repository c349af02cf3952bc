/*
 * Dialog button handler that clears collectingData.success and then calls setState(300), both
 * under the webView lock that the WebView client and JavaScript bridge also use.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Clears the success flag and sets state to 300
 */
class DisableOnDelayListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	DisableOnDelayListener(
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

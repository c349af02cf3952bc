package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * Takes the current SSID as the target and sets state to 1.
 */
class AcceptCurrentStateListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	AcceptCurrentStateListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		synchronized (collectingData.webView)
		{
			// The target is copied first, so state 1 never starts with the previous target still
			// set.
			collectingData.targetSsid = collectingData.currentSsid;
			collectingData.setState(1);
		}
	}
}

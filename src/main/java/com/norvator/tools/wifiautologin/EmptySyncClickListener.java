/*
 * Dialog button handler whose click only takes and releases the shared collectingData.webView
 * lock; no field or state is changed.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

class EmptySyncClickListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	EmptySyncClickListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
    	synchronized (collectingData.webView)
		{
			// Intentionally blank.
		}
	}
}

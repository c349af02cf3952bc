/*
 * Dialog button handler that does nothing and takes no lock; the collectingData reference it
 * stores is never read.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	NoOpClickListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Intentionally blank
	}
}

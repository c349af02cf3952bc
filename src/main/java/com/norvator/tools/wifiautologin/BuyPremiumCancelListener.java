package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * The warning before buying premium dialog doesn't do anything when cancel is clicked.
 */
class BuyPremiumCancelListener implements DialogInterface.OnClickListener
{
	final BuyPremiumClickListener parentListener;

	BuyPremiumCancelListener(
			BuyPremiumClickListener activity)
	{
		this.parentListener = activity;
	}

	/**
	 * Cancel has no effect, and the parent listener stored above is never read.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Intentionally blank.
	}
}

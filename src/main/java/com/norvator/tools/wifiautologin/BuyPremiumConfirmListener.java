package com.norvator.tools.wifiautologin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The OK button of the warning before buying premium: opens the store page of the premium key
 * package, whose signature AutoLoginServiceClient checks.
 */
class BuyPremiumConfirmListener implements DialogInterface.OnClickListener
{
	final Context context;

	BuyPremiumConfirmListener(
			Context context)
	{
		this.context = context;
	}

	BuyPremiumConfirmListener(
			BuyPremiumClickListener parentListener)
	{
		this(parentListener.activity);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norvator.tools.wifiautologinpremiumkey")));
	}
}

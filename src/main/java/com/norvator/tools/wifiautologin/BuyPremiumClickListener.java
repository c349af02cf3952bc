/*
 * Shows a confirmation dialog when the premium-purchase preference is clicked. Its confirm button
 * goes to BuyPremiumConfirmListener and its cancel button to BuyPremiumCancelListener, and both
 * receive this listener so they can reach the activity.
 */
package com.norvator.tools.wifiautologin;

import android.preference.Preference;

/**
 * Displays a warning before giving the user the option to buy the premium key
 */
class BuyPremiumClickListener implements Preference.OnPreferenceClickListener
{
	final WifiAutoLoginSettingsActivity activity;

	BuyPremiumClickListener(
			WifiAutoLoginSettingsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
    	WifiAutoLoginSettingsActivity.dialogHelper.showDialog(activity,
    			activity.getResources().getString(R.string.warningbeforebuyingpremiumkeydialogtitle)
    			,activity.getResources().getString(R.string.warningbeforebuyingpremiumkeydialogmessage)
    			,activity.getResources().getString(R.string.warningbeforebuyingpremiumkeydialogok)
    			,new BuyPremiumConfirmListener(BuyPremiumClickListener.this)
    			,activity.getResources().getString(R.string.warningbeforebuyingpremiumkeydialogcancel)
    			,new BuyPremiumCancelListener(BuyPremiumClickListener.this)
    			,null
    			,null
    			,false);
    	// Returning true tells the preference framework that this click has been handled.
    	return true;
	}
}

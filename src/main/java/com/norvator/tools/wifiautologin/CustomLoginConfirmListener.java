package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

/**
 * Handles the answer to the dialog asking whether to drop a network's
 * custom login settings when its checkbox is turned on.
 */
class CustomLoginConfirmListener implements DialogInterface.OnClickListener
{
	/**
	 * One instance is built per dialog button. checked is true for the OK button and false for
	 * Cancel.
	 */
	final PreferenceChangeHandler owner;
	private String suffix;
	private boolean checked;
	private CheckBoxPreference preference;

	public CustomLoginConfirmListener(
			PreferenceChangeHandler owner,
			String suffix,
			boolean checked,
			CheckBoxPreference preference)
	{
		this.owner = owner;
		this.suffix = suffix;
		this.checked = checked;
		this.preference = preference;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (checked)
		{
			final SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(WifiAutoLoginSettingsActivity.instance).edit();

			// Disable the custom login behavior for this network.
			preferenceEditor.putBoolean("customloginto" + suffix, false);
			preferenceEditor.putBoolean("customlogintoafterreconnect" + suffix, false);

			// apply writes in the background. The checkbox is then kept checked, matching the
			// value the change handler already stored.
			preferenceEditor.apply();
			preference.setChecked(true);
		}

		else
		{
			preference.setChecked(false);

		}
	}
}

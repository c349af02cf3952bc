package com.norvator.tools.wifiautologin;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

/**
 * Keeps each preference's summary in step with its value. Before a network checkbox is turned on,
 * it asks whether to drop that network's custom login settings.
 */
class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener
{
	/* (non-Javadoc)
	 * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
	 */
	@Override
	/**
	 * Updates the summary of a changed preference.
	 * @param preference The preference being changed.
	 * @param value The new value for it.
	 */
	public boolean onPreferenceChange(Preference preference, Object value)
	{
		final String STR_VALUE = value.toString();

		if (preference instanceof ListPreference)
		{
			// For list preferences, look up the correct display value in
			// the preference's 'entries' list.
			final ListPreference LIST_PREFERENCE = (ListPreference) preference;
			// findIndexOfValue returns -1 for a value not among the entry values, so the summary
			// is cleared instead of indexing out of range.
			final int INDEX = LIST_PREFERENCE.findIndexOfValue(STR_VALUE);

			// Set the summary to reflect the new value.
			preference.setSummary(INDEX >= 0 ? LIST_PREFERENCE.getEntries()[INDEX] : null);
		}

		else if (preference instanceof PasswordEditTextPreference)
		{
			// For password preferences, show one asterisk per character
			if (STR_VALUE != null && STR_VALUE.length() > 0)
			{
				// Shows one asterisk per character, so "secret" shows as "******". An empty
				// password skips this block, falls through to return true and keeps the old
				// summary.
				String password = "";

				for (int ndx = 0; ndx < STR_VALUE.length(); ndx++)
				{
					password += "*";
				}

				preference.setSummary(password);
				return true;
			}
		}

		else if (preference instanceof CheckBoxPreference)
		{
			boolean new_value = (Boolean) value;

			// Only checking prompts. Unchecking never touches the custom login flags, and without
			// the activity instance there is no context for the dialog.
			if (WifiAutoLoginSettingsActivity.instance != null
					&& new_value)
    		{
    			CheckBoxPreference checkbox = (CheckBoxPreference) preference;

    			if (checkbox.hasKey())
    			{
    				final String key = checkbox.getKey();
    				final SharedPreferences SETTINGS = PreferenceManager.getDefaultSharedPreferences(WifiAutoLoginSettingsActivity.instance);

    				// Find which of the three networks this checkbox belongs to.
    				for (int ndx = 0; ndx < AutoLoginHelper.networkNames.length; ndx++)
    				{
    					// A key matching none of the three entries is accepted without a dialog.
    					if (key.equals(AutoLoginHelper.checkboxKeys[ndx]))
    					{
    						String networkSsid = AutoLoginHelper.networkNames[ndx];

    	    				// Is a custom login already enabled for this network?
    						if (AutoLoginHelper.isCustomSsid(networkSsid, WifiAutoLoginSettingsActivity.instance)
    								&& (SETTINGS.getBoolean("customloginto" + networkSsid, false)
    								|| SETTINGS.getBoolean("customlogintoafterreconnect" + networkSsid, false)))
    						{
    							// Ask whether to drop the custom login settings for this network
            		        	WifiAutoLoginSettingsActivity.dialogHelper.showDialog(WifiAutoLoginSettingsActivity.instance,
            		        			networkSsid + WifiAutoLoginSettingsActivity.instance.getResources().getString(R.string.preferencecheckedalreadycustomdialogtitle)
            		        			,WifiAutoLoginSettingsActivity.instance.getResources().getString(R.string.preferencecheckedalreadycustomdialogmessage)
            		        			,WifiAutoLoginSettingsActivity.instance.getResources().getString(R.string.preferencecheckedalreadycustomdialogok)
            		        			,new CustomLoginConfirmListener(PreferenceChangeHandler.this, networkSsid, true, checkbox)
            		        			,WifiAutoLoginSettingsActivity.instance.getResources().getString(R.string.preferencecheckedalreadycustomdialogcancel)
            		        			,new CustomLoginConfirmListener(PreferenceChangeHandler.this, networkSsid, false, checkbox)
            		        			,null,null,false);
    						}
    					}
    				}
    			}
    		}
		}

		else
		{
			preference.setSummary(STR_VALUE);
		}

		// True lets the new value be stored at once. The dialog's buttons later confirm it or undo
		// it through setChecked.
		return true;
	}
}

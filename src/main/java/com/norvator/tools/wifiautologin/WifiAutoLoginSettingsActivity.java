package com.norvator.tools.wifiautologin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * The settings: a checkbox per built-in hotspot, the hotspot accounts, the notification icon,
 * sharing anonymous data and buying premium.
 */
public class WifiAutoLoginSettingsActivity extends PreferenceActivity {

	/**
	 * Read by PreferenceChangeHandler and CustomLoginConfirmListener, which have no context of
	 * their own.
	 */
	static WifiAutoLoginSettingsActivity instance = null;
	static DialogHelper dialogHelper = new DialogHelper();
	private CrashHandler crashHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		crashHandler = new CrashHandler(this);
		instance = this;
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		PreferenceChangeHandler changeHandler = new PreferenceChangeHandler();
		PreferenceScreen screen = getPreferenceScreen();
		for ( int i = 0; i < screen.getPreferenceCount(); i++ ) {
			Preference preference = screen.getPreference(i);
			preference.setOnPreferenceChangeListener(changeHandler);
			// Text and list summaries start from the stored value
			if ( preference instanceof EditTextPreference || preference instanceof ListPreference ) {
				changeHandler.onPreferenceChange(preference, sharedPreferences.getString(preference.getKey(), ""));
			}
		}
		findPreference("wifiautologin_buypremium").setOnPreferenceClickListener(new BuyPremiumClickListener(this));
	}

	@Override
	public void onPause() {
		dialogHelper.dismissDialog();
		super.onPause();
	}
}

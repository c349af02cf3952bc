/*
 * Switch listener that saves the Wi-Fi auto-login switch state to the default shared preferences
 * and then asks the intent service to reconnect.
 */
package com.norvator.tools.wifiautologin;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

class WifiSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final LoginFailedActivity activity;

    WifiSwitchListener(LoginFailedActivity parent) {
        activity = parent;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putBoolean("enablewifiautologin_switch", isChecked);
        edit.apply();
        // The reconnect request comes after the write, and apply updates the in-memory preferences
        // at once, so the service can read the new value.
        WifiAutoLoginMyIntentService.requestReconnect(activity.getBaseContext());
    }

}

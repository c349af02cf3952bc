/*
 * Dialog click listener that stores the given enabled value as this SSID's login-after-reconnect
 * flag in the default shared preferences.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class ReconnectLoginDialogListener implements DialogInterface.OnClickListener {
    final LoginFailedActivity activity;
    private String       ssid;
    private boolean      enabled;

    public ReconnectLoginDialogListener(LoginFailedActivity _activity, String _ssid, boolean _enabled) {
        activity = _activity;
        ssid = _ssid;
        enabled = _enabled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Write enabled setting into shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor edit = sharedPref.edit();
        // Unlike CustomLoginDialogListener, this writes whether enabled is true or false and
        // leaves the other login flags untouched.
        edit.putBoolean("customlogintoafterreconnect" + ssid, enabled);
        edit.apply();
    }

}

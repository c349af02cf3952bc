/*
 * Dialog click listener that, when built with enabled true, moves one network from its standard
 * login checkbox to custom login in the default shared preferences; with enabled false the click
 * writes nothing.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class CustomLoginDialogListener implements DialogInterface.OnClickListener {
    final ManageCustomAPsActivity activity;
    private String       ssid;
    private boolean      enabled;
    private int          index;

    public CustomLoginDialogListener(ManageCustomAPsActivity _activity, String _ssid, boolean _enabled, int _index) {
        activity = _activity;
        ssid = _ssid;
        enabled = _enabled;
        index = _index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Write enabled setting into shared preferences
        if (enabled) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor edit = sharedPref.edit();
            // index selects the preference key from AutoLoginHelper.checkboxKeys, so it must lie
            // within that array's bounds.
            edit.putBoolean(AutoLoginHelper.checkboxKeys[index], false);
            edit.putBoolean("customloginto" + ssid, true);
            // Custom login is turned on directly and the after-reconnect variant is cleared, so
            // only one of the two flags is set for this SSID.
            edit.putBoolean("customlogintoafterreconnect" + ssid, false);
            edit.apply();
        }
    }

}

/*
 * Dialog click listener tied to the login-failed activity whose handler takes no action, so
 * choosing this button changes no state.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

class IgnoreDialogListener implements DialogInterface.OnClickListener {
    final LoginFailedActivity activity;

    IgnoreDialogListener(LoginFailedActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}

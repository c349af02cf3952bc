/*
 * Dialog click listener for the custom access point screen whose handler takes no action, leaving
 * all settings unchanged.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

class CustomApsNoOpDialogListener implements DialogInterface.OnClickListener {
    final ManageCustomAPsActivity activity;

    CustomApsNoOpDialogListener(ManageCustomAPsActivity parent) {
        activity = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

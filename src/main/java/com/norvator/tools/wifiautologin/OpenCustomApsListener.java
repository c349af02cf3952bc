/*
 * Dialog click listener that opens the custom access point management screen from the login-failed
 * activity, using that activity as the intent's context.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;
import android.content.Intent;

class OpenCustomApsListener implements DialogInterface.OnClickListener {
    final LoginFailedActivity activity;

    OpenCustomApsListener(LoginFailedActivity _activity) {
        activity = _activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, ManageCustomAPsActivity.class);
        activity.startActivity(intent);
    }

}

/*
 * Self-rescheduling task that refreshes the login-failed screen's Wi-Fi status once a second while
 * the activity is resumed.
 */
package com.norvator.tools.wifiautologin;

class LoginFailedRefreshTask implements Runnable {
    final LoginFailedActivity activity;

    LoginFailedRefreshTask(LoginFailedActivity loginFailedActivity) {
        activity = loginFailedActivity;
    }

    @Override
    public void run() {
        // Once resumed is false the task stops reposting itself, which ends the loop.
        if (activity.resumed) {
            activity.refreshWifiStatus();
            activity.handler.postDelayed(this, 1000);
        }
    }

}

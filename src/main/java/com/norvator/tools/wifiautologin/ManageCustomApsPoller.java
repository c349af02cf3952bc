/*
 * Self-rescheduling task that calls the fragment's requestAd once a second and stops reposting
 * once the fragment is no longer visible.
 */
package com.norvator.tools.wifiautologin;

class ManageCustomApsPoller  implements Runnable {
    final ManageCustomApsFragment fragment;

    ManageCustomApsPoller(ManageCustomApsFragment manageCustomApsFragment) {
        fragment = manageCustomApsFragment;
    }

    @Override
    public void run() {
        if (fragment.visible) {
            fragment.requestAd();
            fragment.handler.postDelayed(this, 1000);
        }
    }

}

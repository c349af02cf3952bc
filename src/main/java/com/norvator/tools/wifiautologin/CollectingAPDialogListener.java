/*
 * Dialog click listener that marks the shared collection data as unsuccessful and sets its state
 * to 300.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

class CollectingAPDialogListener implements DialogInterface.OnClickListener {
    final CollectingAPData data;

    CollectingAPDialogListener(CollectingAPData collectingAPData) {
        data = collectingAPData;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Locking on the web view serialises this update with other code synchronized on the same
        // view.
        synchronized (data.webView) {
            data.success = false;
            data.setState(300);
        }
    }
}

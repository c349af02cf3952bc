/*
 * Dismissal callback for DialogHelper that clears the helper's stored dialog under the helper's
 * own lock, but only when the dismissed dialog is the one still stored.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

class AlertDismissListener implements DialogInterface.OnDismissListener {
	
	final DialogHelper owner;

	AlertDismissListener(DialogHelper owner) {
		this.owner = owner;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clear the dialog reference in the owner
    	synchronized (owner) {
			if ((owner.dialog != null) && owner.dialog.equals(dialog)) {
				owner.dialog = null;
			}
    	}
	}

}

package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * This class clears the owner's dialog reference once the dialog is dismissed.
 */
class DialogDismissListener implements DialogInterface.OnDismissListener {
	
	final DialogHelper owner;

	/**
	 * This is the constructor
	 * 
	 * @param owner		The owning helper
	 */
	DialogDismissListener(DialogHelper owner) {
		this.owner = owner;
	}

	/**
	 * Called by the android OS when the dialog has been dismissed
	 */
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

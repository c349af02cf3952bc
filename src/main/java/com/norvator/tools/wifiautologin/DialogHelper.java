package com.norvator.tools.wifiautologin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * This class is a helper class for showing only one dialog although concurrent access exists
 */
public class DialogHelper {
	
	AlertDialog dialog = null;

	/**
	 * Check whether there is a dialog at the moment
	 * 
	 * @return		true is there is a dialog
	 */
	public boolean isShowing() {
		boolean answer = false;
		synchronized (this) {
			answer = (dialog != null);
		}
		return answer;
	}
	
	/**
	 * This method shows a dialog unless one is already shown
	 * 
	 * @param context					Activity where stuff is shown on
	 * @param title						Title of the action entry
	 * @param message					The message that needs to be shown in the dialog
	 * @param textOfPositiveButton		The text written on the positive button or null for no positive button
	 * @param positiveListener			the listener to the positive button or null for no positive button
	 * @param textOfNegativeButton		The text written on the negative button or null for no negative button
	 * @param negativeListener			the listener to the negative button or null for no negative button
	 * @param textOfNeutralButton		The text written on the neutral button or null for no neutral button
	 * @param neutralListener			the listener to the neutral button or null for no neutral button
	 * @param forceUpdate				true to force an update of the dialog and reset a potentially previous displayed dialog
	 */
	public void showDialog(Context context, String title, String message, 
			String textOfPositiveButton, DialogInterface.OnClickListener positiveListener, 
			String textOfNegativeButton, DialogInterface.OnClickListener negativeListener,
			String textOfNeutralButton, DialogInterface.OnClickListener neutralListener,
			boolean forceUpdate) {
		synchronized (this) {
			if (forceUpdate) {
				resetDialog();
			}
			if ((this.dialog == null) || forceUpdate){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	builder.setTitle(title)
		    	       .setMessage(message);
		    	if (textOfNegativeButton != null && negativeListener != null) {
		    		builder.setNegativeButton(textOfNegativeButton, negativeListener);
		    	}
		    	if (textOfNeutralButton != null && neutralListener != null) {
		    		builder.setNeutralButton(textOfNeutralButton, neutralListener);
		    	}
		    	if (textOfPositiveButton != null && positiveListener != null) {
		    		builder.setPositiveButton(textOfPositiveButton, positiveListener);
		    	}
		    	this.dialog = builder.create();
				if (this.dialog != null) {
					this.dialog.setCancelable(false);
					this.dialog.setOnDismissListener(new AlertDismissListener(this));
					this.dialog.show();
				}
			}
		}
	}
	
	/**
	 * This method shows a list dialog unless one is already shown
	 * 
	 * @param context					Activity where stuff is shown on
	 * @param title						Title of the action entry
	 * @param lines						List of entries that need to be shown in the dialog
	 * @param listener					the listener to the dialog when an item is clicked
	 * @param forceUpdate				true to force an update of the dialog and reset a potentially previous displayed dialog
	 */
	public void showListDialog(Context context, String title, String[] lines, 
			DialogInterface.OnClickListener listener, boolean forceUpdate) {
		synchronized (this) {
			if (forceUpdate) {
				resetDialog();
			}
			if ((this.dialog == null) || forceUpdate){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	builder.setTitle(title)
		    		   .setItems(lines, listener);
		    	this.dialog = builder.create();
				if (this.dialog != null) {
					this.dialog.setCancelable(true);
					this.dialog.setOnDismissListener(new DialogDismissListener(this));
					this.dialog.show();
				}
			}
		}
	}
	
	/**
	 * This method will cause a dialog to be dismissed if it exists
	 */
	public void dismissDialog() {
		synchronized (this) {
			if (this.dialog != null) {
				this.dialog.dismiss();
			}
		}
	}

	/**
	 * This method will cause a dialog to be dismissed if it exists
	 */
	public void resetDialog() {
		synchronized (this) {
			if (this.dialog != null) {
				this.dialog.dismiss();
			}
		}
	}
}

package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;

/**
 * This class handles the click event on the button of the dialog.
 */
class CollectingAPClickListener implements DialogInterface.OnClickListener {
    /** This is the back reference to the collector */
	final CollectingAPData collector;
	
	/**
	 * This is the constructor
	 * It just copies the reference to the collector
	 * 
	 * @param data		Reference to the collector
	 */
	CollectingAPClickListener(CollectingAPData data) {
		this.collector = data;
	}
	
	/**
	 * Only takes the collector's lock; nothing else happens on the click.
	 * 
	 * @param dialog		Dialog that was clicked
	 * @param which			button that was clicked
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
    	synchronized (collector.webView) {
    	}
    }

}

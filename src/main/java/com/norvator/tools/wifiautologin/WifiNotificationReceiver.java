/*
 * Broadcast receiver that turns Wi-Fi, boot and app-defined broadcasts into calls on
 * WifiAutoLoginMyIntentService. A network state change is reduced to a connected flag plus a BSSID
 * and SSID. These stay null unless the network is connected and the matching extras are present.
 * Reconnect, boot and background-check actions each map to one request method. Supplicant and
 * scan-result broadcasts are forwarded only on API levels above Jelly Bean MR1. Any other action
 * is ignored.
 */
package com.norvator.tools.wifiautologin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.norvator.common.logging.DebugLog;

/**
 * This class receives Wi-Fi and system broadcasts and forwards them to the background service.
 */
public class WifiNotificationReceiver extends BroadcastReceiver {
	
	public WifiNotificationReceiver() {
		// Building the receiver turns DebugLog output off, so the log calls below stay silent
		// unless something turns logging on again.
		DebugLog.setDebugEnabled(false);
	}

	/** {@inheritDoc}
	 * Processes new connection events and network status changes.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
        // The raw strings match WifiManager's network-state, supplicant-state and scan-results
        // actions and their extras keys.
        if (action.equals("android.net.wifi.STATE_CHANGE")) {
        	DebugLog.log("WifiAutoLogin","Connection Status changed");
    		// If there is no networkInfo extra, the service is told the network is disconnected
    		// and both IDs are null.
    		boolean connected = false;
    		String bssid = null;
    		String ssid = null;
	    	if (intent.hasExtra("networkInfo")) {
	    		NetworkInfo info = intent.getParcelableExtra("networkInfo");
	    		connected = info.isConnected();
	    		if (connected) {
	    			DebugLog.log("WifiAutoLogin","Wifi is connected");
					if (intent.hasExtra("bssid")) {
						bssid = intent.getStringExtra("bssid");
			        	DebugLog.log("WifiAutoLogin","BSSID: "+bssid);
	    			}
					if (intent.hasExtra("wifiInfo")) {
						WifiInfo wifiinfo = intent.getParcelableExtra("wifiInfo");
						// WifiInfo may return the SSID wrapped in double quotes; it is passed on
						// unchanged.
						ssid = wifiinfo.getSSID();
					   	DebugLog.log("WifiAutoLogin","SSID: "+ssid);
	    			}
	    		}
	    	}
        	DebugLog.log("WifiAutoLogin","Calling background service");
        	WifiAutoLoginMyIntentService.notifyConnectStatus(context, connected, bssid, ssid, true);
        } else if (action.equals("com.norvator.tools.wifiautologin.TRY_RECONNECT")) {
        	DebugLog.log("WifiAutoLogin","Received Broadcast Intent to Try to Reconnect.");
        	WifiAutoLoginMyIntentService.requestReconnect(context);
        } else if (action.equals(android.content.Intent.ACTION_BOOT_COMPLETED)) {
        	DebugLog.log("WifiAutoLogin","Received Broadcast Intent on Boot Completed.");
        	WifiAutoLoginMyIntentService.requestBootCompleted(context);
        } else if (action.equals("com.norvator.tools.wifiautologin.ACTION_BACKGROUNDCHECK")) {
        	DebugLog.log("WifiAutoLogin","Received Broadcast Intent for Background check.");
        	WifiAutoLoginMyIntentService.requestBackgroundCheck(context);
        } else if (action.equals("android.net.wifi.supplicant.STATE_CHANGE")) {
        	// A value above JELLY_BEAN_MR1 means API level 18 or later; on older devices this
        	// broadcast is dropped.
        	if (Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        	DebugLog.log("WifiAutoLogin","Supplicant Status changed");
	        	if (intent.hasExtra("newState")) {
	        		SupplicantState newState = intent.getParcelableExtra("newState");
		        	DebugLog.log("WifiAutoLogin","New Supplicant Status: "+newState.toString());
		        	WifiAutoLoginMyIntentService.notifySupplicantChanged(context, newState);
	        	}
        	}
        } else if (action.equals("android.net.wifi.SCAN_RESULTS")) {
        	// The same level check means scan results are forwarded only on API level 18 or later.
        	if (Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        	DebugLog.log("WifiAutoLogin","Calling Scan result background service");
	        	WifiAutoLoginMyIntentService.requestScanResultsAvailable(context);
        	}
        } 
        
	}
}

/*
 * Handles a click in a dialog that lists network names. The chosen row's SSID is matched against
 * the device's saved Wi-Fi configurations, ignoring quotes, and the first match is enabled and
 * connected to.
 */
package com.norvator.tools.wifiautologin;

import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.HashMap;
import java.util.List;

class NetworkEnableListener implements DialogInterface.OnClickListener
{
	final CollectingAPData data;
	public NetworkEnableListener(CollectingAPData data, String[] ssids, HashMap lookup, WifiManager wifiManager)
	{
		this.data = data;
		this.ssids = ssids;
		this.wifiManager = wifiManager;
		this.lookup = lookup;
	}

	/**
	 * The cancel button of the force-connection dialog: it has no networks to choose from.
	 */
	public NetworkEnableListener(CollectingAPData data)
	{
		// With an empty ssids array, every index fails the range check in onClick, so the null
		// wifiManager is never touched.
		this(data, new String[0], null, null);
	}
	
	private String[] ssids;
	private WifiManager wifiManager;
	private HashMap lookup;
			
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Negative values are the dialog's button codes, so only list rows get past this check.
		if(which >= 0 && which < ssids.length)
		{
			String item = ssids[which];
	    	// find network ID for item
	    	int index = -1;
	    	// getConfiguredNetworks can return null, hence the check.
	    	List<WifiConfiguration> netList = wifiManager.getConfiguredNetworks();
	    	if(netList != null)
	    	{
	    		for(WifiConfiguration w : netList)
	    		{
	    			if(w != null)
	    			{
		    			if(AutoLoginHelper.stripQuotes(item).equals(AutoLoginHelper.stripQuotes(w.SSID)))
		    			{
		    				index = w.networkId;
		    				break;
		    			}
	    			}
	    		}
		    	  // enable the target network
		    	if(index != -1)
		    	{
		    		// Passing true also disables the other configured networks, so the device
		    		// tries this one.
		    		wifiManager.enableNetwork(index, true);
		    	}
	    	}
		}
	}
}

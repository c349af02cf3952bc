package com.norvator.tools.wifiautologin;

import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows a list of the visible Wi-Fi networks to choose the one to force
 */
class ChooseForceWifiListener implements DialogInterface.OnClickListener
{
	final CollectingAPData collectingData;

	ChooseForceWifiListener(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		synchronized (collectingData.webView)
		{
			// Get WiFi. We need a list of available networks
			final WifiManager WIFI_MANAGER = (WifiManager) collectingData.getSystemService(Context.WIFI_SERVICE);
			// A set, because several access points can share one SSID. Each name is listed once.
			final Set<String> networkSsidSet = new HashSet<String>();
			// get list of available network names and their encryption types
			final HashMap<String,String> networkSsidTypeMap = new HashMap<String,String>();

			// With no Wi-Fi service, no scan results or only null SSIDs, the set stays empty and
			// no dialog is shown.
			if (WIFI_MANAGER != null)
			{
				final List<ScanResult> SCAN_RESULT_LIST = WIFI_MANAGER.getScanResults();

				if (SCAN_RESULT_LIST != null)
				{
					for (final Iterator<ScanResult> scanResultIt = SCAN_RESULT_LIST.iterator(); scanResultIt.hasNext();)
					{
						final ScanResult scanResult = scanResultIt.next();
						if (scanResult != null
								&& scanResult.SSID != null)
						{
							// Add the network to the set of SSIDs
							networkSsidSet.add(scanResult.SSID);
							// Add the encryption capabilities
							networkSsidTypeMap.put(scanResult.SSID, scanResult.capabilities);
						}
					}
				}
			}

			if (networkSsidSet.size() > 0)
			{
				final String[] networkSsidStringArray = new String[networkSsidSet.size()];

				int index = 0;

				// Copy the SSIDs into an array for the list dialog
				Iterator<String> nameSetIt = networkSsidSet.iterator();

				// The order comes from the HashSet and is not stable. The listener gets this same
				// array, so a chosen position maps to the name shown.
				while (nameSetIt.hasNext()
						&& index < networkSsidStringArray.length)
				{
					String name = nameSetIt.next();
					networkSsidStringArray[index] = name;
					index++;
				}

				collectingData.dialogHelper.showListDialog(collectingData,
						collectingData.getResources().getString(R.string.collectingAPDatachooseforcewifinetworkdialogtitle),
						networkSsidStringArray,
						new NetworkEnableListener(
								collectingData,
								networkSsidStringArray,
								networkSsidTypeMap,
								WIFI_MANAGER),
								true);
			}
		}
	}
}

package com.norvator.tools.wifiautologin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BackgroundTest extends AppTest {

	/** The system's broadcast that Wi-Fi is connected to a network */
	void broadcastConnected(String ssid) {
		WifiInfo info = connectWifi(ssid);
		Intent intent = new Intent("android.net.wifi.STATE_CHANGE");
		intent.putExtra("networkInfo", ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		intent.putExtra("bssid", info.getBSSID());
		intent.putExtra("wifiInfo", info);
		app.sendBroadcast(intent);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void logsInToBuiltInHotspotOnConnect() throws Exception {
		LocalPortal.start(false);
		prefs.edit().putBoolean("enablewifiautologin_switch", true).putBoolean("connecttotelenethomespot_checkbox", true)
				.putString("TELENETHOMESPOT_username_text", "alice").putString("TELENETHOMESPOT_password_text", "secret").commit();
		broadcastConnected("TELENETHOMESPOT");
		runService();
		assertTrue(LocalPortal.lastRequest.contains("userName=alice"));
		assertTrue(LocalPortal.loggedIn);
		assertEquals(1, prefs.getLong("telenethomespot_recordedsucces", 0));
		assertTrue(prefs.getBoolean("connectedstatus", false));
		assertEquals("Logged in to TELENETHOMESPOT", text(statusNotification()));
		assertEquals(60000, shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm().interval);
	}
}

/*
 * Runs the background side end to end on the simulated phone: each test sets preferences and Wi-Fi
 * state, delivers a broadcast or a request, lets runService hand every started intent to a fresh
 * service, then checks preferences, notifications, alarms or what LocalPortal received.
 * LocalPortal's state is static and shared, so tests that reach it call start first; its argument
 * decides whether the probe reaches the internet or is redirected.
 */
package com.norvator.tools.wifiautologin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BackgroundTest extends AppTest {

	/** The system's broadcast that Wi-Fi is connected to a network */
	void broadcastConnected(String ssid) {
		// Connecting first makes the WifiManager and ConnectivityManager report the network when
		// the service queries them; the extras repeat that state.
		WifiInfo info = connectWifi(ssid);
		Intent intent = new Intent("android.net.wifi.STATE_CHANGE");
		intent.putExtra("networkInfo", ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		intent.putExtra("bssid", info.getBSSID());
		intent.putExtra("wifiInfo", info);
		broadcast(intent);
	}

	/** Connects to the Telenet Homespot with its checkbox on and this password stored */
	void connectToHotspot(String password) throws Exception {
		// Logged out, so the probe is redirected and the service must log in.
		LocalPortal.start(false);
		// With both switches on, the password alone decides: LocalPortal accepts only a form
		// containing passWord=secret.
		prefs.edit().putBoolean("enablewifiautologin_switch", true).putBoolean("connecttotelenethomespot_checkbox", true)
				.putString("TELENETHOMESPOT_username_text", "alice").putString("TELENETHOMESPOT_password_text", password).commit();
		broadcastConnected("TELENETHOMESPOT");
		// runService runs the service synchronously, so the assertions below see its finished
		// work.
		runService();
	}

	@Test
	public void logsInToBuiltInHotspotOnConnect() throws Exception {
		connectToHotspot("secret");
		assertTrue(LocalPortal.lastRequest.contains("userName=alice"));
		assertTrue(LocalPortal.loggedIn);
		// The counter defaults to 0, so 1 means exactly one recorded success.
		assertEquals(1, prefs.getLong("telenethomespot_recordedsucces", 0));
		assertTrue(prefs.getBoolean("connectedstatus", false));
		assertEquals("Logged in to TELENETHOMESPOT", text(statusNotification()));
		// A login schedules a repeating alarm every 60000 ms, the same one-minute interval the
		// background check alarm has after a reboot.
		assertEquals(60000, alarms().getNextScheduledAlarm().interval);
	}

	@Test
	public void wrongPasswordCountsAFailure() throws Exception {
		connectToHotspot("wrong");
		assertFalse(LocalPortal.loggedIn);
		assertEquals(1, prefs.getLong("telenethomespot_recordedfailure", 0));
		// The default true makes this fail unless false was actually stored, not just left unset.
		assertFalse(prefs.getBoolean("connectedstatus", true));
		assertEquals("Login failed for TELENETHOMESPOT", text(statusNotification()));
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void receiverHandsEachBroadcastToTheService() {
		// Each pair is an incoming broadcast action and the service action the receiver should
		// start for it.
		String[][] broadcasts = {
				{"android.net.wifi.STATE_CHANGE", "com.norvator.tools.wifiautologin.action.CONNECTSTATUS"},
				{"com.norvator.tools.wifiautologin.TRY_RECONNECT", "com.norvator.tools.wifiautologin.action.RECONNECT"},
				{Intent.ACTION_BOOT_COMPLETED, "com.norvator.tools.wifiautologin.action.BOOTCOMPLETED"},
				{"com.norvator.tools.wifiautologin.ACTION_BACKGROUNDCHECK", "com.norvator.tools.wifiautologin.ACTION_BACKGROUNDCHECK"},
				{"android.net.wifi.supplicant.STATE_CHANGE", "com.norvator.tools.wifiautologin.ACTION_SUPPLICANTCHANGED"},
				{"android.net.wifi.SCAN_RESULTS", "com.norvator.tools.wifiautologin.action.SCANRESULTSAVAILABLE"}};
		for (String[] pair : broadcasts) {
			// SupplicantState is both Parcelable and, as an enum, Serializable, so the cast picks
			// one putExtra overload.
			broadcast(new Intent(pair[0]).putExtra("newState", (android.os.Parcelable) SupplicantState.SCANNING));
			assertEquals(pair[1], nextServiceAction());
		}
	}

	@Test
	public void logsInToCustomNetworkOnConnect() throws Exception {
		LocalPortal.start(false);
		// The recording keeps method, action and each field value in parentheses; the pass field
		// makes LocalPortal accept it.
		AutoLoginHelper.saveCustomNetwork(app, "Cafe", "TestAgent", "method=(post)&action=(http://wifiportal.telenet.be/custom/login)&user=(bob)&pass=(pw)",
				"http://wifiportal.telenet.be/", false, null, null, false);
		// Only the after-reconnect flag is set; the assertions below check that a successful login
		// swaps it for the login flag.
		prefs.edit().putBoolean("enablewifiautologin_switch", true).putBoolean("customlogintoafterreconnectCafe", true).commit();
		broadcastConnected("Cafe");
		runService();
		// Only the fields reach the portal; method and action became the request's method and
		// target.
		assertEquals("user=bob&pass=pw", LocalPortal.lastRequest);
		assertTrue(prefs.getBoolean("customlogintoCafe", false));
		assertFalse(prefs.getBoolean("customlogintoafterreconnectCafe", true));
		assertEquals(1, prefs.getLong("customrecordedsuccesCafe", 0));
		assertEquals("Logged in to Cafe", text(statusNotification()));
	}

	@Test
	public void replaysRecordedGetLogin() throws Exception {
		LocalPortal.start(false);
		// A GET with a space in a value; LocalPortal decodes the query, so it should read back
		// unchanged.
		AutoLoginHelper.saveCustomNetwork(app, "Cafe", null, "method=(get)&action=(http://wifiportal.telenet.be/custom/login)&user=(bob)&pass=(pw)&guest=(Jan Peeters)",
				null, false, null, null, true);
		prefs.edit().putBoolean("enablewifiautologin_switch", true).commit();
		broadcastConnected("Cafe");
		runService();
		assertEquals("user=bob&pass=pw&guest=Jan Peeters", LocalPortal.lastRequest);
		assertTrue(prefs.getBoolean("connectedstatus", false));
	}

	@Test
	public void unknownNetworkWithoutInternetAsksToConfigure() throws Exception {
		// An unknown SSID while the probe is redirected: the service should flag it for
		// configuring and show the configure icon.
		LocalPortal.start(false);
		prefs.edit().putBoolean("enablewifiautologin_switch", true).commit();
		broadcastConnected("Nowhere");
		runService();
		assertTrue(prefs.getBoolean("WifiNetworktobeconfigured", false));
		Notification notification = statusNotification();
		assertEquals("No internet access. Configure Nowhere?", text(notification));
		assertEquals(R.drawable.ic_stat_configurenotification, notification.getSmallIcon().getResId());
	}

	@Test
	public void connectionCheckOnRequestSetsAdFlag() throws Exception {
		connectWifi("Nowhere");
		LocalPortal.start(false);
		// The request stays open until a probe reaches the internet; only then is the ad flag
		// stored.
		prefs.edit().putBoolean("connectedstatuscheckrequested", true).commit();
		broadcast(new Intent("com.norvator.tools.wifiautologin.TRY_RECONNECT"));
		runService();
		// Without internet the request stays open
		assertFalse(prefs.getBoolean("isconnectedadcanbeloaded", false));
		assertTrue(prefs.getBoolean("connectedstatuscheckrequested", false));
		// A second start only resets the flags, now logged in; the servers from the first call
		// keep running.
		LocalPortal.start(true);
		WifiAutoLoginMyIntentService.requestReconnect(app);
		runService();
		assertTrue(prefs.getBoolean("isconnectedadcanbeloaded", false));
		assertFalse(prefs.getBoolean("connectedstatuscheckrequested", true));
	}

	@Test
	public void logsOutOfCustomNetwork() throws Exception {
		LocalPortal.start(true);
		AutoLoginHelper.saveCustomNetwork(app, "Cafe", "TestAgent", "method=(post)&action=(http://wifiportal.telenet.be/custom/login)&user=(bob)&pass=(pw)",
				"http://wifiportal.telenet.be/", true, "http://wifiportal.telenet.be/custom/logoutpage",
				// The wizard stores a followed link as a GET form whose query holds the encoded values
				"method=get&action=http://wifiportal.telenet.be/custom/logout?session=42&next=http%3A%2F%2Fwww.google.com%2F", true);
		connectWifi("Cafe");
		WifiAutoLoginMyIntentService.requestLogout(app, "Cafe");
		runService();
		// The query arrives with next percent-encoded and LocalPortal decodes it, hence the plain
		// text here.
		assertEquals("session=42&next=http://www.google.com/", LocalPortal.lastRequest);
		assertFalse(LocalPortal.loggedIn);
		assertFalse(prefs.getBoolean("customlogintoCafe", true));
		assertEquals("Not handled: Cafe", text(statusNotification()));
	}

	@Test
	public void enablesConfiguredNetworks() {
		prefs.edit().putBoolean("connecttotelenethomespot_checkbox", true).commit();
		// Only the SSID is stored, which is enough for it to count as custom.
		AutoLoginHelper.saveCustomNetwork(app, "Cafe", null, null, null, false, null, null, true);
		WifiConfiguration cafe = new WifiConfiguration();
		// WifiConfiguration keeps SSIDs in double quotes, as the search below expects too.
		cafe.SSID = "\"Cafe\"";
		cafe.status = WifiConfiguration.Status.DISABLED;
		int cafeId = wifiManager.addNetwork(cafe);
		// The service should enable the disabled custom network, and add and enable a
		// configuration for the built-in hotspot, whose checkbox is on.
		WifiAutoLoginMyIntentService.requestCheckEnabledNetworks(app);
		runService();
		assertTrue(shadowOf(wifiManager).isNetworkEnabled(cafeId));
		WifiConfiguration added = null;
		for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
			if (config.SSID.equals("\"TELENETHOMESPOT\"")) added = config;
		}
		assertTrue(shadowOf(wifiManager).isNetworkEnabled(added.networkId));
	}

	@Test
	public void bootCompletedRestartsBackgroundCheck() throws Exception {
		LocalPortal.start(true);
		prefs.edit().putBoolean("enablewifiautologin_switch", true).putBoolean("connecttotelenethomespot_checkbox", true)
				.putBoolean("backgroundcheckrunning", true).commit();
		connectWifi("TELENETHOMESPOT");
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runService();
		// The alarm did not survive the reboot, so it is registered again
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(60000, alarm.interval);
		assertTrue(prefs.getBoolean("connectedstatus", false));
		alarms().fireAlarm(alarm);
		// Idling delivers the fired alarm's intent to the receiver, which should start the
		// background check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.norvator.tools.wifiautologin.ACTION_BACKGROUNDCHECK", nextServiceAction());
	}

	@Test
	public void scanResultsEnableStrongestHandledNetwork() {
		// Both handled networks are in range; Cafe at -50 dBm beats the hotspot at -70 dBm.
		prefs.edit().putBoolean("enablewifiautologin_switch", true).putBoolean("connecttotelenethomespot_checkbox", true).commit();
		AutoLoginHelper.saveCustomNetwork(app, "Cafe", null, null, null, false, null, null, true);
		WifiConfiguration hotspot = new WifiConfiguration();
		hotspot.SSID = "\"TELENETHOMESPOT\"";
		wifiManager.addNetwork(hotspot);
		WifiConfiguration cafe = new WifiConfiguration();
		cafe.SSID = "\"Cafe\"";
		int cafeId = wifiManager.addNetwork(cafe);
		shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("TELENETHOMESPOT", -70), scanResult("Cafe", -50)));
		shadowOf(connectWifi("")).setSupplicantState(SupplicantState.SCANNING);
		// Not idled here: the idle inside broadcast then delivers this and the scan results in
		// order.
		app.sendBroadcast(new Intent("android.net.wifi.supplicant.STATE_CHANGE").putExtra("newState", (android.os.Parcelable) SupplicantState.SCANNING));
		broadcast(new Intent("android.net.wifi.SCAN_RESULTS"));
		runService();
		assertTrue(prefs.getBoolean("reactonscanningresults", false));
		assertEquals(cafeId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
		// true means it was enabled with the other networks disabled.
		assertTrue(shadowOf(wifiManager).getLastEnabledNetwork().second);
	}

	ScanResult scanResult(String ssid, int level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.level = level;
		return result;
	}

	@Test
	public void unusedCustomNetworkIsRemindedThenRemoved() {
		AutoLoginHelper.saveCustomNetwork(app, "Cafe", null, null, null, false, null, null, true);
		// One day is 86,400,000 ms; six days back lies before the seven-day limit, so only a
		// reminder is due.
		long day = 24 * 3600 * 1000L;
		prefs.edit().putLong("customconfigCafe", System.currentTimeMillis() - 6 * day).commit();
		broadcast(new Intent("android.net.wifi.STATE_CHANGE"));
		runService();
		// The reminder is notification 2, separate from the status notification 1.
		Notification reminder = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
		assertEquals("Connect to your custom networks, or they are removed after 7 days.", text(reminder));
		assertTrue(AutoLoginHelper.isCustomSsid("Cafe", app));
		prefs.edit().putLong("customconfigCafe", System.currentTimeMillis() - 8 * day).commit();
		broadcast(new Intent("android.net.wifi.STATE_CHANGE"));
		runService();
		assertFalse(AutoLoginHelper.isCustomSsid("Cafe", app));
	}

	@Test
	public void notificationIconFollowsSetting() {
		wifiManager.setWifiEnabled(false);
		// Setting 2 comes after 3 and 1 have posted a notification, so null there shows it was
		// removed, not just never posted.
		for (String setting : new String[] {"3", "1", "2"}) {
			prefs.edit().putString("notificationicon_list", setting).commit();
			broadcast(new Intent("android.net.wifi.STATE_CHANGE"));
			runService();
			Notification notification = statusNotification();
			if (setting.equals("2")) {
				// Hidden while Wi-Fi is off
				assertEquals(null, notification);
			} else {
				// Shown, also for "1": premium is never granted
				assertEquals("Not handled: no network", text(notification));
				assertEquals(R.drawable.ic_stat_connectionnowifi, notification.getSmallIcon().getResId());
			}
		}
	}
}

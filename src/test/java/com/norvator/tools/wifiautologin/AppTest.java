package com.norvator.tools.wifiautologin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone that the tests run the app on: Robolectric's Wi-Fi, connectivity and notification
 * shadows, and the service run as Android runs it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	Application app;
	SharedPreferences prefs;
	WifiManager wifiManager;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		wifiManager = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
	}

	/** Connects the phone's Wi-Fi to a network, as the system reports it. */
	WifiInfo connectWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("02:00:00:00:00:01");
		shadowOf(info).setRssi(-60);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifiManager).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		return info;
	}

	/** Sends a broadcast and lets the main thread deliver it */
	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands every intent started for the service to a new service instance, as Android does. */
	void runService() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			WifiAutoLoginMyIntentService service = Robolectric.buildService(WifiAutoLoginMyIntentService.class, intent).create().get();
			service.onHandleIntent(intent);
			service.onDestroy();
		}
	}

	void forgetStartedServices() {
		while (shadowOf(app).getNextStartedService() != null) {
		}
	}

	String nextServiceAction() {
		return shadowOf(app).getNextStartedService().getAction();
	}

	Notification statusNotification() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
	}

	String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}

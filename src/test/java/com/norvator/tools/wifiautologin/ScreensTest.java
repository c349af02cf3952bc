/*
 * Drives each screen under Robolectric: it builds an activity, clicks views by their shown text or
 * answers the latest dialog, and checks the activities and services started, the preferences and
 * the views. The screens refresh once a second on the main looper, so idleFor advances the
 * looper's clock instead of waiting. The recording wizard times its steps by the wall clock, so
 * its test really sleeps, plays the WebView's page callbacks by hand and runs the app's injected
 * form hook in Rhino against a scripted login page. Service intents pile up until a test calls
 * runService or forgetStartedServices.
 */
package com.norvator.tools.wifiautologin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

import org.junit.Test;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

	/**
	 * Milliseconds in a day, 86,400,000, kept long by the L suffix.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The wizard times its steps by the wall clock: waits, then lets its poll run */
	void waitForWizard(int seconds) throws InterruptedException {
		// The extra 100 ms puts the deadline surely in the past; one second of looper time then
		// runs the wizard's next poll.
		Thread.sleep(seconds * 1000L + 100);
		idleFor(1);
	}

	/** Clicks the view that shows exactly this text */
	void click(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		// findViewsWithText also matches parts of a text, ignoring case, so the loop takes only an
		// exact match and fails if none.
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : views) {
			if (((TextView) view).getText().toString().equals(text)) {
				view.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("No view shows " + text);
	}

	void answerDialog(int button) {
		// Answers whichever alert dialog was shown last, then lets the click's work run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	String[] details(Activity activity, int id) throws Exception {
		// WifiDetailsView keeps its text lines in a private field, read here by reflection.
		Field lines = WifiDetailsView.class.getDeclaredField("lines");
		lines.setAccessible(true);
		return (String[]) lines.get(activity.findViewById(id));
	}

	Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	LoginFailedActivity startMainScreen() {
		// setup takes the activity through create, start and resume, as when it is opened.
		return Robolectric.buildActivity(LoginFailedActivity.class).setup().get();
	}

	@Test
	public void mainScreenShowsWifiStatusEverySecond() throws Exception {
		connectWifi("TELENETHOMESPOT");
		prefs.edit().putBoolean("enablewifiautologin_switch", true).putBoolean("connecttotelenethomespot_checkbox", true)
				.putBoolean("connectedstatus", true).commit();
		LoginFailedActivity screen = startMainScreen();
		assertEquals("TELENETHOMESPOT", text(screen, R.id.textView4));
		assertEquals("Connected", text(screen, R.id.textView1));
		String[] details = details(screen, R.id.WifiDetailsView);
		assertEquals("SSID: TELENETHOMESPOT", details[0]);
		assertEquals("RSSI: -60dBm", details[4]);
		// Changing the preference and advancing one second shows the status is read again on each
		// tick.
		prefs.edit().putBoolean("connectedstatus", false).commit();
		idleFor(1);
		assertEquals("Login failed", text(screen, R.id.textView1));
	}

	@Test
	public void switchStoresSettingAndAsksServiceToCheck() {
		prefs.edit().putBoolean("enablewifiautologin_switch", true).commit();
		LoginFailedActivity screen = startMainScreen();
		// Drops the intents started while the screen came up, so the next one is the click's.
		forgetStartedServices();
		screen.findViewById(R.id.switchOnOff).performClick();
		assertFalse(prefs.getBoolean("enablewifiautologin_switch", true));
		assertEquals("com.norvator.tools.wifiautologin.action.RECONNECT", nextServiceAction());
	}

	@Test
	public void configureButtonOpensWizardForCurrentNetwork() {
		connectWifi("Nowhere");
		// The service's flag and the current network name make the screen offer configuring.
		prefs.edit().putBoolean("WifiNetworktobeconfigured", true).putString("currentactionpoint", "Nowhere").commit();
		LoginFailedActivity screen = startMainScreen();
		click(screen, "Configure this network");
		Intent manage = nextActivity();
		assertEquals(ManageCustomAPsActivity.class.getName(), manage.getComponent().getClassName());
		// Built with the intent it received, the custom network screen should pass straight on to
		// the wizard, naming the SSID to reconfigure.
		Robolectric.buildActivity(ManageCustomAPsActivity.class, manage).setup();
		Intent wizard = nextActivity();
		assertEquals(CollectingAPData.class.getName(), wizard.getComponent().getClassName());
		assertEquals("Nowhere", wizard.getStringExtra("com.norvator.tools.wifiautologin.extrareconfiguressid"));
	}

	@Test
	public void loginAndLogoutButtonsAskService() {
		connectWifi("Cafe");
		// A custom network with a recorded logout, the fifth argument, as
		// customNetworkScreenActsOnSelectedNetwork shows.
		AutoLoginHelper.saveCustomNetwork(app, "Cafe", null, "method=(get)&action=(http://portal/)", null, true, null, null, false);
		prefs.edit().putBoolean("enablewifiautologin_switch", true).commit();
		LoginFailedActivity screen = startMainScreen();
		forgetStartedServices();
		// Log in turns the network's login on and asks the service to reconnect.
		click(screen, "Log in");
		assertTrue(prefs.getBoolean("customlogintoCafe", false));
		assertEquals("com.norvator.tools.wifiautologin.action.RECONNECT", nextServiceAction());
		// Once connected, the next tick turns the button into Log out.
		prefs.edit().putBoolean("connectedstatus", true).commit();
		idleFor(1);
		forgetStartedServices();
		click(screen, "Log out");
		// The logout request names the network to log out of.
		Intent logout = shadowOf(app).getNextStartedService();
		assertEquals("com.norvator.tools.wifiautologin.ACTION_LOGOUT", logout.getAction());
		assertEquals("Cafe", logout.getStringExtra("com.norvator.tools.wifiautologin.extra.LOGOUTSSID"));
		// Confirming the dialog then arms the login for after the next reconnect.
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("customlogintoafterreconnectCafe", false));
	}

	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		LoginFailedActivity screen = startMainScreen();
		shadowOf(screen).clickMenuItem(R.id.action_settings);
		assertEquals(WifiAutoLoginSettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.action_help);
		assertEquals(WifiAutoLoginHelpActivity.class.getName(), nextActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.action_wifiautologinprivacypolicy);
		assertEquals(PrivacyPolicyActivity.class.getName(), nextActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.action_wifiautologinabout);
		// About opens a dialog rather than an activity.
		assertEquals("About Wifi AutoLogin", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(screen, "Record a custom network");
		assertEquals(CollectingAPData.class.getName(), nextActivity().getComponent().getClassName());
		click(screen, "Wi-Fi settings");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
		forgetStartedServices();
		click(screen, "Reconnect");
		assertEquals("Reconnecting…", ShadowToast.getTextOfLatestToast());
		assertEquals("com.norvator.tools.wifiautologin.action.RECONNECT", nextServiceAction());
	}

	@Test
	public void trialReminderOpensCustomNetworks() {
		AutoLoginHelper.saveCustomNetwork(app, "Cafe", null, null, null, false, null, null, true);
		// Six days old, one day before the seven-day limit, so opening the main screen brings the
		// trial dialog.
		prefs.edit().putLong("customconfigCafe", System.currentTimeMillis() - 6 * DAY).commit();
		startMainScreen();
		assertEquals("Trial almost over", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ManageCustomAPsActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void buyPremiumOpensStorePageAndGrantsNothing() {
		LoginFailedActivity screen = startMainScreen();
		// The premium button and the settings entry both ask first and open the same store page.
		screen.findViewById(R.id.buttonsuggestbuyPremiumKey).performClick();
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		Intent store = nextActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.norvator.tools.wifiautologinpremiumkey", store.getDataString());
		WifiAutoLoginSettingsActivity settings = Robolectric.buildActivity(WifiAutoLoginSettingsActivity.class).setup().get();
		shadowOf(settings.findPreference("wifiautologin_buypremium")).click();
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(store.getDataString(), nextActivity().getDataString());
		// The check still fails afterwards: opening the store grants nothing.
		assertFalse(new AutoLoginServiceClient(app).verifySignature());
	}

	/** The ad waits for the service to confirm the connection */
	void assertAdWaitsForConnection(View ad) {
		// One tick alone leaves the ad hidden; it shows only after runService has run what the
		// screen started.
		idleFor(1);
		assertEquals(View.GONE, ad.getVisibility());
		runService();
		idleFor(1);
		assertEquals(View.VISIBLE, ad.getVisibility());
	}

	@Test
	public void adShownOnceServiceConfirmsConnection() throws Exception {
		// Logged in, so the service's probe reaches the internet.
		LocalPortal.start(true);
		connectWifi("Nowhere");
		assertAdWaitsForConnection(startMainScreen().findViewById(R.id.adViewBottom));
		AutoLoginHelper.saveCustomNetwork(app, "Cafe", null, null, null, false, null, null, true);
		ManageCustomAPsActivity custom = Robolectric.buildActivity(ManageCustomAPsActivity.class).setup().get();
		assertAdWaitsForConnection(custom.findViewById(R.id.adViewBottomManageCustomAPs));
	}

	@Test
	public void settingsShowSummariesAndAskBeforeDroppingCustomLogin() {
		prefs.edit().putString("TELENETHOMESPOT_password_text", "secret").putString("notificationicon_list", "2").commit();
		AutoLoginHelper.saveCustomNetwork(app, "TELENETHOMESPOT", null, null, null, false, null, null, true);
		WifiAutoLoginSettingsActivity settings = Robolectric.buildActivity(WifiAutoLoginSettingsActivity.class).setup().get();
		// Both summaries come from the stored values when the screen opens.
		assertEquals("******", settings.findPreference("TELENETHOMESPOT_password_text").getSummary());
		assertEquals("Hidden while Wi-Fi is off", settings.findPreference("notificationicon_list").getSummary());
		CheckBoxPreference hotspot = (CheckBoxPreference) settings.findPreference("connecttotelenethomespot_checkbox");
		// Position 0 is the first preference, the hotspot checkbox, clicked as a user would.
		settings.getListView().performItemClick(null, 0, 0);
		// A custom network has the hotspot's name, so ticking the box asks first; confirming keeps
		// the box and turns the custom login off.
		assertEquals("TELENETHOMESPOT: custom login on", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(hotspot.isChecked());
		assertFalse(prefs.getBoolean("customlogintoTELENETHOMESPOT", true));
	}

	/** Runs the form hook in the login page of login-page.js, and submits its login form */
	void submitLoginForm(String formHook, Consumer<String> page) throws Exception {
		// Rhino's Context.enter binds a context to this thread, and exit in finally releases it
		// even when a script throws.
		org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
		try (Reader loginPage = new InputStreamReader(getClass().getResourceAsStream("/login-page.js"))) {
			// Interpreted mode runs the scripts without compiling them to Java classes.
			js.setInterpretedMode(true);
			Scriptable scope = js.initStandardObjects();
			// The Java callback is exposed to the scripts under the name page.
			ScriptableObject.putProperty(scope, "page", org.mozilla.javascript.Context.javaToJS(page, scope));
			js.evaluateReader(scope, loginPage, "login-page.js", 1, null);
			js.evaluateString(scope, formHook, "hook", 1, null);
			// Calls the second form's submit handler with an empty event object, as a browser
			// would on submit.
			js.evaluateString(scope, "document.forms[1].onsubmit.call(document.forms[1], {})", "submit", 1, null);
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	@Test
	public void wizardRecordsLoginAndSavesCustomNetwork() throws Exception {
		LocalPortal.start(false);
		connectWifi("Cafe");
		CollectingAPData wizard = Robolectric.buildActivity(CollectingAPData.class).setup().get();
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		click(wizard, "Select this network");
		WebView webView = wizard.findViewById(R.id.webView1);
		// The wizard starts by loading the probe address.
		assertEquals("http://www.google.com", shadowOf(webView).getLastLoadedUrl());
		// The probe is redirected to the portal's login page
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// The test plays the WebView's part: the probe lands on the portal's page, which makes the
		// wizard load its form hook as a javascript: URL.
		client.onPageStarted(webView, "http://wifiportal.telenet.be/homespot/", null);
		client.onPageFinished(webView, "http://wifiportal.telenet.be/homespot/");
		String formHook = shadowOf(webView).getLastLoadedUrl();
		waitForWizard(5);
		// After five seconds on the portal page the wizard shows the page to the user.
		assertEquals(View.VISIBLE, webView.getVisibility());
		// The user logs in with the page's second form: the app's hook hands that form to the app
		FormDataJsInterface page = (FormDataJsInterface) shadowOf(webView).getJavascriptInterface("HTMLOUT");
		// The script is the hook's URL without its javascript: prefix, and the form data goes to
		// the same method the HTMLOUT interface offers the page.
		submitLoginForm(formHook.substring("javascript:".length()), page::processFormData);
		client.onPageStarted(webView, "http://wifiportal.telenet.be/custom/login", null);
		// Set before the page finishes, so the check that follows the login sees the internet.
		LocalPortal.loggedIn = true;
		client.onPageFinished(webView, "http://wifiportal.telenet.be/custom/login");
		waitForWizard(5);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		// The service confirms the connection
		runService();
		idleFor(1);
		assertFalse(wizard.dialogHelper.isShowing());
		click(wizard, "Skip logout");
		click(wizard, "Save");
		((CheckBox) wizard.findViewById(R.id.checkbox_collect_always_share)).setChecked(true);
		click(wizard, "Share");
		assertTrue(wizard.isFinishing());
		// Stored in the same parenthesised form the background tests replay: method, action, then
		// the fields.
		assertEquals("method=(post)&action=(http://wifiportal.telenet.be/custom/login)&user=(bob)&pass=(pw)", prefs.getString("customloginparamsCafe", null));
		assertTrue(prefs.getBoolean("customlogintoCafe", false));
		assertEquals(1, MailQueue.countQueuedMails(app));
		ManageCustomAPsActivity custom = Robolectric.buildActivity(ManageCustomAPsActivity.class).setup().get();
		String[] details = details(custom, R.id.CustomAPDetailsView);
		assertEquals("SSID: Cafe", details[0]);
		// Seven days are 168 hours; a few seconds after saving, the remaining time reads 167:59
		// and some seconds.
		assertTrue(details[3], details[3].startsWith("Trial time left: 167:59:"));
	}

	@Test
	public void wizardOffersToForceANetworkInRange() {
		connectWifi("Cafe");
		WifiConfiguration other = new WifiConfiguration();
		other.SSID = "\"Other\"";
		int otherId = wifiManager.addNetwork(other);
		ScanResult inRange = new ScanResult();
		inRange.SSID = "Other";
		shadowOf(wifiManager).setScanResults(Collections.singletonList(inRange));
		// A controller is kept so the test can pause and resume the wizard like a return from
		// another app.
		ActivityController<CollectingAPData> controller = Robolectric.buildActivity(CollectingAPData.class).setup();
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		// Back from the system's Wi-Fi settings, cancel changes nothing
		click(controller.get(), "Wi-Fi settings");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
		// Returning from the Wi-Fi settings brings a dialog; cancelling it enables no network.
		controller.pause().resume();
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(null, shadowOf(wifiManager).getLastEnabledNetwork());
		click(controller.get(), "Wi-Fi settings");
		controller.pause().resume();
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		// Item 0 is Other, the one configured network in range, which is then enabled.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(otherId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
	}

	@Test
	public void customNetworkScreenActsOnSelectedNetwork() throws Exception {
		AutoLoginHelper.saveCustomNetwork(app, "Cafe", null, null, null, true, null, null, false);
		ManageCustomAPsActivity custom = Robolectric.buildActivity(ManageCustomAPsActivity.class).setup().get();
		assertEquals("Logout recorded: yes", details(custom, R.id.CustomAPDetailsView)[1]);
		// Each action applies to the network selected on the screen, here the only one.
		custom.findViewById(R.id.checkbox_custom_enable_login).performClick();
		assertTrue(prefs.getBoolean("customlogintoCafe", false));
		click(custom, "Update");
		assertEquals("Cafe", nextActivity().getStringExtra("com.norvator.tools.wifiautologin.extrareconfiguressid"));
		shadowOf(custom).clickMenuItem(R.id.action_addcustomap);
		assertEquals(CollectingAPData.class.getName(), nextActivity().getComponent().getClassName());
		click(custom, "Delete");
		// Delete removes the network at once, with no dialog answered.
		assertFalse(AutoLoginHelper.isCustomSsid("Cafe", app));
	}

	@Test
	public void enablingLoginOfBuiltInHotspotNameAsksFirst() {
		prefs.edit().putBoolean("connecttotelenethomespot_checkbox", true).commit();
		AutoLoginHelper.saveCustomNetwork(app, "TELENETHOMESPOT", null, null, null, false, null, null, false);
		ManageCustomAPsActivity custom = Robolectric.buildActivity(ManageCustomAPsActivity.class).setup().get();
		// The custom network shares the built-in hotspot's name, so nothing is stored until the
		// dialog is confirmed.
		custom.findViewById(R.id.checkbox_custom_enable_login).performClick();
		assertFalse(prefs.getBoolean("customlogintoTELENETHOMESPOT", true));
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("customlogintoTELENETHOMESPOT", false));
		// Confirming hands the network over to the custom login and clears the built-in checkbox.
		assertFalse(prefs.getBoolean("connecttotelenethomespot_checkbox", true));
	}

	@Test
	public void customNetworkPastTrialIsRemoved() throws Exception {
		AutoLoginHelper.saveCustomNetwork(app, "Cafe", null, null, null, false, null, null, true);
		// Eight days old, past the seven-day trial, so opening the list removes it.
		prefs.edit().putLong("customconfigCafe", System.currentTimeMillis() - 8 * DAY).commit();
		ManageCustomAPsActivity custom = Robolectric.buildActivity(ManageCustomAPsActivity.class).setup().get();
		assertEquals("This network has been removed.", details(custom, R.id.CustomAPDetailsView)[0]);
		assertFalse(AutoLoginHelper.isCustomSsid("Cafe", app));
	}

	@Test
	public void helpHasThreeTitledPagesWithPictures() {
		WifiAutoLoginHelpActivity help = Robolectric.buildActivity(WifiAutoLoginHelpActivity.class).setup().get();
		String[] titles = {"AUTOMATIC LOGIN", "CUSTOM NETWORKS", "SETTINGS"};
		assertEquals(3, help.pager.getAdapter().getCount());
		for (int page = 0; page < 3; page++) {
			help.pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			ArrayList<View> title = new ArrayList<View>();
			help.pager.findViewsWithText(title, titles[page], View.FIND_VIEWS_WITH_TEXT);
			assertFalse(titles[page], title.isEmpty());
			HelpSectionFragment section = (HelpSectionFragment) help.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
			// Sections are numbered from 1, pages from 0.
			assertEquals(page + 1, section.sectionNumber);
			assertNotNull(section.imageView.getDrawable());
		}
	}

	@Test
	public void privacyPolicyLoadsPolicyPage() {
		PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
		WebView webView = policy.findViewById(R.id.privacypolicywebView);
		// The policy page is loaded straight into the WebView when the screen opens.
		assertEquals("http://policy.example/privacypolicy.htm", shadowOf(webView).getLastLoadedUrl());
	}
}

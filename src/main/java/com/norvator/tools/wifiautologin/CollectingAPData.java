/*
 * Walks the user through recording how a Wi-Fi network's login page works, as a wizard held in the
 * integer field state. onResume turns the auto-login preference off and records its old value for
 * onPause to restore. It then reads the current SSID, resets to state 0 and posts a poll task on a
 * new Handler. The two buttons and the periodic checkLoginState move between states through
 * setState, which sets the guide text, button labels and WebView visibility for each state. Flags
 * such as loginPageLoaded, redirectPending and loginFailed are read here but only cleared, never
 * set to true, and every method that touches the shared fields locks on the webView object. At the
 * end the collected data can be saved as a custom network, and a report with masked form data and
 * the in-memory log can be queued as mail.
 */
package com.norvator.tools.wifiautologin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringWriter;
import java.util.Calendar;
import java.util.List;

public class CollectingAPData extends Activity {

	boolean			running;
	Handler			handler;
	/**
	 * Current wizard step: 0 to 7, 20, 100, 200 or 300; setState turns any other value into 0.
	 */
	int				state;
	WebView			webView;
	boolean			redirectPending;
	/**
	 * Start of a pending redirect; in state 1 checkLoginState moves on to state 2 once more than
	 * 5000 ms have passed since this time.
	 */
	long			redirectTime;
	boolean			loginPageLoading;
	boolean			loginPageLoaded;
	String			loginFormData;
	String			loginFormUrl;
	boolean			logoutPageLoading;
	boolean			logoutPageLoaded;
	String			logoutFormData;
	String			currentSsid;
	String			targetSsid;
	/**
	 * Value of the auto-login switch read in onResume, written back in onPause.
	 */
	private boolean	wifiAutoLoginEnabled;
	boolean			loginFailed;
	/**
	 * Holds the start timestamp while in state 1; on entering state 2 it is turned into the
	 * elapsed milliseconds needed to reach the login screen.
	 */
	private long	loginTime;
	/**
	 * Reference time for the 5, 15 and 30 second timeouts in checkLoginState.
	 */
	long			stateChangeTime;
	DialogHelper	dialogHelper;
	private TextView	guidingTextView;
	private TextView	networkTextView;
	private Button	button1;
	private Button	button2;
	private LinearLayout	buttonLayout;
	private ScrollView	scrollView;
	private CheckBox	alwaysShareCheckBox;
	boolean			scrollPending		= false;
	boolean			success				= false;
	String			lastPageUrl		= null;
	private String	userAgent;
	/**
	 * In-memory log that log() appends to; sendReport puts its whole contents at the end of the
	 * mail body.
	 */
	protected StringWriter logWriter;
	private boolean	logoutRecorded;
	private String	logoutScreenUrl;
	private boolean	pendingReset		= false;
	/**
	 * SSID whose custom-login preference was captured by rememberCustomLogin, so that onPause can
	 * write that preference back.
	 */
	private String	customLoginSsid;
	private boolean	customLoginEnabled;
	private String	reconfigureSsid;
	private boolean	initialized;
	/**
	 * Saved together with the collected data; callButton2Action sets it in state 0 from the
	 * built-in network list.
	 */
	private boolean	enableLoginTo;
	private boolean	firstStart;
	boolean			connectionCheckPending;
	boolean			connectionTimedOut;
	private CrashHandler crashHandler;

	/**
	 * Appends one line of the form "HHhMMmSSs part: text" to logWriter. The hour field runs 0 to
	 * 11, and 12 is added in the afternoon, so 3 PM is written as 15. Each field is padded with
	 * spaces, not zeros. Because it locks on webView, it can only be called once onCreate has
	 * assigned webView.
	 */
	final void log(String part, String text) {
		Calendar calendar = Calendar.getInstance();
		int hh = calendar.get(Calendar.HOUR);
		if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
			hh = hh + 12;
		}
		int mm = calendar.get(Calendar.MINUTE);
		int ss = calendar.get(Calendar.SECOND);
		String str = String.format("%2dh%2dm%2ds %s: %s\n", hh, mm, ss, part, text);
		synchronized (webView) {
			logWriter.write(str);
		}
	}

	/**
	 * The state of the Activity is defined.
	 * 
	 * @param newState the state to move to
	 */
	final boolean setState(int newState) {
		// Every caller gets true. The network label is refreshed first, so the log and the state
		// below see the current SSID.
		synchronized (webView) {
			updateCurrentNetwork();
			log("updatetoState", "Trying to update state to " + newState + ".");
			// The editor is filled only in state 4 and applied once, after the switch.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			switch (newState) {
				case 0:
					/**
					 * Invitation to select a network for which the login info
					 * should be stored. The wireless settings can only be
					 * called from this state. If already connected then the
					 * corresponding network is selected. If this state is
					 * entered from the systemwifi settings via onResume (after
					 * select network pressed) then the SSID is checked to see
					 * if we are already connected to the right network.
					 */
					guidingTextView.setText(R.string.activity_collect_selectnetwork_guidetext);
					button1.setText(R.string.activity_collect_selectnetwork_button1text);
					button2.setText(R.string.activity_collect_selectnetwork_button2text);
					// Clears any page left over from an earlier run before the WebView is hidden.
					webView.loadUrl("about:blank");
					webView.setVisibility(View.INVISIBLE);
					log("updatetoState", "##########################################################################");
					break;
				case 1:
					guidingTextView.setText(R.string.activity_collect_testloggedout_guidetext);
					button1.setText(R.string.activity_collect_testloggedout_button1text);
					button2.setText(R.string.activity_collect_testloggedout_button2text);
					loginFailed = false;
					loginFormData = null;
					loginFormUrl = null;
					loginPageLoaded = false;
					// Starts the stopwatch that state 2 turns into the time taken to reach the
					// login screen.
					loginTime = System.currentTimeMillis();
					// A fixed plain HTTP page is loaded while logged out. checkLoginState then
					// watches redirectPending and loginFailed to decide whether a login page
					// appeared.
					webView.loadUrl("http://www.google.com");
					webView.setVisibility(View.INVISIBLE);
					// Cleared after the load call, so a redirect flagged during an earlier run
					// does not count for this attempt.
					redirectPending = false;
					break;
				case 2:
					guidingTextView.setText(R.string.activity_collect_showloginscreen_guidetext);
					button1.setText(R.string.activity_collect_showloginscreen_button1text);
					button2.setText(R.string.activity_collect_showloginscreen_button2text);
					webView.setVisibility(View.VISIBLE);
					// Time it took to reach the login screen
					loginTime = System.currentTimeMillis() - loginTime;
					// The agent string is kept, so that saveCollectedData and sendReport record
					// which browser identity reached the login page.
					userAgent = webView.getSettings().getUserAgentString();
					log("updatetoState", "login user agent: " + userAgent);
					// checkLoginState scrolls the view to the top on its next poll, and only while
					// no dialog is open and no failure has been flagged.
					scrollPending = true;
					break;
				case 3:
					guidingTextView.setText(R.string.activity_collect_loginnotseen_guidetext);
					button1.setText(R.string.activity_collect_loginnotseen_button1text);
					button2.setText(R.string.activity_collect_loginnotseen_button2text);
					webView.setVisibility(View.INVISIBLE);
					break;
				case 4:
					guidingTextView.setText(R.string.activity_collect_loginsuccess_guidetext);
					button1.setText(R.string.activity_collect_loginsuccess_button1text);
					button2.setText(R.string.activity_collect_loginsuccess_button2text);
					// The flag is cleared here, so checkLoginState in state 4 waits until
					// something sets it to true again, or until 15 seconds have passed.
					editor.putBoolean("isconnectedadcanbeloaded", false);
					editor.putBoolean("connectedstatuscheckrequested", true);
					log("updatetoState", "isconnected requested to check.");
					connectionCheckPending = true;
					connectionTimedOut = false;
					WifiAutoLoginMyIntentService.requestReconnect(this);
					webView.setVisibility(View.INVISIBLE);
					break;
				case 5:
					guidingTextView.setText(R.string.activity_collect_loginfailed_guidetext);
					button1.setText(R.string.activity_collect_loginfailed_button1text);
					button2.setText(R.string.activity_collect_loginfailed_button2text);
					webView.setVisibility(View.INVISIBLE);
					break;
				case 6:
					// Entering state 6 starts logout recording. The URL is cleared, so state 7
					// captures the page shown at the moment the user confirms.
					logoutRecorded = true;
					logoutScreenUrl = null;
					guidingTextView.setText(R.string.activity_collect_startrecordlogout_guidetext);
					button1.setText(R.string.activity_collect_startrecordlogout_button1text);
					button2.setText(R.string.activity_collect_startrecordlogout_button2text);
					webView.setVisibility(View.VISIBLE);
					break;
				case 7:
					// The page the user reached is stored so that button 1 in state 200 can load
					// it again and retry.
					logoutScreenUrl = webView.getUrl();
					log("updatetoState", "Logout Screen url: " + logoutScreenUrl);
					guidingTextView.setText(R.string.activity_collect_logoutpagereached_guidetext);
					button1.setText(R.string.activity_collect_logoutpagereached_button1text);
					button2.setText(R.string.activity_collect_logoutpagereached_button2text);
					loginFailed = false;
					logoutFormData = null;
					logoutPageLoaded = false;
					webView.setVisibility(View.VISIBLE);
					scrollPending = true;
					break;
				case 20:
					guidingTextView.setText(R.string.activity_collect_successfullyfinalized_guidetext);
					button1.setText(R.string.activity_collect_successfullyfinalized_button1text);
					button2.setText(R.string.activity_collect_successfullyfinalized_button2text);
					webView.setVisibility(View.INVISIBLE);
					break;
				case 100:
					guidingTextView.setText(R.string.activity_collect_testloggedoutfailed_guidetext);
					button1.setText(R.string.activity_collect_testloggedoutfailed_button1text);
					button2.setText(R.string.activity_collect_testloggedoutfailed_button2text);
					webView.setVisibility(View.INVISIBLE);
					log("updatetoState", "SSID to configure: " + targetSsid);
					break;
				case 200:
					guidingTextView.setText(R.string.activity_collect_logoutfailed_guidetext);
					button1.setText(R.string.activity_collect_logoutfailed_button1text);
					button2.setText(R.string.activity_collect_logoutfailed_button2text);
					webView.setVisibility(View.INVISIBLE);
					break;
				case 300:
					// If sharing was allowed earlier, the report is sent and the activity finishes
					// without asking. The break still reaches the common code below, so state
					// becomes 300.
					if (sharedPreferences.getBoolean("wifiautologin_shareanonymousdata", false)) {
						sendReport();
						finish();
						break;
					}
					/**
					 * Invitation to decide whether the collected data should
					 * be shared.
					 */
					guidingTextView.setText(R.string.activity_collect_requesttosharedata_guidetext);
					button1.setText(R.string.activity_collect_requesttosharedata_button1text);
					button2.setText(R.string.activity_collect_requesttosharedata_button2text);
					webView.setVisibility(View.INVISIBLE);
					// The "always share" checkbox is made visible only in this state and starts
					// unchecked every time.
					alwaysShareCheckBox.setVisibility(View.VISIBLE);
					alwaysShareCheckBox.setChecked(false);
					break;
				default:
					guidingTextView.setText(R.string.activity_collect_selectnetwork_guidetext);
					button1.setText(R.string.activity_collect_selectnetwork_button1text);
					button2.setText(R.string.activity_collect_selectnetwork_button2text);
					// An unknown state shows the state 0 texts but does not change the WebView,
					// and it is stored as 0.
					newState = 0;
					break;
			}
			state = newState;
			// Each change of state scrolls back to the top and restarts the timeout clock.
			scrollView.fullScroll(ScrollView.FOCUS_UP);
			stateChangeTime = System.currentTimeMillis();
			editor.apply();
			log("updatetoState", "Updated to state " + state + ".");
			return true;
		}
	}

	/**
	 * Looks through the saved Wi-Fi configurations for the first one whose SSID, without quotes,
	 * equals reconfigureSsid. It sets that network's priority to -1, saves it, and enables it with
	 * the flag that disables the other networks, then shows a toast. It does nothing if there is
	 * no target, no WifiManager, no list or no match.
	 */
	private void reconfigureNetwork() {
		if (reconfigureSsid != null) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
				if (configurations != null) {
					for (int i = 0; i < configurations.size(); i++) {
						WifiConfiguration wc = configurations.get(i);
						if ((wc != null) && (wc.SSID != null) && reconfigureSsid.equals(AutoLoginHelper.stripQuotes(wc.SSID))) {
							// Connect to the network that is to be
							// reconfigured.
							wc.priority = -1;
							wifiManager.updateNetwork(wc);
							wifiManager.enableNetwork(wc.networkId, true);
							Toast.makeText(this, getResources().getString(R.string.activity_collect_switchtossid_toast) + " " + reconfigureSsid,
									Toast.LENGTH_LONG).show();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * The current SSID is obtained and shown in networkTextView.
	 */
	private void updateCurrentNetwork() {
		// currentSsid stays null unless WifiInfo gives an SSID; the label then shows the default
		// access point text.
		synchronized (webView) {
			String ssidText = getResources().getString(R.string.text_default_actionpoint);
			currentSsid = null;
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null) {
					String ssid = wifiInfo.getSSID();
					if (ssid != null) {
						ssidText = AutoLoginHelper.stripQuotes(ssid);
						currentSsid = ssidText;
					}
				}
			}
			networkTextView.setText(getResources().getString(R.string.activity_collect_currentnetwork_text) + " " + ssidText);
		}
	}

	private void rememberCustomLogin() {
		// Runs only while customLoginSsid is null, and onCreate is the only place that sets it to
		// null, so the first SSID captured stays in force across resumes.
		synchronized (webView) {
			// Remember the custom login setting of the current SSID so that it
			// can be restored in onPause.
			if (customLoginSsid == null) {
				// For a custom network, its "customloginto" + SSID flag is saved before the logout
				// request, so that onPause can write it back later.
				if (AutoLoginHelper.isCustomSsid(currentSsid, this)) {
					customLoginSsid = currentSsid;
					customLoginEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
							"customloginto" + currentSsid, false);
					WifiAutoLoginMyIntentService.requestLogout(this, currentSsid);
				} else {
					customLoginSsid = null;
				}
			}
		}
	}

	/**
	 * Called periodically by the poll task. Depending on the current state and
	 * its timeouts it moves to a new state or shows a dialog.
	 */
	final void checkLoginState() {
		// Called from the poll task; the state is read under the same lock the button handlers
		// use.
		synchronized (webView) {
			updateCurrentNetwork();
			switch (state) {
				case 0:
					break;
				case 1:
					/**
					 * Testing if the website is correctly redirected to a
					 * loginpage.
					 */
					if (redirectPending) {
						// Example: if the redirect is flagged at t = 0, a poll at 6 s passes the
						// 5000 ms check and moves to state 2.
						if (System.currentTimeMillis() - redirectTime > 5000) {
							setState(2);
						}
					} else if (dialogHelper.isShowing()) {
						// Do nothing
					} else if (loginFailed) {
						setState(100);
					} else if (System.currentTimeMillis() - stateChangeTime > 30000) {
						dialogHelper.showDialog(this, getResources().getString(R.string.testloggedoutdialogtitle),
								getResources().getString(R.string.testloggedoutdialogmessage),
								getResources().getString(R.string.testloggedoutdialogok), new ResetStateFinalListener(this), getResources()
										.getString(R.string.testloggedoutdialogcancel), new FinishActivityListener(this), null, null, false);
					}
					break;
				case 2:
					/**
					 * Showing the login screen.
					 */
					if (dialogHelper.isShowing()) {
						// Do nothing
					} else if (loginFailed) {
						// A failure flagged while the login screen is shown goes to state 5; the
						// scroll then waits until after a dialog or failure.
						setState(5);
					} else if (scrollPending) {
						scrollPending = false;
						scrollView.fullScroll(ScrollView.FOCUS_UP);
					}
					// Once a page has loaded, two timeouts apply. If it is still loading after 30
					// s, the timeout dialog opens. If it has finished loading and no step was
					// taken within 5 s, the user is asked whether the login succeeded.
					if (loginPageLoaded) {
						long duration = System.currentTimeMillis() - stateChangeTime;
						if (loginPageLoading) {
							if ((duration > 30000) && !dialogHelper.isShowing()) {
								dialogHelper.showDialog(
										CollectingAPData.this,
										getResources().getString(R.string.loginsuccesspageloadtimeoutdialogtitle),
										getResources().getString(R.string.loginsuccesspageloadtimeoutdialogmessage),
										getResources().getString(R.string.loginsuccesspageloadtimeoutdialogok),
										new SetTimestampBackupListener(CollectingAPData.this),
										getResources().getString(R.string.loginsuccesspageloadtimeoutdialogcancel),
										new CollectingAPDialogListener(CollectingAPData.this),
										getResources().getString(R.string.loginsuccesspageloadtimeoutdialogneutral),
										new SetTimestampClickListener(CollectingAPData.this), false);
							}
						} else {
							if ((duration > 5000) && !dialogHelper.isShowing()) {
								dialogHelper.showDialog(
										CollectingAPData.this,
										getResources().getString(R.string.loginsuccessshouldbeshowndialogtitle),
										getResources().getString(R.string.loginsuccessshouldbeshowndialogmessage),
										getResources().getString(R.string.loginsuccessshouldbeshowndialogok),
										new SetStateFourClickListener(CollectingAPData.this),
										getResources().getString(R.string.loginsuccessshouldbeshowndialogcancel),
										new ResetStateClickListener(CollectingAPData.this),
										getResources().getString(R.string.loginsuccessshouldbeshowndialogneutral),
										new SetTimestampRetryListener(CollectingAPData.this), false);
							}
						}
					}
					break;
				case 3:
					break;
				case 4:
					/**
					 * Waiting for the connection check requested when this
					 * state was entered.
					 */
					if (connectionCheckPending) {
						// While the check is pending, a dialog with no buttons is kept open. It is
						// shown again on any poll that finds no dialog open.
						if (!dialogHelper.isShowing()) {
							dialogHelper.showDialog(this, getResources().getString(R.string.testloginconnectiondialogtitle),
									getResources().getString(R.string.testloginconnectiondialogmessage), null, null, null, null, null, null, false);
						}
						long duration = System.currentTimeMillis() - stateChangeTime;
						connectionTimedOut = false;
						// The flag is read again from preferences on each poll. Example: at 16 s
						// with the flag still false, the duration passes 15000 and
						// connectionTimedOut becomes true.
						if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isconnectedadcanbeloaded", false)) {
							// Connection confirmed.
							dialogHelper.resetDialog();
							connectionCheckPending = false;
							connectionTimedOut = false;
						} else if (duration > 15000) {
							// Connection takes too long.
							dialogHelper.resetDialog();
							connectionCheckPending = false;
							connectionTimedOut = true;
						}
					}
					// This is checked outside the pending branch, so the timeout dialog appears
					// again whenever it is closed while connectionTimedOut is still true.
					if (connectionTimedOut && !dialogHelper.isShowing()) {
						dialogHelper.showDialog(this, getResources().getString(R.string.testloginconnectiontimeoutdialogtitle),
								getResources().getString(R.string.testloginconnectiontimeoutdialogmessage),
								getResources().getString(R.string.testloginconnectiontimeoutdialogposbutton), new ResetStateRetryListener(this),
								getResources().getString(R.string.testloginconnectiontimeoutdialognegbutton), new DisableOnDelayListener(this),
								getResources().getString(R.string.testloginconnectiontimeoutdialogneutbutton), new ConnectionCheckPendingListener(this),
								false);
					}
					break;
				case 5:
					break;
				case 6:
					break;
				case 7:
					/**
					 * Checking logoutscreen. If it could not be loaded properly then failed.
					 * If it is loaded properly then user decides whether this is ok.
					 */
					if (dialogHelper.isShowing()) {
						// Do nothing
					} else if (loginFailed) {
						setState(200);
					} else if (scrollPending) {
						scrollPending = false;
						scrollView.fullScroll(ScrollView.FOCUS_UP);
					}
					if (logoutPageLoaded) {
						long duration = System.currentTimeMillis() - stateChangeTime;
						if (logoutPageLoading) {
							if ((duration > 30000) && !dialogHelper.isShowing()) {
								dialogHelper.showDialog(
										CollectingAPData.this,
										getResources().getString(R.string.logoutsuccesspageloadtimeoutdialogtitle),
										getResources().getString(R.string.logoutsuccesspageloadtimeoutdialogmessage),
										getResources().getString(R.string.logoutsuccesspageloadtimeoutdialogok),
										new ResetStateBackupListener(CollectingAPData.this),
										getResources().getString(R.string.logoutsuccesspageloadtimeoutdialogcancel),
										new DisableOnDelayBackupListener(CollectingAPData.this),
										getResources().getString(R.string.logoutsuccesspageloadtimeoutdialogneutral),
										new SetTimestampPendingListener(CollectingAPData.this), false);
							}
						} else {
							if ((duration > 5000) && !dialogHelper.isShowing()) {
								dialogHelper.showDialog(
										CollectingAPData.this,
										getResources().getString(R.string.logoutsuccessshouldbeshowndialogtitle),
										getResources().getString(R.string.logoutsuccessshouldbeshowndialogmessage),
										getResources().getString(R.string.logoutsuccessshouldbeshowndialogok),
										new SetStateTwentyListener(CollectingAPData.this),
										getResources().getString(R.string.logoutsuccessshouldbeshowndialogcancel),
										new SetStateTwoHundredListener(CollectingAPData.this),
										getResources().getString(R.string.logoutsuccessshouldbeshowndialogneutral),
										new NoOpClickListener(CollectingAPData.this), false);
							}
						}
					}
					break;
				case 20:
					break;
				case 100:
					break;
				case 200:
					break;
				case 300:
					break;
				default:
					break;

			}
		}
	}

	private void sendReport() {
		synchronized (webView) {
			// The subject carries the success flag and targetSsid. The body lists the collected
			// fields with form data passed through maskParams, followed by the full log. The mail
			// is queued, not sent from here.
			String subject = "[Wifi AutoLogin 2.9.1] [" + (success ? "SUCCES" : "FAILED") + " COLLECT] SSID: " + targetSsid;
			String text = "SSID to scan: " + targetSsid + "\nSuccess: " + success + "\nCurrent SSID: " + currentSsid + "\nlogin user agent: " + userAgent
					+ "\nloginformdata: " + AutoLoginHelper.maskParams(loginFormData) + "\nloginformurl: " + loginFormUrl + "\nlogout recorded: "
					+ logoutRecorded + "\nLogout Screen url: " + logoutScreenUrl + "\nlogoutformdata: " + AutoLoginHelper.maskParams(logoutFormData)
					+ "\nenableloginto: " + enableLoginTo;
			text = text + "\n\nLog:\n\n" + logWriter.toString();
			MailQueue.queueMail(this, subject, text);
		}
	}

	protected void saveCollectedData() {
		synchronized (webView) {
			// All fields collected for targetSsid are passed at once. The log line that follows
			// masks both sets of form data.
			AutoLoginHelper.saveCustomNetwork(this, targetSsid, userAgent, loginFormData, loginFormUrl, logoutRecorded, logoutScreenUrl, logoutFormData,
					enableLoginTo);
			log("saveCollectedDate:", "SSID: " + targetSsid + " ; login user agent: " + userAgent
						+ " ; loginformdata: " + AutoLoginHelper.maskParams(loginFormData) + " ; loginformurl: " + loginFormUrl
						+ " ; logout recorded: " + logoutRecorded + " ; Logout Screen url: " + logoutScreenUrl + " ; logoutformdata: "
						+ AutoLoginHelper.maskParams(logoutFormData) + " ; enableloginto: " + enableLoginTo);
			Toast.makeText(this, targetSsid + ": " + getResources().getString(R.string.activity_collect_settingssaved_toast), Toast.LENGTH_LONG).show();
		}
	}

	public void callButton1Action(View view) {
		synchronized (webView) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			switch (state) {
				case 0:
					// This flag tells onResume, when the user comes back from the system Wi-Fi
					// settings, to offer the force-connection dialog.
					editor.putBoolean("CollectingAPDatasystemwifiscreenentered", true);
					editor.apply();
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					break;
				case 1:
					setState(0);
					break;
				case 2:
					setState(0);
					break;
				case 3:
					setState(0);
					break;
				case 4:
					setState(6);
					break;
				case 5:
					setState(0);
					break;
				case 6:
					setState(7);
					break;
				case 7:
					setState(200);
					break;
				case 20:
					// Data is saved before success is set and state 300 asks about sharing, so a
					// saved run is always reported as a success.
					saveCollectedData();
					success = true;
					setState(300);
					break;
				case 100:
					setState(0);
					break;
				case 200:
					// A retry reloads the recorded logout screen and goes back to state 6. Without
					// a recorded URL the wizard starts over at state 0.
					if (logoutScreenUrl != null) {
						webView.loadUrl(logoutScreenUrl);
						setState(6);
					} else {
						setState(0);
					}
					break;
				case 300:
					// The checkbox choice is stored before the report is queued, so a later run
					// can skip the question in state 300.
					editor.putBoolean("wifiautologin_shareanonymousdata", alwaysShareCheckBox.isChecked());
					editor.apply();
					sendReport();
					finish();
					break;
				default:
					break;
			}
		}
	}

	public void callButton2Action(View view) {
		synchronized (webView) {
			switch (state) {
				case 0:
					updateCurrentNetwork();
					if (currentSsid != null) {
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
						// Login is enabled unless the SSID matches a built-in network name whose
						// checkbox preference is on. Only the first match is checked.
						enableLoginTo = true;
						for (int i = 0; i < AutoLoginHelper.networkNames.length; i++) {
							if (AutoLoginHelper.networkNames[i].equals(currentSsid)
									&& sharedPreferences.getBoolean(AutoLoginHelper.checkboxKeys[i], false)) {
								enableLoginTo = false;
								break;
							}
						}
						// The run continues only if there is no reconfigure target or the device
						// is on that target; otherwise a dialog about the different SSID is shown.
						if ((reconfigureSsid == null) || reconfigureSsid.equals(currentSsid)) {
							targetSsid = currentSsid;
							setState(1);
						} else if (!dialogHelper.isShowing()) {
							dialogHelper.showDialog(this, getResources().getString(R.string.selectnetworkdifferentssiddialogtitle),
									getResources().getString(R.string.selectnetworkdifferentssiddialogmessage),
									getResources().getString(R.string.selectnetworkdifferentssiddialogok),
									new AcceptCurrentStateListener(this), getResources().getString(R.string.selectnetworkdifferentssiddialogcancel),
									new EmptySyncClickListener(this), null, null, false);
						}
					} else if (!dialogHelper.isShowing()) {
						dialogHelper.showDialog(this, getResources().getString(R.string.selectnetworknonetworkdialogtitle),
								getResources().getString(R.string.selectnetworknonetworkdialogmessage),
								getResources().getString(R.string.selectnetworknonetworkdialogok), new EmptySyncBackupListener(this), null, null,
								null, null, false);
					}
					break;
				case 1:
					finish();
					break;
				case 2:
					setState(3);
					break;
				case 3:
					success = false;
					setState(300);
					break;
				case 4:
					// Skipping logout recording clears all logout data, so nothing partial is
					// saved in state 20.
					logoutRecorded = false;
					logoutScreenUrl = null;
					logoutFormData = null;
					setState(20);
					break;
				case 5:
					success = false;
					setState(300);
					break;
				case 6:
					setState(200);
					break;
				case 7:
					setState(200);
					break;
				case 20:
					success = true;
					setState(300);
					break;
				case 100:
					// After a failed logged-out test, the failure report is queued without asking
					// to share, and the activity ends.
					success = false;
					sendReport();
					finish();
					break;
				case 200:
					logoutRecorded = false;
					logoutScreenUrl = null;
					logoutFormData = null;
					setState(20);
					break;
				case 300:
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					// The sharing choice is still stored, but no report is queued before
					// finishing.
					editor.putBoolean("wifiautologin_shareanonymousdata", alwaysShareCheckBox.isChecked());
					editor.apply();
					finish();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sets up the WebView and the views of the layout and reads the SSID to
	 * reconfigure, if any, from the intent.
	 */
	@SuppressLint("AddJavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets up the crash handler before the layout and views are loaded.
		crashHandler = new CrashHandler(this);
		com.norvator.common.logging.DebugLog.setDebugEnabled(false);
		setContentView(R.layout.activity_collecting_apdata);
		dialogHelper = new DialogHelper();
		initialized = false;
		
		// logWriter is created before webView is assigned. log() locks on webView and writes to
		// logWriter, so it needs both fields set.
		logWriter = new StringWriter();
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new CollectingWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		// Page scripts can reach the FormDataJsInterface object under the name "HTMLOUT".
		webView.addJavascriptInterface(new FormDataJsInterface(this), "HTMLOUT");
		networkTextView = (TextView) findViewById(R.id.collectapdata_networktextview);
		guidingTextView = (TextView) findViewById(R.id.collectapdata_guidingtextview);
		buttonLayout = (LinearLayout) findViewById(R.id.collect_layoutButtons);
		button1 = (Button) findViewById(R.id.collect_button1);
		button2 = (Button) findViewById(R.id.collect_button2);
		scrollView = (ScrollView) findViewById(R.id.scrollViewCollectingAPData);
		alwaysShareCheckBox = (CheckBox) findViewById(R.id.checkbox_collect_always_share);
		Intent intent = getIntent();
		// The extra may be absent; null means any connected network can be recorded.
		reconfigureSsid = intent.getStringExtra("com.norvator.tools.wifiautologin.extrareconfiguressid");
		customLoginSsid = null;
		// Limits the intro dialog in onResume to the first resume of this instance.
		firstStart = true;
	}

	@Override
	public void onPause() {
		synchronized (webView) {
			running = false;
			dialogHelper.dismissDialog();

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Restore the auto login switch that was turned off in onResume.
			editor.putBoolean("enablewifiautologin_switch", wifiAutoLoginEnabled);
			if (customLoginSsid != null) {
				editor.putBoolean("customloginto" + customLoginSsid, customLoginEnabled);
			}
			editor.apply();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		synchronized (webView) {
			super.onResume();
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Auto login is switched off while collecting; onPause restores it.
			wifiAutoLoginEnabled = sharedPreferences.getBoolean("enablewifiautologin_switch", false);
			editor.putBoolean("enablewifiautologin_switch", false);
			editor.apply();
			updateCurrentNetwork();
			// If the device is not yet on the reconfigure target, it switches networks instead of
			// capturing the custom-login setting.
			if (reconfigureSsid != null) {
				if (reconfigureSsid.equals(currentSsid)) {
					rememberCustomLogin();
				} else {
					reconfigureNetwork();
				}
			} else {
				rememberCustomLogin();
			}
			// Each resume, including a return from the Wi-Fi settings, restarts the wizard at
			// state 0.
			setState(0);
			running = true;
			handler = new Handler();
			// A new Handler and poll task are created on every resume, and the first poll runs
			// after 1000 ms.
			handler.postDelayed(new CollectingAPPollTask(this), 1000);
			if (firstStart) {
				firstStart = false;
				dialogHelper.showDialog(this, getResources().getString(R.string.collectingAPDataShowIntrodialogtitle),
						getResources().getString(R.string.collectingAPDataShowIntrodialogmessage),
						getResources().getString(R.string.collectingAPDataShowIntrodialogok), new CollectingAPClickListener(this), null, null, null,
						null, false);
			}
			// The flag is cleared at once, so the force-connection dialog appears only once per
			// visit to the settings screen.
			if (sharedPreferences.getBoolean("CollectingAPDatasystemwifiscreenentered", false)) {
				editor.putBoolean("CollectingAPDatasystemwifiscreenentered", false);
				editor.apply();
				dialogHelper.showDialog(this,
						currentSsid + ": " + getResources().getString(R.string.collectingAPDataProposetoforceconnectiondialogtitle),
						getResources().getString(R.string.collectingAPDataProposetoforceconnectiondialogmessage),
						getResources().getString(R.string.collectingAPDataProposetoforceconnectiondialogok), new ChooseForceWifiListener(this),
						getResources().getString(R.string.collectingAPDataProposetoforceconnectiondialogcancel), new NetworkEnableListener(this), null,
						null, true);
			}
		}
	}
}

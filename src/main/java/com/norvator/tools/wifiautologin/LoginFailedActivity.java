/*
 * Shows the current Wi-Fi connection state and lets the user act on it. refreshWifiStatus reads
 * the shared preferences and WifiManager, picks a connected, login-failed or not-applicable status
 * by matching the SSID against built-in and custom networks, and sets up a single
 * login/logout/configure button. The button's mode is kept in loginAction for callloginlogout.
 * onResume runs updateAdState, does a first refresh, posts a LoginFailedRefreshTask after one
 * second, syncs the switch and asks WifiAutoLoginMyIntentService to reconnect. Ads are gated by
 * premiumChecker and by preference flags; onPause hides the ad and dismisses any dialog, and
 * onDestroy releases the checker and the ad controller.
 */
package com.norvator.tools.wifiautologin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.norvator.lib.ads.AdController;
import com.norvator.common.logging.DebugLog;

import java.util.Iterator;
import java.util.Set;

/**
 * An information screen, to be shown if wifi may be connected, but 
 * no Internet connection exists or an auto login failed
 */
public class LoginFailedActivity extends Activity {
	
	/**
	 * Static, so one value serves every instance in the process: once set, showExpiryWarning does
	 * nothing until the process starts again.
	 */
	private static boolean expiryWarningShown = false;
	private TextView statusText;
	private ImageView statusIcon;
	private TextView titleText;
	private SignalStrengthView signalStrengthView;
	private TextView suggestionsText;
	private WifiDetailsView wifiDetailsView;
	private Button loginLogoutButton;
	/**
	 * Mode of loginLogoutButton read by callloginlogout: 1 is login, 2 is logout and 3 is
	 * configure. The show/hide button methods below set it.
	 */
	private int loginAction;
	private Switch enableSwitch;
	private DialogHelper dialogHelper;
	private Button buyPremiumButton;
	private AdView bottomAdView;
	/**
	 * While false, refreshWifiStatus may load an ad and then sets this to true. updateAdState sets
	 * it true for premium users so no ad loads, and false otherwise.
	 */
	private boolean adLoaded;
	private Button debugButton;
	/**
	 * Time of the last logout request. showLogoutButton keeps the button disabled for 10 seconds
	 * after it, and 0 means there is no lockout.
	 */
	private long lastLogoutTime = 0;
	private CrashHandler crashHandler;
	private AdController adController = null;
	/**
	 * Created in onCreate, and released and nulled in onDestroy. Its verifySignature result
	 * decides whether ads and the expiry warning apply.
	 */
	private AutoLoginServiceClient premiumChecker = null;

	Handler handler;
	/**
	 * True between onResume and onPause.
	 */
	boolean resumed;

	/**
	 * Each of the three show*Status methods sets the icon, the status line (an SSID or the default
	 * text), the title and the same suggestion text; this one uses the connected title.
	 */
	private void showConnectedStatus(String status) {
		statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_connected3)); 
		statusText.setText(status);
		titleText.setText(R.string.text_login_succeeded_activity_login_failed);
		suggestionsText.setText(R.string.text_login_succeeded_activity_suggestupdatesettings);
	}

	private void showNotApplicableStatus(String status) {
		statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_connectionunapplicable2)); 
		statusText.setText(status);
		titleText.setText("");
		suggestionsText.setText(R.string.text_login_succeeded_activity_suggestupdatesettings);
	}

	/**
	 * Premium users get the ad and the buy button hidden and adLoaded set to true, which stops
	 * refreshWifiStatus from ever loading an ad. Everyone else gets adLoaded set to false, so an
	 * ad loads on a later refresh once the preference flag allows it.
	 */
	private void updateAdState() {
		if ( premiumChecker.verifySignature() ) {
			if ( bottomAdView != null ) {
				adLoaded = true;
				bottomAdView.setEnabled(false);
				bottomAdView.setVisibility(View.GONE);
				buyPremiumButton.setVisibility(View.GONE);
			}
		} else {
			if ( bottomAdView != null ) {
				if ( adController == null ) {
					adController = new AdController(bottomAdView);
				}
				adLoaded = false;
				buyPremiumButton.setVisibility(View.GONE);
				// Clears the load flag so the ad waits until isconnectedadcanbeloaded reads true
				// again. This class only ever writes false to it, and raises
				// connectedstatuscheckrequested instead.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putBoolean("isconnectedadcanbeloaded", false);
				editor.putBoolean("connectedstatuscheckrequested", true);
				editor.apply();
			}
			DebugLog.log("WifiAutoLogin", "Requested for isconnected state as trigger for adload");
		}
	}

	private void showLoginFailedStatus(String status) {
		statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_stat_connectionfailed3)); 
		statusText.setText(status);
		titleText.setText(R.string.text_login_failed_activity_login_failed);
		suggestionsText.setText(R.string.text_login_succeeded_activity_suggestupdatesettings);
	}

	/**
	 * Pauses and hides the ad without touching adLoaded. refreshWifiStatus therefore does not
	 * reload it until updateAdState clears that flag.
	 */
	private void hideAd() {
		if ( bottomAdView != null ) {
			if ( adController != null ) {
				adController.pause();
			}
			bottomAdView.setEnabled(false);
			bottomAdView.setVisibility(View.GONE);
			buyPremiumButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Warns non-premium users when a custom network's stored configuration is old. The warning
	 * appears at most once per process and at most once per 12 hours.
	 */
	private void showExpiryWarning() {
		if ( !expiryWarningShown ) {
			if ( !premiumChecker.verifySignature() ) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				long currentTime = System.currentTimeMillis();
				// 43200000 ms is 12 hours, measured from the timestamp stored when the dialog was
				// last shown; a missing timestamp reads as 0 and passes.
				if ( currentTime - sharedPreferences.getLong("lasttimeexpiredialogreadyshown", 0) > 43200000 ) {
					Set<String> customNetworks = sharedPreferences.getStringSet("customssidlist", null);
					if ( customNetworks != null && customNetworks.size() > 0 ) {
						String[] csnArray = customNetworks.toArray(new String[customNetworks.size()]);
						int no = 0;
						// The loop stops at the first null entry as well as at the end of the
						// array.
						while ( no < csnArray.length && csnArray[no] != null ) {
							long lastRun = sharedPreferences.getLong("customconfig" + csnArray[no], 0);
							// A missing customconfig timestamp reads as 0, so that network always
							// counts as older than 432000000 ms (5 days). The first old network
							// opens the dialog and the loop ends.
							if ( currentTime - lastRun > 432000000 ) {
								expiryWarningShown = true;
								SharedPreferences.Editor editor = sharedPreferences.edit();
								// The timestamp is stored before the dialog opens, so cancelling
								// the dialog still starts the 12-hour pause.
								editor.putLong("lasttimeexpiredialogreadyshown", currentTime);
								editor.apply();
								dialogHelper.showDialog(
										this, 
										getResources().getString(R.string.warningtimeisalmostoverdialogtitle),
										getResources().getString(R.string.warningtimeisalmostoverdialogmessage),
										getResources().getString(R.string.warningtimeisalmostoverdialogok),
										new OpenCustomApsListener(this),
										getResources().getString(R.string.warningtimeisalmostoverdialogcancel),
										new IgnoreDialogListener(this),
										null,
										null,
										false
										);
								break;
							}
							no++;
						}
					}
				}
			} else {
				// Premium users skip the check for the rest of the process.
				expiryWarningShown = true;
			}
		}
	}

	/**
	 * Resetting lastLogoutTime lifts any lockout left by an earlier logout.
	 */
	private void showLoginButton() {
		loginLogoutButton.setVisibility(View.VISIBLE);
		loginLogoutButton.setText(R.string.text_login_failed_activity_button_loginlogout_login);
		loginAction = 1;
		lastLogoutTime = 0;
		loginLogoutButton.setEnabled(true);
	}

	private void showLogoutButton() {
		loginLogoutButton.setVisibility(View.VISIBLE);
		loginLogoutButton.setText(R.string.text_login_failed_activity_button_loginlogout_logout);
		loginAction = 2;
		// Example: after a logout at time T, each refresh before T + 10000 ms shows the button
		// disabled, and the first refresh after that enables it.
		if ( System.currentTimeMillis() - lastLogoutTime < 10000 ) {
			loginLogoutButton.setEnabled(false);
		} else {
			loginLogoutButton.setEnabled(true);
		}
	}

	/**
	 * Keeps lastLogoutTime, so the lockout still applies if the logout button comes back within 10
	 * seconds.
	 */
	private void hideLoginButton() {
		loginLogoutButton.setVisibility(View.GONE);
		loginLogoutButton.setText(R.string.text_login_failed_activity_button_loginlogout_login);
		loginAction = 1;
	}

	private void showConfigureButton() {
		loginLogoutButton.setVisibility(View.VISIBLE);
		loginLogoutButton.setText(R.string.text_login_failed_activity_button_loginlogout_configure);
		loginAction = 3;
		lastLogoutTime = 0;
		loginLogoutButton.setEnabled(true);
	}

	/**
	 * Synchronized on the activity, so overlapping calls run one after another. Each call reads
	 * everything again from preferences and WifiManager and rewrites the status, button, signal
	 * and details views, so it can be called repeatedly.
	 */
	final synchronized void refreshWifiStatus() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if ( !adLoaded ) {
			// The ad is loaded only once this flag reads true; updateAdState writes it false.
			if ( sharedPreferences.getBoolean("isconnectedadcanbeloaded", false) ) {
				DebugLog.log("WifiAutoLogin", "Ad requested to load");
				adLoaded = true;
				bottomAdView.setVisibility(View.VISIBLE);
				bottomAdView.setEnabled(true);
				if ( adController == null ) {
					adController = new AdController(bottomAdView);
				}
				// 4567 is the request code that onActivityResult forwards back to adController.
				adController.loadAd(this, 4567);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Countdown of ad loads. Starting from 5, it drops by one on each load; the load
				// that finds 0 resets it to 5 and shows the buy-premium button if the first ad was
				// more than 259200000 ms (3 days) ago. Example: loads 1 to 5 take it from 5 to 0,
				// and load 6 resets it and checks the age.
				int timeToShowAdInMain = sharedPreferences.getInt("wifiautologintimetoshowadmain", 5);
				long firstTimeToShowAdInMain = sharedPreferences.getLong("wifiautologinfirsttimeshown", 0);
				if ( firstTimeToShowAdInMain == 0 ) {
					firstTimeToShowAdInMain = System.currentTimeMillis();
					editor.putLong("wifiautologinfirsttimeshown", firstTimeToShowAdInMain);
				}
				if ( timeToShowAdInMain > 0 ) {
					timeToShowAdInMain--;
				} else {
					timeToShowAdInMain = 5;
					if ( System.currentTimeMillis() - firstTimeToShowAdInMain > 259200000 ) {
						buyPremiumButton.setVisibility(View.VISIBLE);
					}
				}
				editor.putInt("wifiautologintimetoshowadmain", timeToShowAdInMain);
				editor.apply();
			} else {
				DebugLog.log("WifiAutoLogin", "Not connected, won't load Ad yet.");
			}
		}
		boolean connectedStatus = sharedPreferences.getBoolean("connectedstatus", false);
		boolean wifiAutoLoginOnOff = sharedPreferences.getBoolean("enablewifiautologin_switch", true);
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String wifiInfoString = "SSID: ";
		String bssidInfoString = "BSSID: ";
		String ipInfoString = "IP: ";
		String rssiInfoString = "RSSI: ";
		String macInfoString = "MAC: ";
		WifiInfo wifiInfo = null;
		String strippedSsid = null;
		if ( wifiManager != null ) {
			wifiInfo = wifiManager.getConnectionInfo();
			if ( wifiInfo != null ) {
				String ssid = wifiInfo.getSSID();

				if ( ssid != null ) {
					strippedSsid = AutoLoginHelper.stripQuotes(ssid);
					// The platform reports "<unknown ssid>" when no SSID is available. Treating it
					// as null sends the method to the not-applicable branch below.
					if ( !strippedSsid.equals("<unknown ssid>") ) {
						wifiInfoString += strippedSsid;
					} else {
						strippedSsid = null;
					}
				}
				String bSSID = wifiInfo.getBSSID();
				if ( bSSID != null ) {
					bssidInfoString += bSSID;
				}
				// getIpAddress packs the IPv4 address with the first octet in the lowest byte, so
				// the loop takes bytes from the low end. Example: 0x0101A8C0 gives 192, 168, 1, 1,
				// printed as 192.168.1.1. A value of 0 leaves the line as just its label.
				int ipAddress = wifiInfo.getIpAddress();
				if ( ipAddress != 0 ) {
					String strIpAddress = "";
					for ( int j = 0; j < 4; j++ ) {
						// Masking with 0xff keeps each octet in 0..255, even though >> carries the
						// sign bit into the upper bytes.
						int thisVal = ipAddress & 0xff;
						ipAddress = ipAddress >> 8;
						if ( j > 0 ) {
							strIpAddress += "." + Integer.toString(thisVal);
						}
						else {
							strIpAddress = Integer.toString(thisVal);
						}
					}
					ipInfoString += strIpAddress;
				}
				String macAddress = wifiInfo.getMacAddress();
				if ( macAddress != null ) {
					macInfoString += macAddress;
				}
			}
		}
		// rssi stays 0 when no SSID is known, so the signal view then shows the lowest level.
		int maxSteps = signalStrengthView.getMaxSteps();
		int rssi = 0;
		if ( strippedSsid != null ) {
			rssi = wifiInfo.getRssi();
			rssiInfoString +=  Integer.toString(rssi) + "dBm";
			// Converts dBm into maxSteps + 1 levels, 0 to maxSteps, matching the range passed to
			// setLevel below.
			rssi = WifiManager.calculateSignalLevel(rssi, maxSteps + 1);
			// Check built-in networks...
			boolean knownNetworkHasConfig = false;

			// Each built-in network counts only while its
			// checkbox and the global switch are both on, and it matches with or without quotes.
			for ( int inx = 0; inx < AutoLoginHelper.networkNames.length; ++inx ) {
				if ( sharedPreferences.getBoolean(AutoLoginHelper.checkboxKeys[inx], false) &&
						wifiAutoLoginOnOff ) {
					if ( strippedSsid.equals(AutoLoginHelper.networkNames[inx]) ||
							strippedSsid.equals("\"" + AutoLoginHelper.networkNames[inx] + "\"") ) {
						knownNetworkHasConfig = true;
						if ( connectedStatus ) {
							showConnectedStatus(strippedSsid);
						} else {
							showLoginFailedStatus(strippedSsid);
						}
						break;
					}
				}
			}

			// Set when the login/logout button has been set up
			boolean buttonShown = false;

			// check custom
			if ( !knownNetworkHasConfig ) {
				// Custom networks are checked only if no built-in network matched. A matching
				// custom SSID with login enabled and the switch on gets a connected or failed
				// status; a logout button is added only if a custom logout procedure is stored.
				// With login disabled but the switch on, it gets a login button and keeps the
				// not-applicable status. The first match ends the loop.
				Set<String> customNetworks = sharedPreferences.getStringSet("customssidlist", null);

				if ( customNetworks != null ) {
					Iterator<String> iterator = customNetworks.iterator();
					while ( iterator.hasNext() ) {
						String value = iterator.next();
						if ( strippedSsid.equals(value) ) {
							boolean isCustomLoginReady = sharedPreferences.getBoolean("customloginto" + value, false);
							isCustomLoginReady = isCustomLoginReady && wifiAutoLoginOnOff;
							if ( isCustomLoginReady ) {
								knownNetworkHasConfig = true;
								if ( connectedStatus ) {
									showConnectedStatus(strippedSsid);
									boolean hasCustomLogoutProcedure = sharedPreferences.getBoolean("customlogoutprocedure" + value, false);
									if ( hasCustomLogoutProcedure ) {
										showLogoutButton();
										buttonShown = true;
									}
								} else {
									showLoginFailedStatus(strippedSsid);
									knownNetworkHasConfig = true;
								}
							} else {
								if ( wifiAutoLoginOnOff ) {
									showLoginButton();
									buttonShown = true;
								}
							}
							break;
						}
					}
				}
			}

			if ( !buttonShown ) {
				// Check if we don't have a config, but still should...
				if ( sharedPreferences.getBoolean("WifiNetworktobeconfigured", false) ) {
					// The configure button appears only when the network waiting for configuration
					// is the one connected now. callloginlogout then opens ManageCustomAPsActivity
					// for it.
					String desiredSsid = sharedPreferences.getString("currentactionpoint", "null");
					if ( strippedSsid.equals(desiredSsid) ) {
						buttonShown = true;
						showConfigureButton();
					}
				}
			}

			// Built-in networks never set buttonShown, so for them the button is hidden unless the
			// configure case applied.
			if ( !buttonShown ) {
				hideLoginButton();
			}

			if ( !knownNetworkHasConfig ) {
				// A network whose name is literally "null" is shown with the default access-point
				// text instead.
				if ( strippedSsid.equals("null")) {
					showNotApplicableStatus(getResources().getString(R.string.text_default_actionpoint));
				} else {
					showNotApplicableStatus(strippedSsid);
				}
			}
		} else {
			// With no usable SSID, the button is hidden and the default text is shown.
			hideLoginButton();
			showNotApplicableStatus(getResources().getString(R.string.text_default_actionpoint));
		}
		signalStrengthView.setLevel(maxSteps, rssi);
		// This order sets the order of lines in the details view; fields the platform did not
		// supply keep only their label.
		String[] infoLines = {
				wifiInfoString,
				bssidInfoString,
				ipInfoString,
				macInfoString,
				rssiInfoString
		};
		wifiDetailsView.setDetails(getResources().getString(R.string.text_login_failed_activity_DetailsTitle), infoLines);
	}

	protected void openPrivacyPolicy() {
		Intent privacyPolicyIntent = new Intent(this, PrivacyPolicyActivity.class);
		startActivity(privacyPolicyIntent);
	}

	protected void showAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.aboutdialog_message).setTitle(R.string.aboutdialog_title);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Only opens a confirmation dialog; the positive answer is handled by
	 * BuyPremiumConfirmListener.
	 */
	public void callBuyPremiumKey(View view) {
		dialogHelper.showDialog(
				this, 
				getResources().getString(R.string.warningbeforebuyingpremiumkeydialogtitle),
				getResources().getString(R.string.warningbeforebuyingpremiumkeydialogmessage),
				getResources().getString(R.string.warningbeforebuyingpremiumkeydialogok),
				new BuyPremiumConfirmListener(this),
				getResources().getString(R.string.warningbeforebuyingpremiumkeydialogcancel),
				new CancelDialogListener(this),
				null,
				null,
				false
				);		
	}

	public void callCustomWifiConfig(View view) {
		Intent customWifiIntent = new Intent(this, CollectingAPData.class);
		startActivity(customWifiIntent);
	}

	public void callDebugAction(View view) {
	}

	public void callHelp(View view) {
		Intent helpIntent = new Intent(this, WifiAutoLoginHelpActivity.class);
		startActivity(helpIntent);
	}

	/**
	 * Asks the service to reconnect and confirms with a short toast.
	 */
	public void callReconnect(View view) {
		WifiAutoLoginMyIntentService.requestReconnect(this);
		Toast
		.makeText(this, getResources().getString(R.string.text_login_failed_activity_toast_reconnect), Toast.LENGTH_SHORT)
		.show();
	}

	public void callSettings(View view) {
		Intent intent = new Intent(this, WifiAutoLoginSettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Stores the switch state under the key that refreshWifiStatus and onResume read, then
	 * requests a reconnect.
	 */
	public void callSwitchChanged(View view) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("enablewifiautologin_switch", enableSwitch.isChecked());
		editor.apply();
		
		WifiAutoLoginMyIntentService.requestReconnect(this);
	}

	public void callWifiSettings(View view) {
		Intent intentWifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(intentWifiSettings);		
	}

	/**
	 * Acts on the mode left by the last refresh, for the SSID read now. Nothing happens without a
	 * current SSID, and modes 1 and 2 act only on custom networks. Mode 3 opens
	 * ManageCustomAPsActivity with the SSID as an extra, which starts reconfiguration on its first
	 * resume.
	 */
	public void callloginlogout(View view){
		// Check current SSID and log in
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		String strippedSsid = AutoLoginHelper.getCurrentSsid(this);
		if ( strippedSsid != null ) {
			// Bring up configure activity
			if ( loginAction == 3 ) {
				Intent manageIntent = new Intent(this, ManageCustomAPsActivity.class);
				manageIntent.putExtra("com.norvator.tools.wifiautologin.extraconfiguressid", strippedSsid);
				startActivity(manageIntent);					
			} else {
				if ( AutoLoginHelper.isCustomSsid(strippedSsid, this) ) {
					if ( loginAction == 1 ) {
						// Enables custom login for this SSID, lets updateAdState reset the ad
						// flags, then asks for a reconnect.
						editor.putBoolean("customloginto" + strippedSsid, true);
						editor.apply();
						updateAdState();
						WifiAutoLoginMyIntentService.requestReconnect(this);
					} else if ( loginAction == 2 ) {
						// Hides the ad and stamps lastLogoutTime before requesting the logout, so
						// any refresh in the next 10 seconds shows the logout button disabled. The
						// dialog's two listeners differ only in their boolean argument.
						hideAd();
						lastLogoutTime = System.currentTimeMillis();
						WifiAutoLoginMyIntentService.requestLogout(this, strippedSsid);
						dialogHelper.showDialog(
								this, 
								strippedSsid + getResources().getString(R.string.text_login_failed_activity_dialog_relogin_title),
								getResources().getString(R.string.text_login_failed_activity_dialog_relogin_message) + " " + strippedSsid,
								getResources().getString(R.string.text_login_failed_activity_dialog_relogin_buttonpos),
								new ReconnectLoginDialogListener(this, strippedSsid, true),
								getResources().getString(R.string.text_login_failed_activity_dialog_relogin_buttonneg),
								new ReconnectLoginDialogListener(this, strippedSsid, false),
								null,
								null,
								false
								);
					}
				}
			}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   		// Only results for the ad request code 4567 used in refreshWifiStatus are forwarded.
   		if ( requestCode == 4567 && adController != null ) {
   			adController.handleActivityResult(requestCode, resultCode, data);
    	}
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Binds the views and creates the helpers that other methods use without null checks. This
		// must run before onResume. The switch listener is attached here, so the setChecked call
		// in onResume reaches it.
		super.onCreate(savedInstanceState);
		crashHandler = new CrashHandler(this);
		DebugLog.setDebugEnabled(false);
		setContentView(R.layout.activity_login_failed);
		if ( premiumChecker == null ) {
			premiumChecker = new AutoLoginServiceClient(this);
		}
		dialogHelper = new DialogHelper();
		statusIcon = (ImageView) findViewById(R.id.imageView1);
		statusText = (TextView) findViewById(R.id.textView4);
		titleText = (TextView) findViewById(R.id.textView1);
		bottomAdView = (AdView) findViewById(R.id.adViewBottom);
		adController = new AdController(bottomAdView);
		signalStrengthView = (SignalStrengthView) findViewById(R.id.ViewSignalStrength);
		suggestionsText = (TextView) findViewById(R.id.textViewSuggestions);
		wifiDetailsView = (WifiDetailsView) findViewById(R.id.WifiDetailsView);
		loginLogoutButton = (Button) findViewById(R.id.buttonloginlogout);
		loginAction = 1;
		buyPremiumButton = (Button) findViewById(R.id.buttonsuggestbuyPremiumKey);
		enableSwitch = (Switch) findViewById(R.id.switchOnOff);
		enableSwitch.setOnCheckedChangeListener(new WifiSwitchListener(this));
		debugButton = (Button) findViewById(R.id.buttondebug);
		// The debug button is always hidden.
		debugButton.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login_failed, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// The checker is nulled after release; a new instance creates its own in onCreate.
		premiumChecker.release();
		premiumChecker = null;
		if ( adController != null ) {
			adController.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result;
		// Settings and help reuse the button handlers with a null view, which they ignore.
		switch ( item.getItemId() ) {
		case R.id.action_settings:
			callSettings(null);
			result = true;
			break;
		case R.id.action_help:
			callHelp(null);
			result = true;
			break;
		case R.id.action_wifiautologinabout:
			showAboutDialog();
			result = true;
			break;
		case R.id.action_wifiautologinprivacypolicy:
			openPrivacyPolicy();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onPause() {
		// Pauses the ad and dismisses any dialog before the activity leaves the foreground.
		hideAd();
		dialogHelper.dismissDialog();
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs before the first refresh so the ad flags are set before refreshWifiStatus reads
		// them.
		updateAdState();
		resumed = true;
		refreshWifiStatus();
		// A new Handler is created on each resume, and the refresh task is posted with a
		// one-second delay.
		handler = new Handler();
		handler.postDelayed(new LoginFailedRefreshTask(this), 1000);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean wifiAutoLoginOnOff = sharedPreferences.getBoolean("enablewifiautologin_switch", true);
		// Syncs the switch with the stored value. CompoundButton calls the WifiSwitchListener only
		// if this changes the checked state.
		enableSwitch.setChecked(wifiAutoLoginOnOff);
		
		WifiAutoLoginMyIntentService.requestReconnect(this);
		
		// Runs last, after the status has been drawn.
		showExpiryWarning();
	}

	@Override
	public void onStop() {
		// Stops the ad controller when the activity is no longer visible; onDestroy later destroys
		// it.
		if ( adController != null ) {
			adController.stop();
		}
		super.onStop();
	}

}

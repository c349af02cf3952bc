/*
 * Runs the Wi-Fi auto-login work on an IntentService worker thread. The static request and notify
 * methods pack an action string and extras into an intent, and onHandleIntent dispatches each
 * intent, one at a time, to a private handler. The main path is handleConnectStatus. It matches
 * the current SSID against AutoLoginHelper's predefined networks and the preference set
 * customssidlist, attempts the login, and counts successes and failures. It then updates the
 * single status notification and arms or cancels a one-minute repeating alarm, whose checks come
 * back in through reconnect. All state is shared through the default SharedPreferences, so flags
 * written by one intent steer the handling of later ones and survive restarts. Along the way the
 * service expires unused custom networks, queues a usage report at most every two days and sends
 * queued mails once connectivity is known.
 */
package com.norvator.tools.wifiautologin;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.norvator.common.logging.DebugLog;

import java.util.List;
import java.util.Set;

/**
 * Background service handling Wi-Fi connection changes: automatic login to configured networks,
 * status notifications, background checks and the queue of mails.
 */
public class WifiAutoLoginMyIntentService extends IntentService {
	
	/**
	 * Created in onCreate and released and cleared in onDestroy; its verifySignature() result
	 * gates the expiry check and decides when the status notification is cancelled.
	 */
	private AutoLoginServiceClient notifier = null;

	/**
	 * Assigned a new CrashHandler in every onCreate and kept for the lifetime of the service
	 * instance.
	 */
	private CrashHandler crashHandler;
	
	private static boolean running = false;
	
    private static Handler handler = new Handler();
    
	/**
	 * The name passed to IntentService names its worker thread; DebugLog is switched off each time
	 * an instance is constructed, before any intent is handled.
	 */
	public WifiAutoLoginMyIntentService() {
		super("WifiAutoLoginMyIntentService");
		DebugLog.setDebugEnabled(false);
	}
	
	/**
	 * Builds and posts a notification under notification_id, replacing any notification already
	 * posted with that id; ongoing notifications cannot be swiped away, while the others cancel
	 * themselves when tapped.
	 */
	private void showNotification(int iconId,String title,String content, int notification_id,boolean ongoing_event,Intent launchEventIntent) {
	    android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this) 
	    	    .setSmallIcon(iconId)
	    	    .setContentTitle(title)
	    	    .setContentText(content)
	    	    .setOngoing(ongoing_event)
	    	    .setAutoCancel(!ongoing_event)
	    	    .setWhen(0L);
	    
	    // Request code 0 with FLAG_UPDATE_CURRENT means launch intents that compare equal reuse
	    // one PendingIntent, which is updated rather than duplicated.
	    PendingIntent actionEventIntent = PendingIntent.getActivity(this,0,launchEventIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	    builder.setContentIntent(actionEventIntent);
	    	    
	    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    Notification notification = builder.getNotification();
	    manager.notify(notification_id, notification);
	}


	/**
	 * Like the other static request methods, this only queues an intent; the work happens later on
	 * the worker thread, and the action string must match the one tested in onHandleIntent
	 * exactly.
	 */
	public static void requestReconnect( Context context ) {
		Intent intent = new Intent(context, WifiAutoLoginMyIntentService.class);
		intent.setAction("com.norvator.tools.wifiautologin.action.RECONNECT");
		context.startService(intent);		
	}
	
	
	/**
	 * Queues the new supplicant state for handleSupplicantState.
	 */
	public static void notifySupplicantChanged( Context context, SupplicantState supplicantStateChanged ) {
		
		Intent intent = new Intent(context, WifiAutoLoginMyIntentService.class);
		intent.setAction("com.norvator.tools.wifiautologin.ACTION_SUPPLICANTCHANGED");
		// The cast selects the Parcelable overload of putExtra, so onHandleIntent can read the
		// value back with getParcelableExtra.
		intent.putExtra("com.norvator.tools.wifiautologin.extra.supplicantstatus", (Parcelable)supplicantStateChanged);
		context.startService(intent);
	}
	
	
	/**
	 * Queues a logout request for the given SSID; logoutNetwork acts only if that SSID is a custom
	 * network and is the one currently connected.
	 */
	public static void requestLogout(Context context,String ssid) {
		Intent intent = new Intent(context, WifiAutoLoginMyIntentService.class);
		intent.setAction("com.norvator.tools.wifiautologin.ACTION_LOGOUT");
		intent.putExtra("com.norvator.tools.wifiautologin.extra.LOGOUTSSID", ssid);
		context.startService(intent);		
	}

	/**
	 * The byAndroidSystem flag decides whether the login attempt is counted in the success and
	 * failure statistics; reconnect always passes false.
	 */
	public static void notifyConnectStatus(Context context, boolean connectstatus, String bssid,String ssid,boolean byAndroidSystem) {
		Intent intent = new Intent(context, WifiAutoLoginMyIntentService.class);
		intent.setAction("com.norvator.tools.wifiautologin.action.CONNECTSTATUS");
		intent.putExtra("com.norvator.tools.wifiautologin.extra.CONNECTSTATUS", connectstatus);
		intent.putExtra("com.norvator.tools.wifiautologin.extra.BSSID", bssid);
		intent.putExtra("com.norvator.tools.wifiautologin.extra.SSID",ssid);
		intent.putExtra("com.norvator.tools.wifiautologin.extra.EXTRA_FROMSYSTEM",byAndroidSystem);
		context.startService(intent);		
	}
	

	/**
	 * Does nothing while the enablewifiautologin_switch preference is off. Otherwise it records in
	 * reactonscanningresults whether onScanResultsAvailable should act on the next scan results.
	 */
	private void handleSupplicantState(SupplicantState supplicantStateChanged) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean performactions = pref.getBoolean("enablewifiautologin_switch",false);
		
		if ( performactions ) {
			SharedPreferences.Editor editor = pref.edit();
			// The flag is set to true only when the state is SCANNING and a WifiManager is
			// available; every other state clears it, so only scans started here are acted on.
			if ( supplicantStateChanged.compareTo(SupplicantState.SCANNING) == 0 ) {
				WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);	
				if ( wm != null ) {
					wm.startScan();
					editor.putBoolean(
							"reactonscanningresults", true);
				}
			} else
				editor.putBoolean(
						"reactonscanningresults", false);
			editor.apply();
		}
	}


	/**
	 * Handles a connect or disconnect event and decides the login flow, the notification shown and
	 * whether the minute-by-minute background check runs.
	 */
	private void handleConnectStatus(boolean connectstatus, String bssid, String ssid, boolean byAndroidSystem) {
		
		DebugLog.log("WifiAutoLogin", "Starting ActionConnectStatus: SSID: "+ssid+" ; connectstatus: "+connectstatus);
		// Expiry and report work run first, so counters reset by sendReport are already zero in
		// memory when this method reads them below.
		checkCustomNetworkExpiry();
		
		sendReport();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		boolean enableautologin = pref.getBoolean("enablewifiautologin_switch",false);

		// All writes in this method go through this one editor; each apply commits everything
		// written so far.
		editor.putBoolean("isconnected",false);
		
		// Read before any writes, so the value reflects the request as it stood when this event
		// started.
		boolean connected_status_check_requested = pref.getBoolean("connectedstatuscheckrequested", false);
		if (connectstatus == true) {
			if ( ssid != null ) {
				// The "<unknown ssid>" placeholder is handled like a missing SSID and takes the
				// no-SSID branch below.
				String ssid_strip = AutoLoginHelper.stripQuotes(ssid);
				if ( ssid_strip.equals("<unknown ssid>") )
					ssid = null;
			}
			
			boolean performLogin = false;
			// Set when connectivity has already been probed for this connection
			boolean alreadyprobed = false;
			
			if ( ssid != null ) {
					
				String ssid_strip = AutoLoginHelper.stripQuotes(ssid);
					
				DebugLog.log("WifiAutoLogin", "SSID: "+ssid_strip);
				// The quote-stripped SSID is stored as the current action point for the
				// notification and dialog screens.
				editor.putString("currentactionpoint", ssid_strip );
				editor.putBoolean("WifiNetworktobeconfigured", false);
				boolean alreadyhandled = false;
				// Only probe for a redirect when the network is neither predefined nor custom
				boolean checkforredirect = true;
				boolean checkneeded = false;
				// Index ap selects the same network in networkNames, checkboxKeys, successKeys,
				// failureKeys, strategies, confirmedKeys and wifiConfigs, so all of these
				// arrays must keep the same order and length. A matching name
				// stops the search even when login is not enabled for it.
				for(int ap=0;ap<AutoLoginHelper.networkNames.length;ap++) {
					if (ssid_strip.equals(AutoLoginHelper.networkNames[ap])) {
						checkforredirect = false;
						checkneeded = pref.getBoolean(AutoLoginHelper.checkboxKeys[ap], false);
						checkneeded = checkneeded && enableautologin;
						if ( checkneeded ) {	
							alreadyhandled = true;
							
							if ( connectPredefinedNetwork(ap) ) {
								
								performLogin = true;
								// Counters move only for events passed in with byAndroidSystem
								// true, so repeated background checks through reconnect do not
								// inflate them.
								if ( byAndroidSystem ) {
									long foundsuccess = pref.getLong(AutoLoginHelper.successKeys[ap], 0);
									editor.putLong(AutoLoginHelper.successKeys[ap], foundsuccess+1);	
								}

								// Committed before the notification is posted, so anything reading
								// connectedstatus afterwards sees the outcome.
								editor.putBoolean("connectedstatus", true);
								editor.apply();

								notifyConnected(ssid_strip);
							} else {
								
								if ( byAndroidSystem ) {
									long foundfailure = pref.getLong(AutoLoginHelper.failureKeys[ap], 0);
									editor.putLong(AutoLoginHelper.failureKeys[ap], foundfailure+1);
								}
								
								editor.putBoolean("connectedstatus", false);
								editor.apply();
								
								notifyFailed(ssid_strip);
							}
							// The background check is armed after both success and failure, so the
							// login state is re-evaluated every minute while on a handled network.
							setBackgroundCheck(true);
						}
						break;
					}
				}
				// This is the same default preference file as pref.
				SharedPreferences defaultpref = PreferenceManager.getDefaultSharedPreferences(this);
				if ( !alreadyhandled ) {
					Set<String> currentssidlist=defaultpref.getStringSet("customssidlist", null);
					if ( currentssidlist != null ) {
						for(String ssid_check : currentssidlist) {
							if (ssid_strip.equals(ssid_check)) {
								
								checkforredirect = false;
								
								// A one-shot customlogintoafterreconnect flag is promoted to
								// customloginto on a system-reported connect. Because apply
								// updates the in-memory preferences at once, the check just below
								// already sees the new value.
								if ( byAndroidSystem ) {
									if ( defaultpref.getBoolean("customlogintoafterreconnect"+ssid_strip, false) ) {
										editor.putBoolean("customlogintoafterreconnect"+ssid_strip, false);
										editor.putBoolean("customloginto"+ssid_strip, true);
										editor.apply();
									}
								}	

								if (defaultpref.getBoolean("customloginto"+ssid_check, false) && enableautologin) {
									
									alreadyhandled = true;

									if ( tryCustomLogin(ssid_check) ) {
										if ( byAndroidSystem ) {
											long foundsuccess = pref.getLong("customrecordedsucces"+ssid_strip, 0);
											editor.putLong("customrecordedsucces"+ssid_strip, foundsuccess+1);
										}

										editor.putBoolean("connectedstatus", true);
										editor.apply();
										
										notifyConnected(ssid_strip);
										performLogin = true;
									} else {

										if ( byAndroidSystem ) {
											long foundfailure = pref.getLong("customrecordedfailure"+ssid_strip, 0);
											editor.putLong("customrecordedfailure"+ssid_strip, foundfailure+1);
										}

										editor.putBoolean("connectedstatus", false);
										editor.apply();

										notifyFailed(ssid_strip);
									}
									setBackgroundCheck(true);
								}
								break;
							}
						}
					}
				}

				// This is the fallback for an SSID that matched nothing, or matched a network
				// whose login is disabled. The notification turns neutral, the reconnect flags are
				// cleared and the background check is stopped.
				if ( !alreadyhandled ) {
					notifyUnapplicable(ssid_strip);
					editor.putBoolean("connectedstatus", false);
					editor.putBoolean("alreadycalledtoreconnect",false);
					editor.putBoolean("tryenabledisablewifinexttime",false);	
					editor.apply();
					
					setBackgroundCheck(false);
					
					// The probe runs only for SSIDs that are neither predefined nor custom. If
					// connectivity fails, the configure notification replaces the neutral one,
					// since both use id 1.
					if ( checkforredirect && !ssid_strip.equals(""))  {
						performLogin = AutoLoginHelper.probeConnectivity(null, null,false,null).success;
						if ( !performLogin ) {
							// No connectivity: ask the user to configure this network
							editor.putBoolean("WifiNetworktobeconfigured", true);
							editor.apply();
							notifyConfigure(ssid_strip);
						}
						// Indicate that we can leave the handling of "checking for connected" for now
						alreadyprobed = true;
					}
				}
			} else {
				editor.putString("currentactionpoint", "null");
				editor.putBoolean("WifiNetworktobeconfigured", false);
				editor.putBoolean("connectedstatus", false);
				editor.putBoolean("alreadycalledtoreconnect",false);
				editor.putBoolean("tryenabledisablewifinexttime",false);
				editor.apply();
				updateNotificationIcon();
				setBackgroundCheck(false);
			}
			
			// The only point where we use this variable
			if ( connected_status_check_requested) {
				DebugLog.log("WifiAutoLogin","Checking whether connected...");
				// Only probe if the login did not succeed and connectivity has not been probed yet
				if ( !performLogin && !alreadyprobed )
					performLogin = AutoLoginHelper.probeConnectivity(null, null,false,null).success;
				// A positive result from the login, the earlier probe or this probe sets
				// isconnectedadcanbeloaded and clears the request, so later events skip this
				// probe; a negative result leaves the request pending.
				if ( performLogin ) {
					// We indicated that we are connected
					editor.putBoolean("isconnectedadcanbeloaded",true);
					editor.putBoolean("connectedstatuscheckrequested",false);
					editor.apply();
					DebugLog.log("WifiAutoLogin","Indicated to be connected.");
				} else
					DebugLog.log("WifiAutoLogin","Indicated not to be connected.");
			}
			
			// A successful login counts as known connectivity, so the mail queue can be sent
			// without an extra probe.
			checkMailQueue(performLogin);
			
		} else {
			
			// On a disconnect, the same reset as the no-SSID branch applies, and the background
			// alarm is cancelled.
			updateNotificationIcon();
			editor.putString("currentactionpoint", "null");
			editor.putBoolean("connectedstatus", false);
			editor.putBoolean("alreadycalledtoreconnect",false);
			editor.putBoolean("tryenabledisablewifinexttime",false);
			editor.apply();
			setBackgroundCheck(false);
			DebugLog.log("WifiAutoLogin","Service: Wifi is NOT connected");
		}
		
		// Commits any pending writes. When auto-login is enabled, a CHECKENABLEDNETWORKS intent is
		// then queued, and the IntentService handles it only after this intent returns.
		editor.apply();
		
		// Finally check the enabled networks
		if ( enableautologin ) 
			requestCheckEnabledNetworks(this);
		
	}


	/**
	 * Convenience method: Check the queue of mails, and see, whether there are mails that have to be send
	 * 
	 * @param knownConnected whether connectivity is already known to be established
	 * @return whether connectivity is established
	 */
	private boolean checkMailQueue(boolean knownConnected) {
		DebugLog.log("WifiAutoLogin","Starting MailQueue check");
		int countQueuedMails = MailQueue.countQueuedMails(this);

		// For example, with 3 queued mails and knownConnected false, a probe runs; on success the
		// mails are sent and true is returned. With 0 mails, knownConnected is returned unchanged
		// and no probe runs.
		if ( countQueuedMails > 0 ) {
			DebugLog.log("WifiAutoLogin","Number of mails in Queue: "+countQueuedMails);
			// We might want to check whether there is actual connectivity or not
			boolean connected = knownConnected;
			if ( !connected )
				connected = AutoLoginHelper.probeConnectivity(null, null,false,null).success;
			if ( connected ) {
				DebugLog.log("WifiAutoLogin","Connected. Will start sending mails.");
				MailQueue.sendQueuedMails(this);
			} else
				DebugLog.log("WifiAutoLogin","Not Connected: Cannot send mails.");
			return connected;
		} else { 
			DebugLog.log("WifiAutoLogin","No mails in the Queue.");
			return knownConnected;
		}
	}
	

	/**
	 * Checks whether custom networks have not been used for a long time,
	 * reminds the user of those and removes expired ones
	 */
	private void checkCustomNetworkExpiry() {
		// The whole expiry check is skipped when notifier.verifySignature() returns true.
		if ( notifier.verifySignature() )
			return;

		SharedPreferences defaultpref = PreferenceManager
				.getDefaultSharedPreferences(this);
		Set<String> currentssidlist = defaultpref.getStringSet("customssidlist", null);

		// Logic for checks on auto-expiration of custom networks
		if (currentssidlist != null) {
			for (String ssid : currentssidlist) {
				// Check custom expiration date
				long lasttimeused = defaultpref.getLong("customconfig"+ssid, 0);
				// The age is derived from the customconfig timestamp. A missing entry reads as 0,
				// so its age is the full epoch time, and such a network is removed.
				long timetolastuse = (System.currentTimeMillis()-lasttimeused);
				// 5 days is 432,000,000 ms and 7 days is 604,800,000 ms; both fit in int. For
				// example, 6 days unused gives a reminder, and 8 days unused removes the network.
				// The break stops the loop after one removal, so the rest wait for later calls.
				if (timetolastuse > 1000*60*60*24*5) { //if unused for more than 5 days: show a reminder (once a day)
					if ( timetolastuse > 1000*60*60*24*7 ) { // if unused for more than 7 days: remove
						// remove those networks
						AutoLoginHelper.removeCustomNetwork(
								this,ssid);
						// We removed a network, the rest will be handled next time...
						break;
					}
					// lasttimeused is reused here for the time of the last reminder. That
					// timestamp is shared by all custom networks, so at most one reminder is shown
					// per 86,400,000 ms, whichever network triggered it.
					lasttimeused = defaultpref.getLong("lasttimeshowncustomexpirenotification", 0);
					if ( System.currentTimeMillis() - lasttimeused > 1000*60*60*24 ) {
						// The timestamp is stored before the notification is shown; the reminder
						// uses id 2, so it does not replace the status notification with id 1.
						SharedPreferences.Editor editor = defaultpref.edit();
						editor.putLong("lasttimeshowncustomexpirenotification", System.currentTimeMillis());
						editor.apply();
						// On everyday at most, indicate to the user, that he should log in to one of the networks which has not been used in a long time.
						showNotification(R.drawable.ic_stat_connectionunapplicable2,
								getResources().getString(R.string.text_notificationexpiretitle),
								getResources().getString(R.string.text_notificationexpire), 2, false, new Intent(this, ManageCustomAPsActivity.class));
					}
				}
			}
		}
	}
	
	/**
	 * Queues an intent whose handler acts only if handleSupplicantState had set
	 * reactonscanningresults.
	 */
	public static void requestScanResultsAvailable(Context context) {
		Intent intent = new Intent(context, WifiAutoLoginMyIntentService.class);
		intent.setAction("com.norvator.tools.wifiautologin.action.SCANRESULTSAVAILABLE");
		context.startService(intent);		
	}

	
	/**
	 * Index ap_ID selects the strategy and the confirmed key of the same predefined network.
	 * Success marks that network as confirmed and clears both reconnect flags in a separate
	 * editor.
	 */
	private boolean connectPredefinedNetwork( int ap_ID ) {
		
		boolean loginsuccess = AutoLoginHelper.strategies[ap_ID].attemptLogin(ap_ID, this , this, null);

		SharedPreferences defaultpref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = defaultpref.edit();
		
		if ( loginsuccess ) {
			editor.putBoolean(AutoLoginHelper.confirmedKeys[ap_ID], true);
			// When successful, we set the already called to reconnect false,
			// won't toggle wifi state the next time
			editor.putBoolean("alreadycalledtoreconnect",false);
			editor.putBoolean("tryenabledisablewifinexttime",false);
			editor.apply();	
		}
		return loginsuccess;
	}
	
	
	/**
	 * Arms or cancels a one-minute repeating alarm that broadcasts the ACTION_BACKGROUNDCHECK
	 * action, and records the state in backgroundcheckrunning. It is synchronized, so two callers
	 * on one instance cannot interleave the read-check-arm sequence.
	 */
	private synchronized boolean setBackgroundCheck(boolean enablebackgoundcheck) {

		SharedPreferences defaultpref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = defaultpref.edit();
		
		// The persisted flag stops the alarm from being re-armed on every call while it is already
		// running.
		boolean alreadyenabled = defaultpref.getBoolean("backgroundcheckrunning", false);
		
		if ( enablebackgoundcheck ) {
			// Only set it again, if not yet activated...
			if ( !alreadyenabled ) {
				AlarmManager alarmManager = (AlarmManager) this
						.getSystemService(Context.ALARM_SERVICE);
				
				// The fixed request code 54321 and the same action are used in both branches. The
				// PendingIntent built for cancelling therefore matches the one used for arming.
				PendingIntent alarmIntent = PendingIntent.getBroadcast(
						this,
						54321,
						new Intent("com.norvator.tools.wifiautologin.ACTION_BACKGROUNDCHECK"),
						PendingIntent.FLAG_UPDATE_CURRENT
					);
				
				if (alarmIntent != null) {
					// RTC alarms do not wake the device. The first broadcast comes 60,000 ms from
					// now, then one every 60,000 ms.
					alarmManager.setRepeating(
						AlarmManager.RTC,
						System.currentTimeMillis() + 60000,
						60000,  // Every minute
						alarmIntent
					);
				}

				editor.putBoolean("backgroundcheckrunning", true);
				DebugLog.log("WifiAutoLogin","Background check enabled");
			}
			// The return value is true after enabling, whether or not the alarm was already armed.
			alreadyenabled = true;
		} else {
			// The cancel runs regardless of the stored flag, so a stale flag cannot leave an alarm
			// running.
			AlarmManager alarmManager = (AlarmManager) this
					.getSystemService(Context.ALARM_SERVICE);

			PendingIntent alarmIntent = PendingIntent.getBroadcast(
					this,
					54321,
					new Intent("com.norvator.tools.wifiautologin.ACTION_BACKGROUNDCHECK"),
					PendingIntent.FLAG_UPDATE_CURRENT
				);

			if (alarmIntent != null) {
				alarmManager.cancel(alarmIntent);
			}

			editor.putBoolean("backgroundcheckrunning", false);
			DebugLog.log("WifiAutoLogin","Background check disabled");
			alreadyenabled = false;
		}
		editor.apply();
		return alreadyenabled;
	}
	
	
	/**
	 * Queues a statistics mail when the first-shown timestamp is set and more than 2 days
	 * (172,800,000 ms) have passed since both the first showing and the last report. It then
	 * resets every counter it reported.
	 */
	private void sendReport() {
		 SharedPreferences defaultpref = PreferenceManager.getDefaultSharedPreferences(this);
		 long wifiautologinfirsttimeshown = defaultpref.getLong("wifiautologinfirsttimeshown", 0);
		 if ( wifiautologinfirsttimeshown > 0 ) {
			 long now = System.currentTimeMillis();
			 if ( now - wifiautologinfirsttimeshown > 1000l*60l*60l*24l*2l ) {
				 long wifiautologinlasttimereported = defaultpref.getLong("wifiautologinlasttimereported", 0);
				 if ( now - wifiautologinlasttimereported > 1000l*60l*60l*24l*2l ) { // Report every two days
					 long millisAgo = now - wifiautologinlasttimereported;
					 
					 // If no report was ever sent, the stored time is 0, so hoursAgo becomes the
					 // hours since the epoch.
					 long hoursAgo = millisAgo/(3600l*1000l);
					 // Queue an email with the statistics on usage
					 long totalsuccess = 0;
					 long totalfailure = 0;
					 
					 String messagestrippedbody = "Last Report was "+hoursAgo+" hours ago.\n\nOverview predefined networks:\n";
					 SharedPreferences.Editor editor = defaultpref.edit();
					 // The new report time and the counter resets share one editor and are
					 // committed together further down.
					 editor.putLong("wifiautologinlasttimereported", now);
					 
					 // Only predefined networks whose checkbox is enabled are listed and reset;
					 // the counters of disabled ones keep accumulating.
					 for(int i=0;i<AutoLoginHelper.networkNames.length;i++) {
						 boolean checked = defaultpref.getBoolean(AutoLoginHelper.checkboxKeys[i], false);
						 if ( checked ) {
							 messagestrippedbody+=AutoLoginHelper.networkNames[i]+": #Succes: "+defaultpref.getLong(AutoLoginHelper.successKeys[i], 0)+"; #Failure: "+defaultpref.getLong(AutoLoginHelper.failureKeys[i], 0)+"\n";
							 totalsuccess+=defaultpref.getLong(AutoLoginHelper.successKeys[i], 0);
							 totalfailure+=defaultpref.getLong(AutoLoginHelper.failureKeys[i], 0);
							 editor.putLong(AutoLoginHelper.successKeys[i],0);
							 editor.putLong(AutoLoginHelper.failureKeys[i],0);
						 }
					 }
					 
					 messagestrippedbody+="\n\nOverview custom networks:\n";
					 Set<String> ssids = defaultpref.getStringSet("customssidlist", null);
					 if (ssids != null) {			
						 for(String ssid : ssids) {
							if ( ssid != null ) {
								messagestrippedbody+=ssid+": #Succes: "+defaultpref.getLong("customrecordedsucces"+ssid, 0)+"; #Failure: "+defaultpref.getLong("customrecordedfailure"+ssid, 0)+"\n";
								totalsuccess+=defaultpref.getLong("customrecordedsucces"+ssid, 0);
								totalfailure+=defaultpref.getLong("customrecordedfailure"+ssid, 0);
								editor.putLong("customrecordedsucces"+ssid, 0);
								editor.putLong("customrecordedfailure"+ssid, 0);
							}
					    }
					}
					 editor.apply();
					 String subject = "[Wifi AutoLogin 2.9.1] [REPORT] ";
					 // Ties count as positive, including 0 successes against 0 failures; 3
					 // successes against 5 failures gives NEGATIVE.
					 if ( totalsuccess >= totalfailure)
						 subject += "[POSITIVE]";
					 else
						 subject += "[NEGATIVE]";
					 
					// The mail only enters the queue; checkMailQueue sends it on a later event
					// once connectivity is known.
					MailQueue.queueMail(this, subject, messagestrippedbody);
					// If we don't have connectivity for the moment,
					// It will be sent once connectivity can be established. 
				 }
			}
		 }
	}
	
	public static void requestCheckEnabledNetworks(Context context) {
		Intent intent = new Intent(context, WifiAutoLoginMyIntentService.class);
		intent.setAction("com.norvator.tools.wifiautologin.action.CHECKENABLEDNETWORKS");
		context.startService(intent);	
	}
	
	/**
	 * Rebuilds a connect event from the current Wi-Fi state and runs it through
	 * handleConnectStatus with byAndroidSystem false. A missing WifiManager or connection info is
	 * treated as disconnected.
	 */
	private void reconnect() {
		WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
		if ( wm != null ) {
			WifiInfo connectioninfo = wm.getConnectionInfo();
			if ( connectioninfo != null ) {
				String ssid_str = connectioninfo.getSSID();
				String bssid = connectioninfo.getBSSID();
				boolean wifiConnected = false;
				// A null SSID leaves wifiConnected false. Otherwise the first Wi-Fi NetworkInfo
				// found decides, and only the CONNECTED detailed state counts as connected.
				if ( ssid_str != null ) {
					ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					if ( cm != null ) {
						NetworkInfo[] networkinfos = cm.getAllNetworkInfo();
						if ( networkinfos != null )
							for(int i=0;i<networkinfos.length;i++)
								if ( networkinfos[i].getType() == ConnectivityManager.TYPE_WIFI ) {
									wifiConnected = networkinfos[i].getDetailedState().compareTo(NetworkInfo.DetailedState.CONNECTED) == 0;
									break;
								}
					}
				}
				handleConnectStatus(wifiConnected,bssid, ssid_str, false);
			} else
				handleConnectStatus(false,null,null,false);
		} else
			handleConnectStatus(false,null,null,false);
	}
	
	
	/**
	 * Queues the boot-time handling: the background check is reset, then the Wi-Fi state is
	 * re-evaluated.
	 */
	public static void requestBootCompleted( Context context ) {
		Intent intent = new Intent(context, WifiAutoLoginMyIntentService.class);
		intent.setAction("com.norvator.tools.wifiautologin.action.BOOTCOMPLETED");
		context.startService(intent);
	}
	
	
	/**
	 * Makes sure every enabled predefined network has a saved Wi-Fi configuration that is enabled
	 * at priority -1, adding one from AutoLoginHelper.wifiConfigs when none exists. Enabled custom
	 * networks are only adjusted if a configuration is already saved.
	 */
	private void enableConfiguredNetworks() {
		
		SharedPreferences defaultpref = PreferenceManager.getDefaultSharedPreferences(this);
		
		WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
		if ( wm != null ) {
			List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
			for (int ap=0;ap<AutoLoginHelper.networkNames.length;ap++) {
				if ( defaultpref.getBoolean(AutoLoginHelper.checkboxKeys[ap], false) ) {
					boolean foundredirectnetwork = false;
					if (configuredNetworks != null) { 
						for(int i=0;i<configuredNetworks.size();i++) {
							WifiConfiguration wc = configuredNetworks.get(i); 
							if ( wc != null ) 
								if ( wc.SSID != null ) {
									// Saved SSIDs may be stored with or without surrounding
									// quotes, so both forms are compared against the network name.
									if ( wc.SSID.equals(AutoLoginHelper.networkNames[ap]) || 
											wc.SSID.equals("\""+AutoLoginHelper.networkNames[ap]+"\"") ) {
										// Every matching configuration is changed, not only the
										// first; enableNetwork with false leaves the other
										// networks enabled.
										wc.priority = -1; 
										wm.updateNetwork(wc);
										if ( wc.status == WifiConfiguration.Status.DISABLED )
											wm.enableNetwork(wc.networkId, false);

										foundredirectnetwork = true;
									}
								}
						}
					} 
					// An addNetwork result of -1 means the configuration was rejected, so nothing
					// is enabled.
					if ( !foundredirectnetwork ) {
						// Add configuration
						int newid = wm.addNetwork(AutoLoginHelper.wifiConfigs[ap]);
						if ( newid != -1 )
							wm.enableNetwork(newid, false);
					}
				}
			}
			Set<String> customssids = defaultpref.getStringSet("customssidlist", null);
			if ( customssids != null ) {
				for(String customssid : customssids) {
					if ( customssid != null ) {
						if ( defaultpref.getBoolean("customloginto"+customssid,false) ) {
							if ( configuredNetworks != null ) {
								for(int i=0;i<configuredNetworks.size();i++) {
									WifiConfiguration wc = configuredNetworks.get(i); 
									if ( wc != null ) 
										if ( wc.SSID != null ) {
											if ( wc.SSID.equals(customssid) || 
													wc.SSID.equals("\""+customssid+"\"") ) {
												wc.priority = -1; 
												wm.updateNetwork(wc);
												if ( wc.status == WifiConfiguration.Status.DISABLED )
													wm.enableNetwork(wc.networkId, false);
											}
										}
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Starts a background check directly as a service intent; the alarm in setBackgroundCheck uses
	 * the same action string as a broadcast.
	 */
	public static void requestBackgroundCheck(Context context) {
		Intent intent = new Intent(context, WifiAutoLoginMyIntentService.class);
		intent.setAction("com.norvator.tools.wifiautologin.ACTION_BACKGROUNDCHECK");
		context.startService(intent);	
	}
	
	
	/**
	 * Alarms do not survive a reboot, but backgroundcheckrunning does. Clearing it first lets a
	 * later setBackgroundCheck(true) arm a new alarm.
	 */
	private void onBootCompleted() {
		setBackgroundCheck(false);
		reconnect();
	}
	
	

	// Logs out of the given custom network if it is the one currently connected
	private void logoutNetwork(String ssid) {
		
		// Runs the expiry check first, then acts only if ssid is a custom network and equals the
		// SSID currently connected.
		checkCustomNetworkExpiry();
		if (AutoLoginHelper.isCustomSsid(ssid, this)) {
			String ssid_current = AutoLoginHelper
					.getCurrentSsid(this);
			if (ssid_current != null) {
				if (ssid_current.equals(ssid)) {

					if (AutoLoginHelper.logoutCustomNetwork(
							ssid, this, this)) {
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = prefs.edit();
						// After a successful logout, automatic login for this SSID is turned off,
						// so the next connect event leaves it unhandled.
						editor.putBoolean("customloginto"+ssid, false);
						editor.apply();
						// After logging out, we shouldn't be logged in anymore,
						// so we disable background checks...
						setBackgroundCheck(false);
						editor.putBoolean("connectedstatus", false);
						editor.apply();
						notifyUnapplicable(ssid_current);
					}
				}
			}
		}
	}
	
	/**
	 * Each alarm tick re-evaluates the current connection through reconnect.
	 */
	private void onBackgroundCheck() {
		reconnect();
	}
	
	

	
	/**
	 * Delegates the custom-network login and returns its success.
	 */
	private boolean tryCustomLogin(String ssid_current) {
        return AutoLoginHelper.loginCustomNetwork(ssid_current, this, this);
 	}
	
	
	/**
	 * Reacts to scan results only when handleSupplicantState had flagged the last SCANNING state,
	 * auto-login is enabled and the supplicant is still SCANNING. Among networks in range that
	 * have a saved configuration, it picks the strongest one enabled for auto-login and connects
	 * to it.
	 */
	private void onScanResultsAvailable() {
	    SharedPreferences profile = PreferenceManager.getDefaultSharedPreferences(this);
		boolean reactonscanningresults = profile.getBoolean("reactonscanningresults", false);
		
		if ( reactonscanningresults ) {
			boolean enableautologin = profile.getBoolean("enablewifiautologin_switch", false);
			
			if ( enableautologin ) {
				WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
				if ( wm != null ) {
					WifiInfo wi = wm.getConnectionInfo();
					if ( wi != null ) {
						SupplicantState ss = wi.getSupplicantState();
						if ( ss != null && ss.compareTo(SupplicantState.SCANNING) == 0 ) {
							List<WifiConfiguration> wcs = wm.getConfiguredNetworks();
							List<ScanResult> results = wm.getScanResults();
														
							String ssiddefault = null;
							WifiConfiguration wcdefault = null;
							// A level of -100 is only the starting bound; the first eligible
							// network is taken whatever its level.
							int maxsignal = -100;
							if ( results != null && wcs != null ) {
								for(ScanResult sr : results) {
									if ( sr == null )
										continue;
									String ssid = sr.SSID;
									if ( ssid == null )
										continue;
									WifiConfiguration wc = null;
									boolean found = false;
									for(WifiConfiguration wcconf : wcs) {
										if ( wcconf == null )
											continue;
										if ( wcconf.SSID == null )
											continue;
										// Scan results are matched to saved configurations by
										// quote-stripped SSID; results without a saved
										// configuration are skipped.
										if ( AutoLoginHelper.stripQuotes(wcconf.SSID).equals(AutoLoginHelper.stripQuotes(ssid))) {
											found = true;
											wc = wcconf;
											break;
										}
									}
									if ( !found || wc == null ) {
										continue;
									}
									boolean success = false;
									// A custom network enabled by either login flag can become the
									// candidate. One that is not enabled still falls through to
									// the predefined-name check.
									if ( AutoLoginHelper.isCustomSsid(ssid, this) ) {
										success = true;
										if ( ssiddefault == null || sr.level > maxsignal ) {
											if ( profile.getBoolean("customlogintoafterreconnect"+AutoLoginHelper.stripQuotes(ssid), false) || profile.getBoolean("customloginto"+AutoLoginHelper.stripQuotes(ssid), false) ) {
												wcdefault = wc;
												ssiddefault = ssid;
												maxsignal = sr.level;
												continue;
											}
										}
									}								

									// For example, a custom network enabled at -60 followed by an
									// enabled predefined one at -50 makes the predefined one the
									// candidate, with maxsignal -50.
									for (int i = 0; i < AutoLoginHelper.networkNames.length; i++) {
										if (AutoLoginHelper.networkNames[i].equals(AutoLoginHelper.stripQuotes(ssid))) {
											success = true;
											if ( ssiddefault == null || sr.level > maxsignal )
												if ( profile.getBoolean(AutoLoginHelper.checkboxKeys[i], false) ) {
													maxsignal = sr.level;
													wcdefault = wc;
													ssiddefault = ssid;
												}
											break;
										}
									}
									// Any saved network in range that is neither custom nor
									// predefined cancels the choice and ends the loop, so no
									// network is forced on in that case.
									if ( !success ) {
										ssiddefault = null;
										break;
									}
									
								}
							
								if ( ssiddefault != null && wcdefault != null) {
									// With true, enableNetwork also disables the other configured
									// networks; if the call fails, a new scan is started.
									boolean success = wm.enableNetwork(wcdefault.networkId, true);
									// If enable was successfull, don't do anything
									if ( !success )
										wm.startScan();
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void toggleDumpNetworkState() {
	}


	/**
	 * Type "1" with a true verifySignature(), or type "2" while Wi-Fi is off, removes the status
	 * notification. Any other case shows the ongoing neutral notification; for example, the
	 * default type "3" always shows it.
	 */
	public void updateNotificationIcon() {
		
		SharedPreferences profile = PreferenceManager.getDefaultSharedPreferences(this);
		String icontype = profile.getString("notificationicon_list", "3");
		WifiManager wifimanager =  (WifiManager)getSystemService(Context.WIFI_SERVICE);
		boolean iswifionpossible = false;
		if ( wifimanager != null ) 
			iswifionpossible = wifimanager.isWifiEnabled();

		if ( (notifier.verifySignature() && icontype.equals("1")) || (icontype.equals("2") && !iswifionpossible) ) {
			cancelNotification(1);
		} else {
			showNotification(R.drawable.ic_stat_connectionnowifi,
					getResources().getString(R.string.text_notificationtitle),
					getResources().getString(R.string.text_notificationneutral)+" "+getResources().getString(R.string.text_default_actionpoint), 1, true, new Intent(this, LoginFailedActivity.class));
		}
	}
	

	public void cancelNotification(int notification_id) {
	    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    manager.cancel(notification_id);		
	}
	
	
	// Preemptively set the AP we intend to connect to, useful for dialogue
	public void setActionPoint(String ap) {
		SharedPreferences defaultpref = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = defaultpref.edit();
		editor.putString("currentactionpoint", ap);
		editor.putBoolean("connectedstatus", false);
		editor.apply();
		// The failed notification is shown right away for the preset action point, before any
		// login result exists.
		notifyFailed(ap);
	}
	
	/**
	 * notifyConfigure, notifyConnected, notifyFailed and notifyUnapplicable all post the ongoing
	 * notification with id 1 that opens LoginFailedActivity. Each one replaces whatever status the
	 * previous one showed.
	 */
	public void notifyConfigure(String ssid_strip) {
		showNotification(R.drawable.ic_stat_configurenotification, getResources().getString(R.string.text_notificationtitle), getResources().getString(R.string.text_notificationconfigure)+" "+ssid_strip+"?", 1, true, new Intent(this, LoginFailedActivity.class));
	}

	public void notifyConnected(String ssid_strip) {
		showNotification(R.drawable.ic_stat_connected3, getResources().getString(R.string.text_notificationtitle), getResources().getString(R.string.text_connectionestablished)+" "+ssid_strip, 1, true, new Intent(this,LoginFailedActivity.class));
	}
	
	public void notifyFailed(String ssid_strip) {
		showNotification(R.drawable.ic_stat_connectionfailed3, getResources().getString(R.string.text_notificationtitle),
				getResources().getString(R.string.text_connectionfailed)+" "+ssid_strip, 1, true, new Intent(this, LoginFailedActivity.class));
	}
	
	public void notifyUnapplicable(String ssid_strip) {
		SharedPreferences defaultpref = PreferenceManager.getDefaultSharedPreferences(this);
		String icontype = defaultpref.getString("notificationicon_list", "3");
		// A pending customlogintoafterreconnect flag for this SSID keeps the notification visible
		// even when type "1" would otherwise cancel it.
		if ( (notifier.verifySignature() && icontype.equals("1"))  && !defaultpref.getBoolean("customlogintoafterreconnect"+ssid_strip, false) )
			cancelNotification(1);
		else
			showNotification(R.drawable.ic_stat_connectionunapplicable2, getResources().getString(R.string.text_notificationtitle), getResources().getString(R.string.text_notificationneutral)+" "+ssid_strip, 1, true, new Intent(this,LoginFailedActivity.class));
	}
	


	/**
	 * The null check keeps an existing notifier; methods that call verifySignature depend on it
	 * being set here before any intent is handled.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		crashHandler = new CrashHandler(this);
		if ( notifier == null )
			notifier = new AutoLoginServiceClient(this);  
	}
	
	@Override
	public void onDestroy() {
		// The client is released and dropped when the service is destroyed, which IntentService
		// does once its queue is empty.
		notifier.release();
		notifier = null;
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order. A null intent, or an
	 * action matching none of the strings below, is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		DebugLog.log("WifiAutoLogin","Service: Starting Service");
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.norvator.tools.wifiautologin.action.CONNECTSTATUS".equals(action)) {
				DebugLog.log("WifiAutoLogin","Starting Action on Connection Status changed");
				final boolean connectstatus = intent.getBooleanExtra("com.norvator.tools.wifiautologin.extra.CONNECTSTATUS",false);
				final String bssid = intent.getStringExtra("com.norvator.tools.wifiautologin.extra.BSSID");
				final String ssid = intent.getStringExtra("com.norvator.tools.wifiautologin.extra.SSID");
				final boolean fromAndroidSystem = intent.getBooleanExtra("com.norvator.tools.wifiautologin.extra.EXTRA_FROMSYSTEM", false);
				handleConnectStatus(connectstatus,bssid, ssid, fromAndroidSystem);
			} else if ("com.norvator.tools.wifiautologin.action.RECONNECT".equals(action)) {
				DebugLog.log("WifiAutoLogin","Starting Action ReConnect");
				reconnect();
			} else if ("com.norvator.tools.wifiautologin.action.CHECKENABLEDNETWORKS".equals(action)) {
				DebugLog.log("WifiAutoLogin","Starting Action to check Enabled Networks");
				enableConfiguredNetworks();
			} else if ("com.norvator.tools.wifiautologin.action.BOOTCOMPLETED".equals(action)) { 
				DebugLog.log("WifiAutoLogin","Starting Action on Boot Completed");
				onBootCompleted();
			} else if ("com.norvator.tools.wifiautologin.ACTION_BACKGROUNDCHECK".equals(action)) { 
				DebugLog.log("WifiAutoLogin","Starting Action Background check");
				onBackgroundCheck();
			} else if ("com.norvator.tools.wifiautologin.ACTION_LOGOUT".equals(action)) { 
				DebugLog.log("WifiAutoLogin","Starting Action Log Out");
				String ssid_current_logout = intent.getStringExtra("com.norvator.tools.wifiautologin.extra.LOGOUTSSID");
				logoutNetwork(ssid_current_logout);
			} else if ("com.norvator.tools.wifiautologin.ACTION_SUPPLICANTCHANGED".equals(action)) { 
				// The state arrives as the Parcelable stored by notifySupplicantChanged.
				SupplicantState supplicantstate = intent.getParcelableExtra("com.norvator.tools.wifiautologin.extra.supplicantstatus");
				handleSupplicantState(supplicantstate);
			} else if ("com.norvator.tools.wifiautologin.ACTION_TOGGLEDUMPNETWORKSTATE".equals(action)) {
				toggleDumpNetworkState();
			} else if ("com.norvator.tools.wifiautologin.action.SCANRESULTSAVAILABLE".equals(action)) {
				onScanResultsAvailable();
			}
		}
	}

}

package com.norvator.tools.wifiautologin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.norvator.common.logging.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class AutoLoginHelper {

	/**
	 * Every array below is indexed by network in this order and must keep the length of
	 * networkNames. wifiConfigs and strategies take their size from it.
	 */
	public final static String[] networkNames = {"TELENETHOMESPOT", "TELENETHOTSPOT", "FON_BELGACOM"};
	public final static String[] checkboxKeys = {
		"connecttotelenethomespot_checkbox",
		"connecttotelenethotspot_checkbox",
		"connecttofonbelgacom_checkbox"};
	public final static int[] maxAttempts = {2, 2, 3};
	/**
	 * Milliseconds.
	 */
	public final static int[] timeouts = {6000, 6000, 6000};
	public final static boolean[] loginEnabled = {true, true, true};
	public final static boolean[] logoutEnabled = {true, true, true};
	public final static String[] confirmedKeys = {
		"telenethomespot_loginsettings_confirmed",
		"telenethotspot_loginsettings_confirmed",
		"fonbelgacom_loginsettings_confirmed"};
	public final static String[] successKeys = {
		"telenethomespot_recordedsucces",
		"telenethotspot_recordedsucces",
		"fonbelgacom_recordedsucces"};
	public final static String[] failureKeys = {
		"telenethomespot_recordedfailure",
		"telenethotspot_recordedfailure",
		"fonbelgacom_recordedfailure"};
	/**
	 * Milliseconds.
	 */
	public final static long[] retryDelays = {15000L, 15000L, 15000L};
	public static LoginStrategy[] strategies = null;
	public static WifiConfiguration[] wifiConfigs = new WifiConfiguration[networkNames.length];

	static {
		for (int i=0; i < wifiConfigs.length; i++) {
			wifiConfigs[i] = new WifiConfiguration();
		}
		// Android expects a WifiConfiguration SSID in double quotes, and KeyMgmt.NONE marks the
		// network as open. Indices 0 to 2 are set one by one, so adding a network name needs its
		// own lines here and a strategy below.
		wifiConfigs[0].SSID = "\"" + networkNames[0] + "\"";
		wifiConfigs[0].allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifiConfigs[0].priority = -1;
		wifiConfigs[1].SSID = "\"" + networkNames[1] + "\"";
		wifiConfigs[1].allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifiConfigs[1].priority = -1;
		wifiConfigs[2].SSID = "\"" + networkNames[2] + "\"";
		wifiConfigs[2].allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		wifiConfigs[2].priority = -1;
		strategies = new LoginStrategy[networkNames.length];
		strategies[0] = new TelenetHomespotLogin();
		strategies[1] = new TelenetPortalLogin();
		strategies[2] = new FonBelgacomLogin();
	}


	/**
	 * Tries to perform a request at a specific URL using HTTP GET
	 * (HttpClient will be created if null, attempts will NOT be retried, headers and answer are collected)
	 *
	 * @param httpClient       Your HttpClient object. If null, it will be created.
	 * @param redirectHandler  Your RedirectHandler for location tracking. Replaced by a new one if HttpClient is null.
	 * @param serverUrl        The URL to request
	 * @param params           The query parameters to append to the URL
	 * @param toggleWifi       Weither to toggle WiFi on nonfatal errors (client protocol and I/O exceptions)
	 * @param wifiManager      Your WifiManager instance, only used if toggleWifi is true
	 * @return LoginResult instance containing the result of the operation
	 */
	public static LoginResult httpGetWithSession(DefaultHttpClient httpClient, LocationTrackingRedirectHandler redirectHandler, String serverUrl, List<? extends NameValuePair> params, boolean toggleWifi, WifiManager wifiManager) {

		LoginResult result = new LoginResult();

		// A caller passing its own client must pass its redirect handler too. A handler is only
		// created together with a new client.
		if (httpClient == null) {
			redirectHandler = new LocationTrackingRedirectHandler();
			httpClient = createHttpClient(6000, redirectHandler, null);
		}

		HttpEntity entity = null;

		try {

			DebugLog.log("WifiAutoLogin", "Starting GET AutoLogin");
			String urlWithParameters = buildGetUrl(serverUrl, params);
			HttpGet httpGet = new HttpGet(urlWithParameters);
			DebugLog.log("WifiAutoLogin", "HttpGet created");

			// Cleared before execute, so the location read afterwards belongs to this request and
			// not to an earlier one on a shared handler.
			redirectHandler.clearLastLocation();
			HttpResponse response = httpClient.execute(httpGet);

			URI lastLocation = redirectHandler.getLastLocation();
			if (lastLocation != null) {
				result.redirectUri = lastLocation.toString();
				result.host = lastLocation.getHost();
			}

			Header[] headers = response.getAllHeaders();
			for (int i=0; i < headers.length; i++) {
				String key = headers[i].getName();
				String value = headers[i].getValue();
				result.headers += key + ": " + value + "\n";
			}

			DebugLog.log("WifiAutoLogin", "HttpGet executed");

			entity = response.getEntity();
			InputStream content = entity == null ? null : entity.getContent();
			// success becomes true only after a body has been read. A missing stream gives an
			// empty body and false; so does a response without a body, such as a 204.
			if (content != null) {

				try {

					BufferedReader in = new BufferedReader(new InputStreamReader(content));
					StringWriter resultStringWriter = new StringWriter(20000);
					
					// Reads one char at a time using the platform default charset, because
					// InputStreamReader is given none.
					for (int c = in.read(); c != -1; c = in.read()) {
						resultStringWriter.append((char)c);
					}

					result.body = resultStringWriter.toString();
					result.success = true;

				} catch (ArrayIndexOutOfBoundsException ex) {
					result.body = "";
					result.success = false;
				}
			} else {
				result.body = "";
				result.success = false;
			}

		} catch (ClientProtocolException ex) {
			result.errors += "\nClientProtocolException:\n";
			if (ex.getMessage() != null) result.errors += ex.getMessage() + "\n";
			result.errors += "StackTrace:\n";
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			result.errors += writer.toString();
			result.success = false;

			if (toggleWifi) toggleWifi(wifiManager);

		} catch (IOException ex) {
			result.errors += "\nIOException:\n";
			if (ex.getMessage() != null) result.errors += ex.getMessage() + "\n";
			result.errors += "StackTrace:\n";
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			result.errors += writer.toString();
			result.success = false;

			if (toggleWifi) toggleWifi(wifiManager);
			
		} finally {
			// Consuming the entity frees the connection so the same client can serve the next
			// request of a login sequence.
			if (entity != null) {
				try {
					 entity.consumeContent();
				 } catch (Exception e) {
					 // Ignore
				 }
			}
		}

		return result;
	}
	

	/**
	 * Tries to GET the URL http://www.google.com.
	 *
	 * @param httpClient       Your HttpClient object. If null, it will be created.
	 * @param redirectHandler  Your RedirectHandler for location tracking. Replaced by a new one if HttpClient is null.
	 * @param toggleWifi       Weither to toggle WiFi on nonfatal errors (client protocol and I/O exceptions)
	 * @param wifiManager      Your WifiManager instance, only used if toggleWifi is true
	 * @return LoginResult instance containing the result of the ping operation
	 */
	public static LoginResult probeConnectivity(DefaultHttpClient httpClient, LocationTrackingRedirectHandler redirectHandler, boolean toggleWifi, WifiManager wifiManager) {

		LoginResult result = new LoginResult();

		if (httpClient == null) {
			redirectHandler = new LocationTrackingRedirectHandler();
			httpClient = createHttpClient(6000, redirectHandler, null);
		}

		URI lastLocation = null;
		HttpGet httpGet = new HttpGet("http://www.google.com");
		HttpEntity entity = null;

		try {

			redirectHandler.clearLastLocation();
			HttpResponse response = httpClient.execute(httpGet);

			Header[] headers = response.getAllHeaders();
			for (int i=0; i < headers.length; i++) {
				String key = headers[i].getName();
				String value = headers[i].getValue();
				result.headers += key + ": " + value + "\n";
			}

			// Success means the last redirect went to a host containing "google", or there was no
			// redirect and the status was below 300. A redirect to any other host leaves it false.
			lastLocation = redirectHandler.getLastLocation();
			if (lastLocation != null) {
				String host = lastLocation.getHost();
				if (host.contains("google")) result.success = true;
				result.redirectUri = lastLocation.toString();
				result.host = lastLocation.getHost();
			} else if (response.getStatusLine().getStatusCode() < 300) {
				result.success = true;
			}

			// The body is read whatever the outcome, because the keyword and redirect-form logins
			// search it.
			entity = response.getEntity();
			InputStream content = entity == null ? null : entity.getContent();
			if (content != null) {

				try {

					BufferedReader in = new BufferedReader(new InputStreamReader(content));
					StringWriter resultStringWriter = new StringWriter(20000);
					
					for (int c = in.read(); c != -1; c = in.read()) {
						resultStringWriter.append((char)c);
					}

					result.body = resultStringWriter.toString();

				} catch (ArrayIndexOutOfBoundsException ex) {
					result.body = "";
				}
			} else {
				result.body = "";
			}

		} catch (ClientProtocolException ex) {
			result.errors += "\nClientProtocolException:\n";
			if (ex.getMessage() != null) result.errors += ex.getMessage() + "\n";
			result.errors += "StackTrace:\n";
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			result.errors += writer.toString();
			result.success = false;

			if (toggleWifi) toggleWifi(wifiManager);

		} catch (IOException ex) {
			result.errors += "\nIOException:\n";
			if (ex.getMessage() != null) result.errors += ex.getMessage() + "\n";
			result.errors += "StackTrace:\n";
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			result.errors += writer.toString();
			result.success = false;

			if (toggleWifi) toggleWifi(wifiManager);
			
		} finally {
			if (entity != null) {
				try {
					 entity.consumeContent();
				 } catch (Exception e) {
					 // Ignore
				 }
			}
		}

		return result;
	}


	/**
	 * Removes all double quotes from a string
	 * 
	 * @param s The string to strip the quotes from
	 * @return  String, the original string, with removed quotes
	 */
	protected static String stripQuotes(String s) {
		if (s != null) {
			s = s.replace("\"", "");
		}
		return s;
	}


	/**
	 * Builds a GET request url from a list of parameters
	 *
	 * @param url The URL to build the GET request URL from
	 * @param q   The parameters to add to the query
	 * @return    String specifying the new URL
	 */
	protected static String buildGetUrl(String url, List<? extends NameValuePair> q) {
		String builtUrl = url;
		if (q != null) {
			for (int i=0; i < q.size(); i++) {
				NameValuePair pair = q.get(i);
				if (i > 0) {
					builtUrl += "&";
				} else {
					if (!builtUrl.endsWith("?")) builtUrl += "?";
				}
				builtUrl += URLEncodedUtils.format(Collections.singletonList(pair), HTTP.DEFAULT_CONTENT_CHARSET);
			}
		}
		return builtUrl;
	}
	

	/**
	 * Returns the value of a specific name/value pair
	 *
	 * @param q    The list of parameters to search in
	 * @param name The name associated with the value you need
	 * @return     String specifying the associated value, empty string when not found or if list is null
	 */
	protected static String getFormValue(List<? extends NameValuePair> q, String name) {
		if (q != null) {
			for (int i=0; i < q.size(); i++) {
				NameValuePair pair = q.get(i);
				// Names match case-insensitively and the first match wins. Returning "" on no
				// match lets callers compare the result without a null check.
				if (pair.getName().equalsIgnoreCase(name)) return pair.getValue();
			}
		}
		return "";
	}
	

	/**
	 * Removes control parameters (such as method=GET and action=(url)) and returns resulting list.
	 *
	 * @param q  The parameter list to remove the control parameters from.
	 * @return Resulting list, empty if parameters list is empty or null.
	 */
	protected static List<NameValuePair> removeControlParams(List<? extends NameValuePair> q) {
		// Always returns a new list. "method" and "action" are dropped regardless of case.
		List<NameValuePair> result = new ArrayList<NameValuePair>();
		if (q != null) {
			for (int i=0; i < q.size(); i++) {
				NameValuePair pair = q.get(i);
				if (!(pair.getName().equalsIgnoreCase("method") || pair.getName().equalsIgnoreCase("action"))) {
					result.add(pair);
				}
			}
		}
		return result;
	}


	/**
	 * Creates and returns a new instance of the HttpClient class.
	 *
	 * @return DefaultHttpClient, a instance of the HttpClient using the supplied connection parameters and redirect handler
	 */
	protected static DefaultHttpClient createHttpClient(int timeout, LocationTrackingRedirectHandler redirectHandler, String userAgentString) {
		BasicHttpParams httpParams = new BasicHttpParams();
		// One timeout in milliseconds bounds both the connection and each socket read.
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		// A null user agent keeps the library default.
		if (userAgentString != null) HttpProtocolParams.setUserAgent(httpParams, userAgentString);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		if (redirectHandler != null) httpClient.setRedirectHandler(redirectHandler);
		return httpClient;
	}


	protected static void touchCustomConfigs(Context c) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor meditor = settings.edit();
		long now = System.currentTimeMillis();
		final String CONFIG_PREFIX = "customconfig";

		Set<String> customssids = settings.getStringSet("customssidlist", null);
		if (customssids != null) {
			for (String customssid : customssids) {
				if (customssid != null) {
					// "customconfig" + ssid is the same key saveCustomNetwork writes as
					// CUSTOM_PREFIX + "config" + ssid, so this refreshes every custom network's
					// config timestamp.
					meditor.putLong(CONFIG_PREFIX + customssid, now);
				}
			}
		}
		meditor.apply();
	}


	/**
	 * Removes a custom network from the settings
	 *
	 * @param c               The context
	 * @param ssid            The SSID of the config to remove
	 */
	protected static void removeCustomNetwork(Context c, String ssid) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor meditor = settings.edit();
		final String CUSTOM_PREFIX = "custom";

		ssid = stripQuotes(ssid);
		Set<String> customssids = settings.getStringSet("customssidlist", null);
		if (customssids != null) {
			// The stored set must not be changed in place: a copy is edited and put back.
			customssids = new HashSet<String>(customssids);
			customssids.remove(ssid);
		}
		meditor.putStringSet("customssidlist", customssids);

		// These keys mirror the ones saveCustomNetwork writes. A key added there must be removed
		// here too.
		meditor.remove(CUSTOM_PREFIX + "useragent" + ssid);
		meditor.remove(CUSTOM_PREFIX + "loginto" + ssid);
		meditor.remove(CUSTOM_PREFIX + "logintoafterreconnect" + ssid);

		meditor.remove(CUSTOM_PREFIX + "loginparams" + ssid);
		meditor.remove(CUSTOM_PREFIX + "loginformurl" + ssid);
		meditor.remove(CUSTOM_PREFIX + "logoutprocedure" + ssid);
		meditor.remove(CUSTOM_PREFIX + "logoutpageurl" + ssid);
		meditor.remove(CUSTOM_PREFIX + "logoutparams" + ssid);
		meditor.remove(CUSTOM_PREFIX + "config" + ssid);
		meditor.remove(CUSTOM_PREFIX + "recordedsucces" + ssid);
		meditor.remove(CUSTOM_PREFIX + "recordedfailure" + ssid);

		meditor.apply();

	}

	
	/**
	 * Saves a custom network's settings
	 *
	 * @param c               The context
	 * @param ssid            The SSID of the custom config
	 * @param userAgent       The user agent to used for this network
	 * @param loginParams     The parameters using for logging in
	 * @param loginFormUrl    The URL of the HTML form containing the login parameters
	 * @param logoutProcedure Whether a logout procedure is configured
	 * @param logoutPageUrl   The URL of the logout page
	 * @param logoutParams    The parameters used to logout
	 * @param loginFirst      Stored as the network's login flag
	 */
	protected static void saveCustomNetwork(Context c, String ssid, String userAgent, String loginParams, String loginFormUrl, boolean logoutProcedure, String logoutPageUrl, String logoutParams, boolean loginFirst) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor meditor = settings.edit();

		// Quotes are stripped so the list entry and keys match lookups made with a bare SSID.
		ssid = stripQuotes(ssid);

		Set<String> customssids = settings.getStringSet("customssidlist", null);
		if (customssids == null) {
			customssids = new HashSet<String>();
		} else {
			customssids = new HashSet<String>(customssids);
		}

		boolean exists = false;
		for (String customssid : customssids) {
			if (customssid.equals(ssid)) {
				exists = true;
				break;
			}
		}
		// An SSID already in the list is not added twice, but its settings below are still
		// overwritten.
		if (!exists) {
			customssids.add(ssid);
			meditor.putStringSet("customssidlist", customssids);
		}

		final String CUSTOM_PREFIX = "custom";

		meditor.putString(CUSTOM_PREFIX + "useragent" + ssid, userAgent);
		meditor.putBoolean(CUSTOM_PREFIX + "loginto" + ssid, loginFirst);
		meditor.putBoolean(CUSTOM_PREFIX + "logintoafterreconnect" + ssid, false);

		meditor.putString(CUSTOM_PREFIX + "loginparams" + ssid, loginParams);
		meditor.putString(CUSTOM_PREFIX + "loginformurl" + ssid, loginFormUrl);
		meditor.putBoolean(CUSTOM_PREFIX + "logoutprocedure" + ssid, logoutProcedure);
		meditor.putString(CUSTOM_PREFIX + "logoutpageurl" + ssid, logoutPageUrl);
		meditor.putString(CUSTOM_PREFIX + "logoutparams" + ssid, logoutParams);
		meditor.putLong(CUSTOM_PREFIX + "config" + ssid, System.currentTimeMillis());
		// Every save resets both recorded counters to 0 and sets logintoafterreconnect to false.
		meditor.putLong(CUSTOM_PREFIX + "recordedsucces" + ssid, 0L);
		meditor.putLong(CUSTOM_PREFIX + "recordedfailure" + ssid, 0L);

		meditor.apply();
	}
	

	/**
	 * Toggles Wifi (off-on)
	 *
	 * @param wifiManager The reference to the WifiManager instance
	 */
	public static void toggleWifi(WifiManager wifiManager) {
		// Does nothing while Wi-Fi is off. Otherwise it blocks the calling thread for about 6
		// seconds, and interruptions during the pauses are ignored.
		if (wifiManager != null) {
			if (wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
				try { Thread.sleep(3000); } catch (Exception ex) {}
				wifiManager.setWifiEnabled(true);
				try { Thread.sleep(3000); } catch (Exception ex) {}
			}
		}
	}
	

	/**
	 * Strips the quotes from the SSID; the parameters and the result are left unchanged.
	 *
	 * @param q      The querystring parameters
	 * @param ssid   The SSID
	 * @param result The result of the preceding request
	 */
	protected static void prepareSsid(List<? extends NameValuePair> q, String ssid, LoginResult result) {
		ssid = stripQuotes(ssid);
	}


	/**
	 * Checks whether an SSID is in the list of custom networks
	 *
	 * @param ssid The SSID to look up, quotes are ignored
	 * @param c    The context
	 * @return true if the SSID is a custom network
	 */
	public static boolean isCustomSsid(String ssid, Context c) {
		if (ssid != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
			ssid = stripQuotes(ssid);
			Set<String> customssids = settings.getStringSet("customssidlist", null);
			if (customssids != null) {
				for (String customssid : customssids) {
					// Exact, case-sensitive match after quotes are removed.
					if (customssid.equals(ssid)) return true;
				}
			}
		}
		return false;
	}


	/**
	 * Tries to log in to a custom configured network, at most 3 attempts
	 *
	 * @param ssid    The ssid to log in to
	 * @param c       The context
	 * @param service The service used for the attempts
	 * @return true on success, false on fail
	 */
	public static boolean loginCustomNetwork(String ssid, Context c, WifiAutoLoginMyIntentService service) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(c);
		// Keys are built from ssid exactly as given, while saveCustomNetwork strips quotes before
		// storing, so callers must pass the bare SSID.
		String loginparams = settings.getString("customloginparams" + ssid, null);
		String useragent = settings.getString("customuseragent" + ssid, null);

		boolean success = false;

		if (loginparams != null) {

			WifiManager wifiMgr = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);

			int numAttempts = 0;
			// Up to 3 attempts. Each begins with a 1 second pause and may run several requests
			// with a 6000 ms timeout. With no stored login parameters, false is returned without a
			// request.
			while (!success && numAttempts < 3) {
				success = attemptLogin(useragent, loginparams, false, ssid, 6000, service, true, wifiMgr);
				numAttempts++;
			}

		}

		return success;
	}


	/**
	 * Returns true when the probe fails after the attempt, which is the reverse of attemptLogin.
	 */
	protected static boolean attemptLogout(String userAgent, String logoutPageUrl, String logoutParams, boolean logoutProcedure, String ssid, int timeout, WifiAutoLoginMyIntentService service, boolean toggleWifi, WifiManager wifiManager) {

		try { Thread.sleep(1000); } catch (Exception ex) {}

		LocationTrackingRedirectHandler redirectHandler = new LocationTrackingRedirectHandler();
		DefaultHttpClient httpClient = createHttpClient(timeout, redirectHandler, userAgent);

		// Step 1: Request the logout page
		LoginResult logoutPageResult = httpGetWithSession(httpClient, redirectHandler, logoutPageUrl, null, false, wifiManager);
		boolean success = false;
		// Logout counts as done when the connectivity probe fails. If the logout page can't be
		// fetched and the probe also fails, the session is taken as already closed and step 2 is
		// skipped.
		if (!logoutPageResult.success) {
			// Connectivity probe
			LoginResult probe = probeConnectivity(null, null, false, null);
			if (!probe.success) {
				success = true;
			}
		}
		LoginResult result = new LoginResult();

		String errorReport = "";
		if (!success) {

			try { Thread.sleep(1000); } catch (Exception ex) {}

			// Step 2: Log out
			List<NameValuePair> formData = parseParams(logoutParams);
			String method = getFormValue(formData, "method");
			String actionUrl = getFormValue(formData, "action");
			formData = removeControlParams(formData);
			// A method other than get or post sends nothing and leaves result as an empty
			// LoginResult. The verifying probe still runs.
			if (method.equalsIgnoreCase("get")) { // GET request
				result = httpGetWithSession(httpClient, redirectHandler, actionUrl, formData, false, wifiManager);
			} else if (method.equalsIgnoreCase("post")) {
				result = httpPostWithSession(httpClient, redirectHandler, actionUrl, formData, false, wifiManager);
			}

			errorReport += result.errors;

			try { Thread.sleep(1000); } catch (Exception ex) {}

			// Step 3: Verify result
			LoginResult probe = probeConnectivity(null, null, false, wifiManager);
			if (!probe.success) {
				success = true;
			}

		}
		// "IOException:" is the marker written by the IOException branch of the request helpers.
		// "ClientProtocolException:" does not contain it, so those failures are still mailed. Only
		// step 2 errors are collected here, not those from the logout page request.
		if (!success && !errorReport.contains("IOException:")) {
			String subject = "[Wifi AutoLogin 2.9.1] [LOGOUTFAILURE] SSID: " + ssid;
			String body = "";
			body += "User Agent: " + userAgent + "\n";
			body += "Error:\n" + errorReport + "\n\n\n";
			body += "Contains positive answer: " + success + "\n";
			body += "Logout Page redirect URI: " + logoutPageResult.redirectUri + "\n";
			body += "Logout Page Host: " + logoutPageResult.host + "\n";
			body += "Logout Page Headers:\n";
			body += logoutPageResult.headers + "\n\n";
			body += "Logout Page Answer:\n";
			body += logoutPageResult.body + "\n\n\n\n\n";
			body += "LOGOUT redirect URI: " + result.redirectUri + "\n";
			body += "LOGOUT Host: " + result.host + "\n";
			body += "LOGOUT Headers:\n";
			body += result.headers + "\n\n";
			body += "LOGOUT Answer:\n";
			body += result.body;
			MailQueue.queueMail(service, subject, body);
		}

		return success;

	}


	protected static boolean attemptLogin(String userAgent, String loginParams, boolean logoutProcedure, String ssid, int timeout, WifiAutoLoginMyIntentService service, boolean toggleWifi, WifiManager wifiManager) {

		try { Thread.sleep(1000); } catch (Exception ex) {}

		LocationTrackingRedirectHandler redirectHandler = new LocationTrackingRedirectHandler();
		DefaultHttpClient httpClient = createHttpClient(timeout, redirectHandler, userAgent);

		// Step 1: Probe connectivity
		LoginResult result = probeConnectivity(httpClient, redirectHandler, toggleWifi, wifiManager);
		boolean success = result.success;
		String errorReport = "" + result.errors;
		// setActionPoint is only called when a login is needed. A probe that already succeeds
		// returns true without sending the login parameters.
		if (!success) {
			service.setActionPoint(ssid);
		}

		LoginResult probeResult = result;

		result = new LoginResult();
		if (!success) {

			try { Thread.sleep(1000); } catch (Exception ex) {}

			// Step 2: Log in
			List<NameValuePair> formData = parseParams(loginParams);
			prepareSsid(formData, ssid, probeResult);
			String method = getFormValue(formData, "method");
			String actionUrl = getFormValue(formData, "action");
			formData = removeControlParams(formData);
			if (method.equalsIgnoreCase("get")) { // GET request
				result = httpGetWithSession(httpClient, redirectHandler, actionUrl, formData, false, wifiManager);
			} else if (method.equalsIgnoreCase("post")) { // POST request
				result = httpPostWithSession(httpClient, redirectHandler, actionUrl, formData, false, wifiManager);
			}
			errorReport += result.errors;

			try { Thread.sleep(1000); } catch (Exception ex) {}

			// Step 3: Verify result
			LoginResult probe = probeConnectivity(null, null, false, wifiManager);
			if (probe.success) {
				success = true;
			}

		}

		// As in attemptLogout, failures whose report holds "IOException:" are not mailed.
		if (!success && !errorReport.contains("IOException:")) {
			String subject = "[Wifi AutoLogin 2.9.1] [LOGINFAILURE] SSID: " + ssid;
			String body = "";
			body += "User Agent: " + userAgent + "\n";
			body += "Error:\n" + errorReport + "\n\n\n";
			body += "Contains positive answer: " + success + "\n";
			body += "GET redirect URI: " + probeResult.redirectUri + "\n";
			body += "GET Host: " + probeResult.host + "\n";
			body += "GET Headers:\n";
			body += probeResult.headers + "\n\n";
			body += "GET Answer:\n";
			body += probeResult.body + "\n\n\n\n\n";
			// Parameters go through maskParams, so only method and action values appear in full in
			// the mail.
			body += "LOGIN formdata: " + maskParams(loginParams) + "\n";
			body += "LOGIN redirect URI: " + result.redirectUri + "\n";
			body += "LOGIN Host: " + result.host + "\n";
			body += "LOGIN Headers:\n";
			body += result.headers + "\n\n";
			body += "LOGIN Answer:\n";
			body += result.body;
			MailQueue.queueMail(service, subject, body);
		}

		return success;

	}


	protected static boolean attemptLoginWithKeywords(String serverUrl, List<? extends NameValuePair> params, String[] targetKeywords, boolean logoutProcedure, String ssid, int timeout, WifiAutoLoginMyIntentService service, boolean toggleWifi, WifiManager wifiManager) {

		try { Thread.sleep(1000); } catch (Exception ex) {}

		LocationTrackingRedirectHandler redirectHandler = new LocationTrackingRedirectHandler();
		DefaultHttpClient httpClient = createHttpClient(timeout, redirectHandler, null);

		// Step 1: Probe connectivity
		LoginResult result = probeConnectivity(httpClient, redirectHandler, toggleWifi, wifiManager);
		boolean success = result.success;
		String errorReport = "" + result.errors;
		// In this variant a keyword found in the probe answer also counts as success, and then no
		// POST is sent.
		if (!success) success = containsAnyKeyword(result.body, targetKeywords);
		if (!success) {
			service.setActionPoint(ssid);
		}

		result = new LoginResult();
		if (!success) {

			try { Thread.sleep(1000); } catch (Exception ex) {}

			// Step 2: Post the login parameters
			result = httpPostWithSession(httpClient, redirectHandler, serverUrl, params, false, wifiManager);
			errorReport += result.errors;
			// The POST succeeds only if its answer holds a keyword. Without a match, the closing
			// probe decides. This variant queues no failure mail.
			success = containsAnyKeyword(result.body, targetKeywords);

		}
		if (!success) {

			try { Thread.sleep(1000); } catch (Exception ex) {}

			// Step 3: Verify result
			LoginResult probe = probeConnectivity(null, null, false, wifiManager);
			if (probe.success) {
				success = true;
			}

		}

		return success;

	}


	public static boolean containsAnyKeyword(String content, String[] keywords) {
		if (content != null) {
			if (keywords != null) {
				for (int i=0; i < keywords.length; i++) {
					if (keywords[i] != null) {
						// Case-sensitive substring match. Null content or a null list gives false,
						// and null entries are skipped.
						if (content.contains(keywords[i])) return true;
					}
				}
			}
		}
		return false;
	}


	protected static boolean attemptLoginWithRedirectForm(List<? extends NameValuePair> params, String[] targetKeywords, boolean logoutProcedure, String ssid, int timeout, WifiAutoLoginMyIntentService service, boolean toggleWifi, WifiManager wifiManager) {

		try { Thread.sleep(1000); } catch (Exception ex) {}

		LocationTrackingRedirectHandler redirectHandler = new LocationTrackingRedirectHandler();
		DefaultHttpClient httpClient = createHttpClient(timeout, redirectHandler, null);

		// Step 1: Probe connectivity
		LoginResult result = probeConnectivity(httpClient, redirectHandler, toggleWifi, wifiManager);
		boolean success = result.success;
		String errorReport = "" + result.errors;
		if (!success) success = containsAnyKeyword(result.body, targetKeywords);
		if (!success) {
			service.setActionPoint(ssid);
		}

		LoginResult probeResult = result;

		result = new LoginResult();
		if (!success) {

			try { Thread.sleep(1000); } catch (Exception ex) {}

			// Find the action URL of the HTTPS post form in the probe answer
			int formTagStartPos = probeResult.body.indexOf("<form method=\"post\" action=\"https:");
			int formActionStartPos = -1;
			int formActionEndPos = -1;
			if (formTagStartPos > -1) {
				formActionStartPos = probeResult.body.indexOf("action=", formTagStartPos) + 8;
				if (formActionStartPos > -1) {
					formActionEndPos = probeResult.body.indexOf("\">", formActionStartPos);
				}
			}
			if ((formActionStartPos > -1) && (formActionEndPos > -1) && (formActionStartPos < formActionEndPos)) {

				// Step 2: Post the login parameters
				LoginResult postResult = httpPostWithSession(httpClient, redirectHandler, probeResult.body.substring(formActionStartPos, formActionEndPos), params, false, wifiManager);
				errorReport += postResult.errors;

			} else {
				result.success = false;
				success = false;
			}

		}
		if (!success) {

			try { Thread.sleep(1000); } catch (Exception ex) {}

			// Step 3: Verify result
			LoginResult probe = probeConnectivity(null, null, false, wifiManager);
			if (probe.success) {
				success = true;
			}

		}

		return success;

	}

	/**
	 * Tries to perform a request at a specific URL using HTTP POST
	 * (HttpClient will be created if null, attempts will NOT be retried, headers and answer are collected)
	 *
	 * @param httpClient       Your HttpClient object. If null, it will be created.
	 * @param redirectHandler  Your RedirectHandler for location tracking. Replaced by a new one if HttpClient is null.
	 * @param serverUrl        The URL to post the parameters to
	 * @param params           The parameters to post
	 * @param toggleWifi       Weither to toggle WiFi on nonfatal errors (client protocol and I/O exceptions)
	 * @param wifiManager      Your WifiManager instance, only used if toggleWifi is true
	 * @return LoginResult instance containing the result of the operation
	 */
	public static LoginResult httpPostWithSession(DefaultHttpClient httpClient, LocationTrackingRedirectHandler redirectHandler, String serverUrl, List<? extends NameValuePair> params, boolean toggleWifi, WifiManager wifiManager) {

		LoginResult result = new LoginResult();

		if (httpClient == null) {
			redirectHandler = new LocationTrackingRedirectHandler();
			httpClient = createHttpClient(6000, redirectHandler, null);
		}

		HttpEntity entity = null;

		try {

			DebugLog.log("WifiAutoLogin", "Starting POST AutoLogin");
			HttpPost httpPost = new HttpPost(serverUrl);
			DebugLog.log("WifiAutoLogin", "HttpPost created");
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			DebugLog.log("WifiAutoLogin", "Entity set");

			redirectHandler.clearLastLocation();
			HttpResponse response = httpClient.execute(httpPost);
			
			URI lastLocation = redirectHandler.getLastLocation();
			if (lastLocation != null) {
				result.redirectUri = lastLocation.toString();
				result.host = lastLocation.getHost();
			}

			Header[] headers = response.getAllHeaders();
			for (int i=0; i < headers.length; i++) {
				String key = headers[i].getName();
				String value = headers[i].getValue();
				result.headers += key + ": " + value + "\n";
			}

			DebugLog.log("WifiAutoLogin", "HttpPost executed");

			entity = response.getEntity();
			InputStream content = entity == null ? null : entity.getContent();
			if (content != null) {

				try {

					BufferedReader in = new BufferedReader(new InputStreamReader(content));
					StringWriter resultStringWriter = new StringWriter(20000);
					
					for (int c = in.read(); c != -1; c = in.read()) {
						resultStringWriter.append((char)c);
					}

					result.body = resultStringWriter.toString();
					result.success = true;

				} catch (ArrayIndexOutOfBoundsException ex) {
					result.body = "";
					result.success = false;
				}
			} else {
				result.body = "";
				result.success = false;
			}

		} catch (ClientProtocolException ex) {
			result.errors += "\nClientProtocolException:\n";
			if (ex.getMessage() != null) result.errors += ex.getMessage() + "\n";
			result.errors += "StackTrace:\n";
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			result.errors += writer.toString();
			result.success = false;

			if (toggleWifi) toggleWifi(wifiManager);

		} catch (IOException ex) {
			result.errors += "\nIOException:\n";
			if (ex.getMessage() != null) result.errors += ex.getMessage() + "\n";
			result.errors += "StackTrace:\n";
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			result.errors += writer.toString();
			result.success = false;

			if (toggleWifi) toggleWifi(wifiManager);
			
		} finally {
			if (entity != null) {
				try {
					 entity.consumeContent();
				 } catch (Exception e) {
					 // Ignore
				 }
			}
		}

		return result;
	}


	protected static String getCurrentSsid (Context c) {

		WifiManager wifiMan = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo;
		String result = null;
		if (wifiMan != null) {
			wifiInfo = wifiMan.getConnectionInfo();
			if (wifiInfo != null) {

				// Returns the SSID without quotes, or null when there is no WifiManager or
				// connection info.
				result = wifiInfo.getSSID();
				if (result != null) result = stripQuotes(result);
				return result;

			}
		}
		return result;
	}


	public static String maskParams(String formData) {

		String result = "";
		if (formData != null) {
			List<NameValuePair> data = parseParams(formData);
			if (data != null) {
				for (int i=0; i < data.size(); i++) {
					NameValuePair pair = data.get(i);
					if (i > 0) result += "&";
					result += pair.getName() + "=";
					if (pair.getName().equalsIgnoreCase("method") || pair.getName().equalsIgnoreCase("action")) {
						result += pair.getValue();
					} else {
						// Example: "method=post&user=ab&pass=xyz" becomes
						// "method=post&user=**&pass=***". Each value keeps its length.
						for (int j=0, cnt=pair.getValue().length(); j<cnt; j++) {
							result += "*";
						}
					}
				}
			}
		}

		return result;
	}


	public static boolean logoutCustomNetwork(String ssid, Context context, WifiAutoLoginMyIntentService service) {
		boolean logoutFirst = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Logout runs only when the logout procedure flag is set and both the logout params and
		// page URL are stored. Otherwise false is returned without a request. As in
		// loginCustomNetwork, ssid is used in the keys as given.
		logoutFirst = settings.getBoolean("customlogoutprocedure" + ssid, false);
		String parms = null;
		String url = null;
		String useragent = null;
		if (logoutFirst) {
			parms = settings.getString("customlogoutparams" + ssid, null);
			url = settings.getString("customlogoutpageurl" + ssid, null);
			useragent = settings.getString("customuseragent" + ssid, null);
		}
		boolean success = false;
		if (logoutFirst) {
			if ((parms != null) && (url != null)) {
				WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				int numTries = 0;
				while (!success && (numTries < 3)) {
					success = attemptLogout(useragent, url, parms, false, ssid, 6000, service, false, wifiMgr);
					numTries++;
				}
			}
		}
		return success;
	}


	protected static List<NameValuePair> parseParams(String q) {

		List<NameValuePair> result = new ArrayList<NameValuePair>();
		String tmpParamName;
		String tmpParamVal;
		char current;
		int length;
		int pos;
		boolean encodedValue = false;
		String methodValue = "";

		if (q != null) {
			char[] arr = q.toCharArray();
			length = arr.length;
			if (length > 0) {

				// Each pass leaves pos on the separator that closed the pair (an '&', or the '?'
				// of a GET action), and the loop's pos++ steps over it.
				for (pos = 0; pos < length; pos++) {

					tmpParamName = "";
					tmpParamVal = "";

					for ( ; ( (pos < length) && (arr[pos] != '=') ); pos++) {
						current = arr[pos];
						tmpParamName += current;
					}
					// Skips the '='. Text with no '=' puts the rest into the name and leaves the
					// value empty.
					pos++;
					if (tmpParamName.equalsIgnoreCase("method") && (pos < length) && (arr[pos] == '(') ) {
						encodedValue = true;
					}
					if (encodedValue && (pos < length) && (arr[pos] == '(') ) {
						pos++;
					}
					if (encodedValue) {
						boolean endOfEncodedValue = false;
						while (!endOfEncodedValue) {
							if (pos < length) {
								if (arr[pos] == ')') {
									// A ')' that is neither last nor followed by '&' is kept as
									// part of the value.
									if (pos < (length - 1)) {
										if (arr[pos+1] == '&') {
											pos++;
											endOfEncodedValue = true;
										} else {
											current = arr[pos];
											tmpParamVal += current;
											pos++;
										}
									} else {
										pos++;
										endOfEncodedValue = true;
									}
								} else {
									current = arr[pos];
									tmpParamVal += current;
									pos++;
								}
							} else {
								endOfEncodedValue = true;
							}
						}
					} else {
						for ( ; (pos < length); pos++) {
							current = arr[pos];
							if (current == '&') break;
							// For a GET form the action value ends at its query string
							if (tmpParamName.equalsIgnoreCase("action") && methodValue.equalsIgnoreCase("get")) {
								if (current == '?') break;
							}
							tmpParamVal += current;
						}
						// A followed link's query comes encoded: decoded here, as buildGetUrl
						// encodes each name and value again
						if (methodValue.equalsIgnoreCase("get") && !tmpParamName.equalsIgnoreCase("action")) {
							try {
								tmpParamName = URLDecoder.decode(tmpParamName, HTTP.DEFAULT_CONTENT_CHARSET);
								tmpParamVal = URLDecoder.decode(tmpParamVal, HTTP.DEFAULT_CONTENT_CHARSET);
							} catch (Exception e) {
								// A stray '%' keeps the text as it was recorded
							}
						}
					}
					NameValuePair pair = new BasicNameValuePair(tmpParamName, tmpParamVal);
					result.add(pair);
					// methodValue is only set once the method pair is complete, so the '?' cut
					// applies only to an action that comes after method.
					if (tmpParamName.equalsIgnoreCase("method")) {
						methodValue = tmpParamVal;
					}

				}

			}
		}

		return result;
	}


}

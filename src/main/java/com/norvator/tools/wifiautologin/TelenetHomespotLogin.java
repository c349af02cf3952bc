/*
 * Login strategy that posts the saved credentials to a fixed HTTPS login page through
 * AutoLoginHelper. Along with them it sends fixed operator, keep-signed-in and terms-accepted
 * fields. It retries until the helper reports success or the attempt limit for index runs out.
 * Success is judged against three confirmation phrases in different languages, and the network
 * settings come from slot 0 of the helper's arrays.
 */
package com.norvator.tools.wifiautologin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.norvator.common.logging.DebugLog;

class TelenetHomespotLogin implements LoginStrategy {
	
	@Override
	public boolean attemptLogin(int index, Context context, WifiAutoLoginMyIntentService service, Object arg) {
		boolean tryLogin = false;
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(5);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// If nothing has been saved, both values fall back to "Unknown", so the request is still
		// sent.
		String username = prefs.getString("TELENETHOMESPOT_username_text", "Unknown");
		String password = prefs.getString("TELENETHOMESPOT_password_text", "Unknown");
		
		valuePairs.add(new BasicNameValuePair("operator", "TLN"));
		valuePairs.add(new BasicNameValuePair("userName", username));
		valuePairs.add(new BasicNameValuePair("passWord", password));
		valuePairs.add(new BasicNameValuePair("keepMeSignedIn", "1"));
		valuePairs.add(new BasicNameValuePair("terms", "1"));		
		DebugLog.log("WifiAutoLogin","ValuePairs created");
		
		String keywords[] = {"U bent ingelogd!","Vous êtes connecté à l'internet!", "You are logged in!"};
		
		WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// The loop ends at the first successful call. For example, with a limit of 3 and success
		// on the first try, only one request is made. A limit of 0 returns false without any
		// request.
		for (int count = 0; tryLogin == false && count < AutoLoginHelper.maxAttempts[index]; count++) {
			tryLogin = AutoLoginHelper.attemptLoginWithKeywords(
					"https://wifiportal.telenet.be/homespot/login.html", valuePairs, keywords, 
					AutoLoginHelper.loginEnabled[0], AutoLoginHelper.networkNames[0], AutoLoginHelper.timeouts[0], 
					service, AutoLoginHelper.logoutEnabled[0], mgr);
		}
		return tryLogin;
	}
}

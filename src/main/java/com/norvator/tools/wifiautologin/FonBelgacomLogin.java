/*
 * Login strategy that reads the saved username and password from the default shared preferences
 * and adds them, with a fixed remember flag, to a set of form fields. It then calls
 * AutoLoginHelper's redirect-form login repeatedly until one call reports success or the attempt
 * limit for index runs out. The helper checks success against the two welcome phrases.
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

class FonBelgacomLogin implements LoginStrategy {

	@Override
	public boolean attemptLogin(int index, Context context, WifiAutoLoginMyIntentService service, Object arg) {
		boolean tryLogin = false;
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		
		//here the login data needs to be obtained
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// If no value has been saved, the literal "Unknown" is used, so a login is still
    	// attempted.
    	String username = prefs.getString("FON_BELGACOM_username_text", "Unknown");
    	String password = prefs.getString("FON_BELGACOM_password_text", "Unknown");
		
		valuePairs.add(new BasicNameValuePair("USERNAME", username));
		valuePairs.add(new BasicNameValuePair("PASSWORD", password));
		valuePairs.add(new BasicNameValuePair("remember", "1"));
		DebugLog.log("WifiAutoLogin","ValuePairs created");

		final String keywords[] = {
				"U bent nu klaar om te surfen...", 
				"Congratulations! You are ready to surf the web..."
				};
		
		WifiManager mgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// The loop stops at the first true result. With a limit of 3 and success on the second
		// call, exactly two calls are made. With a limit of 0 or less, no call is made and false
		// is returned.
		for (int count = 0; tryLogin == false && count < AutoLoginHelper.maxAttempts[index]; count++) {
			// The network settings always come from slot 2 of the helper's arrays; index only
			// chooses the attempt limit.
			tryLogin = AutoLoginHelper.attemptLoginWithRedirectForm(
					valuePairs, keywords, 
					AutoLoginHelper.loginEnabled[2], AutoLoginHelper.networkNames[2], AutoLoginHelper.timeouts[2],
					service, AutoLoginHelper.logoutEnabled[2], mgr);
		}
		
		return tryLogin;
	}

}

/*
 * Common contract for hotspot login variants; each implementation returns whether its login
 * attempt succeeded.
 */
package com.norvator.tools.wifiautologin;

import android.content.Context;

public interface LoginStrategy {
	
	public boolean attemptLogin(int index, Context context, WifiAutoLoginMyIntentService service, Object args);

}

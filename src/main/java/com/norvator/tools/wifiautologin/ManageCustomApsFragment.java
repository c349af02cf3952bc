/*
 * Fragment that shows one custom access point's details and keeps them and a banner ad refreshed.
 * onCreateView finds the views and reads the SSID argument, onResume starts a once-a-second poller
 * that calls requestAd, and requestAd loads the ad when a preference allows it and then redraws
 * the details. Without a verified premium signature, updateDetails enforces a seven-day window
 * counted from a stored per-SSID timestamp, removing the network when it runs out, and decides
 * whether to show the buy-premium button. onPause disables the ad and stops the polling by
 * clearing the visible flag.
 */
package com.norvator.tools.wifiautologin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.gms.ads.AdView;
import com.norvator.lib.ads.AdController;
import com.norvator.common.logging.DebugLog;

import java.util.Set;

/**
 * Shows the details of one custom access point.
 */
public class ManageCustomApsFragment extends Fragment {
    private WifiDetailsView detailsView;
    private Button updateButton, deleteButton, buyPremiumButton;
    private CheckBox loginCheckBox;
    /**
     * Set once an ad load has started, or for premium users, so requestAd loads at most once per
     * resume.
     */
    private boolean adRequested;
    private AdView adView;
	private AdController adHelper = null;
	/**
	 * Created anew in each onResume; the poller reposts itself on it.
	 */
	Handler handler;
    /**
     * True between onResume and onPause; the poller stops rescheduling once it is false.
     */
    boolean visible = false;
    /**
     * Read from the customap_ssid_arg argument; it may also equal the empty-list placeholder
     * string, which disables every control.
     */
    String ssid;

    /**
     * Rebuilds the details lines and the control states from the default shared preferences; it
     * must run after onCreateView has found the views and read the SSID.
     */
    private void updateDetails() {
        int suggestpremiumkey = View.GONE;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // For premium users the -1 values remain, so remain > 0 fails and only the two basic lines
        // are shown.
        long deadend = -1, endtrial = -1, remain = -1, totremain, hours = 0, minutes = 0, seconds = 0;

        if (!((ManageCustomAPsActivity) getActivity()).premiumChecker.verifySignature()) {
            // Calculate end of trial period

            long now = System.currentTimeMillis();
            // The stored timestamp plus seven days (604800000 ms) gives the deadline; with no
            // stored value it is 0, so the deadline is long past and the network is removed.
            endtrial = sharedPref.getLong("customconfig" + ssid, 0);
            // Calculate time remaining
            deadend = endtrial + 604800000L;
            remain = deadend - now;
            // When the window has run out the custom network is removed and every countdown field
            // is zeroed.
            if (remain <= 0) {
                AutoLoginHelper.removeCustomNetwork(getActivity(), ssid);
                remain = totremain = hours = minutes = seconds = 0;
            } else {
                // Example: remain 3723000 ms gives totremain 3723 s, seconds 3, then 62 minutes,
                // so minutes 2 and hours 1, shown as 01:02:03; hours is not wrapped at 24.
                totremain = remain / 1000;
                seconds = totremain % 60;
                totremain /= 60;
                minutes = totremain % 60;
                hours = totremain / 60;
            }
            // More than three days (259200000 ms) after the first-time-shown timestamp the
            // buy-premium button is shown; with no stored timestamp the default now makes the
            // difference 0.
            if (now - sharedPref.getLong("wifiautologinfirsttimeshown", now) > 259200000L) {
                suggestpremiumkey = View.VISIBLE;
            }
        }
        // Check if ssid is still configured, if not removed configuration.
        Set<String> customAPs = sharedPref.getStringSet("customssidlist", null);
        String[] details;
        // The empty-list placeholder shows a single line and disables every control.
        if (ssid.equals(getResources().getString(R.string.custom_aps_emptylist_indication))) {
            details = new String[1];
            details[0] = getResources().getString(R.string.custom_aps_emptylist_indication);
            loginCheckBox.setChecked(false);
            loginCheckBox.setEnabled(false);
            updateButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else if (!customAPs.contains(ssid)) {
            details = new String[2];
            details[0] = getResources().getString(R.string.custom_aps_ssidremoved_indication);
            details[1] = getResources().getString(R.string.custom_aps_suggestpremiumkey_indication);
            loginCheckBox.setChecked(false);
            loginCheckBox.setEnabled(false);
            updateButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            // Two lines by default; a running window adds a blank line and the countdown, and with
            // under four days (345600000 ms) left also the premium suggestion, which forces the
            // button visible.
            int numdetails = 2;
            if (remain > 0) {
                numdetails = 4;
                if (remain < 345600000L) {
                    suggestpremiumkey = View.VISIBLE;
                    numdetails = 5;
                }
            }
            details = new String[numdetails];
            details[0] = "SSID: " + ssid;
            details[1] = getResources().getString(R.string.managecustomapsdetailslogoutrecorded) + " " + (sharedPref.getBoolean("customlogoutprocedure" + ssid, false) ? getResources().getString(R.string.managecustomapsdetailsyes) : getResources().getString(R.string.managecustomapsdetailsno));
            if (numdetails > 2) {
                details[2] = " ";
                details[3] = getResources().getString(R.string.text_managacustomaps_overview_timeleft) + String.format(" %02d:%02d:%02d", hours, minutes, seconds);
                if (numdetails > 4) {
                    details[4] = getResources().getString(R.string.custom_aps_suggestpremiumkey_indication);
                }
            }
            loginCheckBox.setEnabled(true);
            // The checkbox shows checked if either custom login flag is set for this SSID.
            loginCheckBox.setChecked(sharedPref.getBoolean("customloginto" + ssid, false) || sharedPref.getBoolean("customlogintoafterreconnect" + ssid, false));
            updateButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
        // suggestpremiumkey holds a View visibility constant, GONE unless one of the rules above
        // made it VISIBLE.
        buyPremiumButton.setVisibility(suggestpremiumkey);
        detailsView.setDetails(getResources().getString(R.string.managecustomapsdetailstitle), details);
    }

    /**
     * Stops the ad controller and hides the ad view; it relies on adHelper and adView from
     * onCreateView.
     */
    private void disableAd() {
		adHelper.stop();
		adView.setEnabled(false);
		adView.setVisibility(View.GONE);
	}

    /**
     * Called by the poller each second while visible: it loads the ad once per resume, only after
     * isconnectedadcanbeloaded, which onResume clears, is true again, and always refreshes the
     * details so the countdown ticks.
     */
    final void requestAd() {
        if (!adRequested) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (sharedPref.getBoolean("isconnectedadcanbeloaded", false)) {
                DebugLog.log("WifiAutoLogin", "Ad requested to load");
                adRequested = true;
                adView.setVisibility(View.VISIBLE);
                adView.setEnabled(true);
                adHelper.loadAd(getActivity(), 5678);
            } else {
                DebugLog.log("WifiAutoLogin", "Not connected, won't load Ad yet.");
            }
        }
        updateDetails();
    }

    public ManageCustomApsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_custom_aps, container, false);
        detailsView = (WifiDetailsView) rootView.findViewById(R.id.CustomAPDetailsView);

		adView = (AdView) rootView.findViewById(R.id.adViewBottomManageCustomAPs);
		adHelper = new AdController(adView);

        updateButton = (Button) rootView.findViewById(R.id.buttonupdatecustomap);
        deleteButton = (Button) rootView.findViewById(R.id.buttondeletecustomap);
        buyPremiumButton = (Button) rootView.findViewById(R.id.buttonbuyPremiumKey);
        loginCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_custom_enable_login);

        Bundle bundle = getArguments();
        // The arguments must carry the SSID, since the first updateDetails below needs it as well
        // as every view found above.
        ssid = bundle.getString("customap_ssid_arg");
        updateDetails();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        updateDetails();
        // Premium users get adRequested set so requestAd never loads an ad, and the ad view is
        // hidden.
        if (((ManageCustomAPsActivity) getActivity()).premiumChecker.verifySignature()) {
            // When premium is bought, don't run ad
            adRequested = true;
            adView.setEnabled(false);
            adView.setVisibility(View.GONE);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Otherwise the ad flag is reset, the connection preference is cleared and a reconnect
            // is requested, so requestAd waits until isconnectedadcanbeloaded is set true again.
            adRequested = false;
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putBoolean("isconnectedadcanbeloaded", false);
            edit.putBoolean("connectedstatuscheckrequested", true);
            edit.apply();
            WifiAutoLoginMyIntentService.requestReconnect(getActivity());
            DebugLog.log("WifiAutoLogin", "Requested for isconnected state as trigger for adload");
        }
        // A new handler and poller start on each resume, and the poller's first run comes one
        // second later.
        handler = new Handler();
        handler.postDelayed(new ManageCustomApsPoller(this), 1000);
    }

    @Override
	public void onPause() {
		disableAd();
		super.onPause();
        // Clearing visible ends the poller at its next run.
        visible = false;
		WifiAutoLoginMyIntentService.requestReconnect(getActivity());
	}

}

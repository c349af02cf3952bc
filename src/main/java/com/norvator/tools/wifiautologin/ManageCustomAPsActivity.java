/*
 * Lets the user manage custom access points. refreshCustomApList fills the action bar's dropdown
 * from the customssidlist preference, and each selection puts a new ManageCustomApsFragment for
 * that SSID into the container. The button and checkbox handlers then read that SSID through
 * apFragment.ssid. When the activity starts with the extraconfiguressid extra, as
 * LoginFailedActivity's configure button sends, the first onResume forwards that SSID to
 * CollectingAPData for reconfiguration. The selected dropdown index is saved across restarts and
 * selected again in onResume.
 */
package com.norvator.tools.wifiautologin;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.norvator.common.logging.DebugLog;

import java.util.Iterator;
import java.util.Set;

public class ManageCustomAPsActivity extends android.support.v4.app.FragmentActivity implements ActionBar.OnNavigationListener {

	/**
	 * Dropdown entries, in the set's iteration order. With no custom networks it holds one
	 * placeholder text, so index 0 always exists.
	 */
	private String[] customSsids;
	private ManageCustomApsFragment apFragment;
	/**
	 * Set in onCreate when an SSID extra arrived. onResume clears it after launching
	 * reconfiguration, so reconfiguration starts once per instance.
	 */
	private boolean reconfigurePending = false;
	private DialogHelper dialogHelper;
	AutoLoginServiceClient premiumChecker = null;
	private String pendingSsid;
	/**
	 * Index saved before a restart and applied once by onResume; 0 means there is nothing to
	 * restore.
	 */
	private int restoredNavigationIndex = 0;
	private CrashHandler crashHandler;

	public void callBuyPremiumKey(View view) {
		dialogHelper.showDialog(
				this,
				getResources().getString(R.string.warningbeforebuyingpremiumkeydialogtitle),
				getResources().getString(R.string.warningbeforebuyingpremiumkeydialogmessage),
				getResources().getString(R.string.warningbeforebuyingpremiumkeydialogok),
				new BuyPremiumConfirmListener(this),
				getResources().getString(R.string.warningbeforebuyingpremiumkeydialogcancel),
				new CustomApsNoOpDialogListener(this),
				null,
				null,
				false
				);		
	}

	public void callDeleteCustomAP(View view) {
		// Removes the entry at the dropdown's selected index, then rebuilds the list from
		// preferences.
		int inx = getActionBar().getSelectedNavigationIndex();
		AutoLoginHelper.removeCustomNetwork(this, customSsids[inx]);
		refreshCustomApList();
	}

	public void callUpdateCustomAP(View view) {
		Intent intentReConfig = new Intent(this, CollectingAPData.class);
		// Passes the SSID of the fragment currently shown.
		intentReConfig.putExtra("com.norvator.tools.wifiautologin.extrareconfiguressid", apFragment.ssid);
		startActivity(intentReConfig);
	}

	protected void refreshCustomApList() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Set<String> customNetworks = sharedPreferences.getStringSet("customssidlist", null);
		// An absent or empty set gives the single placeholder entry.
		if ( customNetworks != null && customNetworks.size() > 0 ) {
			customSsids = new String[customNetworks.size()];
			int i = 0;
			Iterator<String> iterator = customNetworks.iterator();
			// The index bound keeps the copy inside the array that was sized from the same set.
			while ( iterator.hasNext() && i < customSsids.length ) {
				String value = iterator.next();
				customSsids[i] = value;
				++i;
			}
		} else {
			customSsids = new String[1];
			customSsids[0] = getResources().getString(R.string.custom_aps_emptylist_indication);
		}
		ActionBar actionBar = getActionBar();
		// Specify a SpinnerAdapter to populate the dropdown list.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				actionBar.getThemedContext(),
				android.R.layout.simple_list_item_1,
				android.R.id.text1, customSsids);           
		// Set up the dropdown list navigation in the action bar.
		actionBar.setListNavigationCallbacks(spinnerAdapter, this);
	}

	/**
	 * Handles only the enable-login checkbox, and always clears customlogintoafterreconnect for
	 * the fragment's SSID. Ticking it enables customloginto, unless the SSID is also a built-in
	 * network whose own checkbox is on. In that case it opens a dialog with a
	 * CustomLoginDialogListener for each answer and writes customloginto as false. Unticking it
	 * writes false.
	 */
	public void onCheckboxClicked(View view) {
		boolean checked = ((CheckBox) view).isChecked();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		int id = view.getId();
		int index;
        switch ( id ) {
        case R.id.checkbox_custom_enable_login:
        	boolean index_found = false;
        	String ssid = apFragment.ssid;
            if ( checked ) {
            	for ( index = 0; index < AutoLoginHelper.networkNames.length; ++index ) {
            		if ( AutoLoginHelper.networkNames[index].equals(ssid) ) {
            			String val = AutoLoginHelper.checkboxKeys[index];
            			if ( sharedPreferences.getBoolean(val, false) ) {
            				dialogHelper.showDialog(
            						this,
            						ssid + getResources().getString(R.string.text_managecustomaps_dialogenable_title),
            						getResources().getString(R.string.text_managecustomaps_dialogenable_message),
            						getResources().getString(R.string.text_managecustomaps_dialogenable_posbutton),
            						new CustomLoginDialogListener(this, ssid, true, index),
            						getResources().getString(R.string.text_managecustomaps_dialogenable_negbutton),
            						new CustomLoginDialogListener(this, ssid, false, index),
            						null,
            						null,
            						false
            						);
            				index_found = true;
            			}
            			// The first built-in name that matches ends the search, whether or not its
            			// checkbox is on.
            			break;
            		}
            	}
	            if ( index_found ) {
	            	// disable
	            	SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("customloginto" + ssid, false);
					editor.putBoolean("customlogintoafterreconnect" + ssid, false);
					editor.apply();	            
	            } else {
	            	SharedPreferences.Editor editor = sharedPreferences.edit();
		            editor.putBoolean("customloginto" + ssid, true);
					editor.putBoolean("customlogintoafterreconnect" + ssid, false);
					editor.apply();
	            }
            } else {
            	SharedPreferences.Editor editor = sharedPreferences.edit();
	            editor.putBoolean("customloginto" + ssid, false);
				editor.putBoolean("customlogintoafterreconnect" + ssid, false);
				editor.apply();
            }
            break;
        default:
        	break;
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		crashHandler = new CrashHandler(this);
 		DebugLog.setDebugEnabled(false);
		setContentView(R.layout.activity_manage_custom_aps);
		dialogHelper = new DialogHelper();
		if ( premiumChecker == null ) {
			premiumChecker = new AutoLoginServiceClient(this);
		}
		ActionBar actionBar = getActionBar();
 		actionBar.setDisplayShowTitleEnabled(false);
 		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		refreshCustomApList();
		// This extra is sent by LoginFailedActivity's configure button.
		pendingSsid = getIntent().getStringExtra("com.norvator.tools.wifiautologin.extraconfiguressid");
		if ( pendingSsid != null ) {
			reconfigurePending = true;
		} else {
			reconfigurePending = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manage_custom_aps, menu);
		return true;
	}


	@Override
	protected void onDestroy() {
		// Releases the checker created in onCreate and drops the reference.
		premiumChecker.release();
		premiumChecker = null;
		super.onDestroy();
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Create a new fragment for the selected network
		apFragment = new ManageCustomApsFragment();

		// Supply the ssid as an argument.
		Bundle args = new Bundle();
		// itemPosition indexes customSsids, so the placeholder entry also gets a fragment.
		args.putString("customap_ssid_arg", customSsids[itemPosition]);
		apFragment.setArguments(args);

		// Insert the fragment into the container
		getSupportFragmentManager().beginTransaction().replace(R.id.managecustomapcontainer, apFragment).commit();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result;
		switch ( item.getItemId() ) {
		case R.id.action_addcustomap:
			Intent intentConfigure = new Intent(this, CollectingAPData.class);
			startActivity(intentConfigure);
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
		dialogHelper.dismissDialog();
		super.onPause();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Rebuilds the dropdown from preferences. onResume, which rebuilds it too, selects the
		// saved index again.
		restoredNavigationIndex = savedInstanceState.getInt("selected_navigation_item");
		refreshCustomApList();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reconfiguration takes the place of the refresh on that resume; the list is rebuilt on
		// the next resume, when the user returns.
		if ( reconfigurePending ) {
			reconfigurePending = false;
			Intent intentReConfig = new Intent(this, CollectingAPData.class);
			intentReConfig.putExtra("com.norvator.tools.wifiautologin.extrareconfiguressid", pendingSsid);
			startActivity(intentReConfig);
		} else {
			refreshCustomApList();
		}
		// The network that was selected before a restart is selected again, while the list
		// still holds that index.
		if ( restoredNavigationIndex > 0 && restoredNavigationIndex < customSsids.length ) {
			getActionBar().setSelectedNavigationItem(restoredNavigationIndex);
		}
		restoredNavigationIndex = 0;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onRestoreInstanceState reads.
		outState.putInt("selected_navigation_item", getActionBar().getSelectedNavigationIndex());		
	}
}

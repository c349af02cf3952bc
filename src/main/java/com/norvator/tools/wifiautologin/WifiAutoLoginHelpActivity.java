/*
 * Activity that shows paged help content in a ViewPager. The pager is backed by HelpPagerAdapter,
 * which is built on the support fragment manager. When the activity is created it also creates a
 * CrashHandler tied to itself and inflates its own options menu.
 */
package com.norvator.tools.wifiautologin;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;

public class WifiAutoLoginHelpActivity extends FragmentActivity{
	
	HelpPagerAdapter pagerAdapter;
	ViewPager pager;
	private CrashHandler crashHandler;
	private static Bitmap[] helpImages = new Bitmap[3];
	private static boolean imagesLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.crashHandler = new CrashHandler(this);
		setContentView(R.layout.activity_wifi_auto_login_help);

		pagerAdapter = new HelpPagerAdapter(this, this.getSupportFragmentManager());
		// findViewById finds the pager only because setContentView above has already inflated the
		// layout.
		pager=(ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wifi_auto_login_help, menu);
		// Returning true makes the inflated menu appear.
		return true;
	}

}

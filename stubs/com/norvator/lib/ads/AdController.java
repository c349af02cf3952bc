/*
 * Plain stand-in for the maker's ad controller: the ad service is not rebuilt, so no ad is ever
 * requested and the calls change nothing.
 */
package com.norvator.lib.ads;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.AdView;

public class AdController {

	public AdController(AdView adView) {
	}

	public void loadAd(Activity activity, int requestCode) {
	}

	public void pause() {
	}

	public void stop() {
	}

	public void destroy() {
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
}

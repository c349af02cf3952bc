package com.norvator.tools.wifiautologin;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;

public class PrivacyPolicyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy);
		//Display text
		WebView webView = (WebView)findViewById(R.id.privacypolicywebView);
        webView.loadUrl("http://policy.example/privacypolicy.htm");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.privacy_policy, menu);
		return true;
	}

}

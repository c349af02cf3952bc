/*
 * Logs each WebView callback through collectingData.log and drives part of access-point data
 * collection from page events. Under the lock on collectingData.webView, which the JavaScript
 * bridge and the dialog listeners also take, it branches on state. In state 1 it tracks redirects
 * and moves to state 100 on failure or on a host containing "google". In states 2 and 7 it records
 * the last page URL, toggles the login or logout page-loading flags and stamps stateChangeTime.
 * Each finished page gets scripts that send its HTML and its form submissions back through
 * HTMLOUT, whose showHTML and processFormData match FormDataJsInterface.
 */
package com.norvator.tools.wifiautologin;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;

/*
 * Logs WebView events and tracks the login and logout pages while collecting
 * access point data.
 */
class CollectingWebViewClient extends WebViewClient
{
	/**
	 * Activity whose fields hold the collection state; each field this client changes is written
	 * while holding the lock on its webView.
	 */
	final CollectingAPData collectingData;

	CollectingWebViewClient(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
	{
		// url and whether it reloadable
		collectingData.log(
				"doUpdateVisitedHistory",
				"url: " + url + "; isReloadable: " + isReload);

		super.doUpdateVisitedHistory(view, url, isReload);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend)
	{
		collectingData.log(
				"onFormResubmission",
				"dontResend: " + dontResend.toString() + "; resend: " + resend.toString());

		super.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public void onLoadResource(WebView view, String url)
	{
		collectingData.log(
				"onLoadResource",
				"url: " + url);

		super.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		// The lock is taken before state is read, so dialog listeners and the JavaScript bridge
		// cannot change it partway through this switch.
		synchronized (collectingData.webView)
		{
			collectingData.log(
					"onPageFinished",
					"url: " + url);
			// Dump the page HTML to the log
			collectingData.webView.loadUrl("javascript:window.HTMLOUT.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

			// Set on every finished page whatever the state; nothing in this class clears it.
			collectingData.scrollPending = true;

			switch (collectingData.state)
			{

			// In state 1, each finished page either ends collection with state 100 or arms the
			// redirect flag. onPageStarted clears redirectPending, so the flag stays true only
			// while no new load has begun since this page finished.
			case 1:
				URL uri;

				try
				{
					// If the url does not parse, uri stays null, and then only loginFailed can
					// lead to state 100.
					uri = new URL(url);
				}

				catch (Exception e)
				{
					uri = null;
				}

				// Login failed or Google was reached
				if (collectingData.loginFailed
						|| (uri != null
						&& uri.getHost().contains("google")))
				{
					collectingData.setState(100);
				}

				else
				{
					// Records when this page finished; if another page starts loading,
					// onPageStarted clears redirectPending again.
					collectingData.redirectTime = System.currentTimeMillis();
					collectingData.redirectPending = true;
					// The form handlers save the last finished page URL as the login form URL.
					collectingData.lastPageUrl = url;
				}

				break;

			// In state 2 the loading flags change only once loginPageLoaded is set, meaning after
			// the login form was captured, so they track the pages that follow the login
			// submission.
			case 2:
				// Stored for every finished page, so that a form captured on this page can save
				// this URL as loginFormUrl.
				collectingData.lastPageUrl = url;
				if (collectingData.loginPageLoaded)
				{
					collectingData.loginPageLoading = false;
					collectingData.stateChangeTime = System.currentTimeMillis();
				}

				break;

			// State 7 works like state 2 for the logout page, using the logout flags.
			case 7:
				collectingData.lastPageUrl = url;
				if (collectingData.logoutPageLoaded)
				{
					collectingData.logoutPageLoading = false;
					collectingData.stateChangeTime = System.currentTimeMillis();
				}

				break;

			default:
				break;
			}

			// Hook form submits and button clicks so their form data is reported back
			collectingData.webView.loadUrl("javascript:(function() { function parseForm(event) {    var form = this;    if (this.tagName.toLowerCase() != 'form')        form = this.form;    var data = '';    if (!form.method)  form.method = 'get';    data += 'method=' + '(' + form.method + ')';    data += '&action=' + '(' + form.action + ')';    var inputs = form.getElementsByTagName('input');    for (var i = 0; i < inputs.length; i++) {         var field = inputs[i];         if (field.type != 'submit' && field.type != 'reset' && field.type != 'button')         {             data += '&' + field.name + '=' + '(' + field.value + ')';          }    }    window.HTMLOUT.processFormData(data);}for (var form_idx = 0; form_idx < document.forms.length; ++form_idx)    document.forms[form_idx].addEventListener('submit', parseForm, false);var inputs = document.getElementsByTagName('input');for (var i = 0; i < inputs.length; i++) {    if (inputs[i].getAttribute('type') == 'button')        inputs[i].addEventListener('click', parseForm, false);}})()");
		}

		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		synchronized (collectingData.webView)
		{
			collectingData.log(
					"onPageStarted",
					"url: " + url);

			// In state 1, starting a new load cancels the redirect armed by the previous
			// onPageFinished.
			switch (collectingData.state)
			{
			case 1:
				collectingData.redirectPending = false;
				break;

			case 2:
				// Paired with onPageFinished, loginPageLoading is true from the start to the end
				// of each load after capture, and stateChangeTime marks both edges.
				if (collectingData.loginPageLoaded)
				{
					collectingData.loginPageLoading = true;
					collectingData.stateChangeTime = System.currentTimeMillis();
				}

				break;

			case 7:
				if (collectingData.logoutPageLoaded)
				{
					collectingData.logoutPageLoading = true;
					collectingData.stateChangeTime = System.currentTimeMillis();
				}

				break;

			default:
				break;
			}
		}

		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		collectingData.log(
				"onReceivedError",
				"Error " + errorCode + ": " + description + "; url: " + failingUrl);
		// A load error in any state marks the login failed; in state 1 the next onPageFinished
		// then moves to state 100.
		synchronized (collectingData.webView)
		{
			collectingData.loginFailed = true;
		}

		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
	{
		// HttpAuthHandler, host, and realm
		collectingData.log(
				"onReceivedHttpAuthRequest",
				"Host: " + host + "; Realm: " + realm);

		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public void onReceivedLoginRequest(WebView view, String realm, String account, String args)
	{
		// WebView, realm, account, and args
		collectingData.log(
				"onReceivedLoginRequest",
				"Realm: " + realm + "; Account: " + account + "; Arguments: " + args);

		super.onReceivedLoginRequest(view, realm, account, args);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		collectingData.log(
				"onReceivedSslError",
				"Error: " + error.toString());

		super.onReceivedSslError(view, handler, error);
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale)
	{
		// WebView and old and new scale levels
		collectingData.log(
				"onScaleChanged",
				"Old scale: " + oldScale + "; New scale: " + newScale);

		super.onScaleChanged(view, oldScale, newScale);
	}

	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg)
	{
		// WebView, message to cancel, and message to continue
		collectingData.log(
				"onTooManyRedirects",
				"Cancel Message: " + cancelMsg.toString() + "; Continue Message: " + continueMsg.toString());

		super.onTooManyRedirects(view, cancelMsg, continueMsg);
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event)
	{
		// KeyEvent and WebView
		collectingData.log(
				"onUnhandledKeyEvent",
				"Key Event: " + event.toString());

		super.onUnhandledKeyEvent(view, event);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url)
	{
		collectingData.log(
				"shouldInterceptRequest",
				"url: " + url);

		// Only logs; returning the default result lets the WebView load the request as usual.
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
	{
		// KeyEvent and WebView
		collectingData.log(
				"shouldOverrideKeyEvent",
				"Key Event: " + event.toString());

		return super.shouldOverrideKeyEvent(view, event);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
        collectingData.log(
        		"shouldOverrideUrlLoading",
        		"url: " + url);

    	synchronized (collectingData.webView)
    	{
    		switch (collectingData.state)
    		{

    		case 2:
    			// A navigation while the current SSID differs from the chosen target marks the
    			// login failed instead of recording any data.
    			if (!collectingData.targetSsid.equals(collectingData.currentSsid))
    			{
    				collectingData.loginFailed = true;
    			}

    			else if (!collectingData.loginPageLoaded)
    			{
    				// Store the URL as if it were a form submitted with GET
    				collectingData.loginFormData = "method=get&action=" + url;

    				// A link to some URL U is stored as "method=get&action=U", and the page the
    				// link was clicked on becomes loginFormUrl.
    				collectingData.loginFormUrl = new String(collectingData.lastPageUrl);

    				// Only the first navigation after capture is recorded here; once
    				// loginPageLoaded is true, processFormData treats any further submission as a
    				// failure.
    				collectingData.loginPageLoaded = true;

    				collectingData.log("Saving loginformdata from shouldOverrideUrlLoading",
    						"loginformdata: " + AutoLoginHelper.maskParams(collectingData.loginFormData)
    								+ " ; loginformurl: " + collectingData.loginFormUrl);
    			}

    			break;

    		// Handled like state 2, but for logout, and no logout form URL is stored.
    		case 7:
    			if (!collectingData.targetSsid.equals(collectingData.currentSsid))
    			{
    				collectingData.loginFailed = true;
    			}

    			else if (!collectingData.logoutPageLoaded)
    			{
    				// Store the URL as if it were a form submitted with GET
    				collectingData.logoutFormData = "method=get&action=" + url;

    				collectingData.logoutPageLoaded = true;

    				collectingData.log("Saving logoutformdata from shouldOverrideUrlLoading",
    						"logoutformdata: " + AutoLoginHelper.maskParams(collectingData.logoutFormData));
    			}

    			break;

    		default:
    			break;
    		}
    	}

		// Returns the default decision, so capturing a URL never blocks the navigation itself.
		return super.shouldOverrideUrlLoading(view, url);
	}
}

/*
 * Receives calls from JavaScript running in the collecting WebView: processFormData gets
 * serialized form fields and showHTML gets the page markup. Under the lock on
 * collectingData.webView it logs each call. In state 2 or 7 it stores the first submitted form as
 * the login or logout form data. It marks the login failed if the SSID has changed or if a second
 * form arrives.
 */
package com.norvator.tools.wifiautologin;

import android.webkit.JavascriptInterface;

/**
 * JavaScript interface that receives submitted form data and the page HTML
 * from the WebView and stores the login and logout form data.
 */
class FormDataJsInterface
{
	final CollectingAPData collectingData;

	FormDataJsInterface(
			CollectingAPData collectingData)
	{
		this.collectingData = collectingData;
	}

	@JavascriptInterface
	public void processFormData(String formData)
	{
		synchronized (collectingData.webView)
		{
			collectingData.log(
					"processFormData",
					"formData: " + AutoLoginHelper.maskParams(formData)
					+ "\nLast url: " + collectingData.lastPageUrl);
			
			// Handle the data in different ways depending on state
			switch (collectingData.state)
			{
			case 2:
				if (!collectingData.targetSsid.equals(collectingData.currentSsid))
				{
					collectingData.loginFailed = true;
				}
				
				else if (!collectingData.loginPageLoaded)
				{
					// formData has the form "method=(post)&action=(...)&name=(value)", built by
					// the script that CollectingWebViewClient injects; lastPageUrl is the last
					// finished page, the one holding the form.
					collectingData.loginFormData = formData;
					collectingData.loginFormUrl = new String(collectingData.lastPageUrl);
					collectingData.loginPageLoaded = true;
				}

				else
				{
					collectingData.loginFailed = true;
				}

				break;

			case 7:
				if (!collectingData.targetSsid.equals(collectingData.currentSsid))
				{
					collectingData.loginFailed = true;
				}

				else if (!collectingData.logoutPageLoaded)
				{
					collectingData.logoutFormData = formData;

					collectingData.logoutPageLoaded = true;
				}

				else
				{
					collectingData.loginFailed = true;
				}

				break;

			default:
				break;
			}

		}
	}

	@JavascriptInterface
	public void showHTML(String html)
	{
		synchronized (collectingData.webView)
		{
			collectingData.log(
					"HTML source:\n",
					html);
		}
	}
}

/*
 * Title-less screen that loads the agreement URL from a string resource into a WebView with
 * JavaScript enabled.
 */
package com.syletia.waterdropslivewallpaper;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class UserAgreementActivity extends Activity {
	WebView webView;

	@SuppressWarnings("deprecation")
	private void loadAgreement() {
		webView.getSettings().setJavaScriptEnabled(true);
		String uagUrl = getString(R.string.uag_policy_link);
		webView.loadUrl(uagUrl);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, or Android throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_agreement);
		webView = (WebView) findViewById(R.id.user_agreement_webview);
		loadAgreement();
	}
}

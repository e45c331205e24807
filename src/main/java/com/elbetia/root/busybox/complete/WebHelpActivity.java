/*
 * Shows the BusyBox command reference page in a full-screen WebView that is built in code, with no
 * layout file.
 */
package com.elbetia.root.busybox.complete;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows BusyBox's command reference.
 */
public class WebHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl("https://busybox.net/downloads/BusyBox.html");
	}
}

/*
 * Shows the terms page from the server's base URL in a WebView, clearing and disabling its cache
 * so each open fetches the current copy.
 */
package com.cyvaria.myhouse1.app.main;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvaria.myhouse1.R;
import com.cyvaria.myhouse1.base.activity.BaseFActivity;

public class TermsActivity extends BaseFActivity {

	WebView webView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        webView = (WebView) findViewById(R.id.termsWebView);
        // Clearing the cache alone would not stop later loads from caching; LOAD_NO_CACHE covers
        // those.
        webView.clearCache(true);
        WebSettings ws = webView.getSettings();
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(app.baseUrl + "terms.html");
    }
}

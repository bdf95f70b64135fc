/*
 * Shows the licence page bundled in the app's assets in a WebView with JavaScript enabled, and
 * closes itself from the back control.
 */
package com.quarero.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.activity.BaseActivity;

import com.quarero.dr.novatek.wh.R;

public class LicenseActivity extends BaseActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        webView = findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/licence/licence.html");
    }

    public void clickBack(View view) {
        finish();
    }
}

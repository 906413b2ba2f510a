/*
 * Shows a configuration web page served on the device itself inside a full-screen WebView that has
 * JavaScript on and file access off. onCreate builds the view once. onResume loads the page from
 * the local server on port 8080, and onStop swaps it for a blank page, so the page is fetched
 * again each time the activity returns to the foreground.
 */
package com.belrenor.solstice.server;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ConfigBrowser extends Activity
{
    private WebView mWebview;

    @Override
    @TargetApi(19)
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // enable web contents debugging for debuggable builds, it can only be used if
        // the build version is >= 19
        if (Build.VERSION.SDK_INT >= 19) {
            // The debuggable flag bit is tested, so only debuggable builds open the WebView to
            // remote inspection and release builds keep the default.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
                WebView.setWebContentsDebuggingEnabled(true);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.configbrowser);

        AndroidBug5497Workaround.assistActivity (this); // fix for webbrowser keyboard

        mWebview = findViewById(R.id.webview);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setAllowFileAccess(false);
        // Setting a client keeps link navigation inside this WebView; its SSL error hook only
        // defers to the base class.
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                super.onReceivedSslError(view, handler, error);
            }
        });
        mWebview.setWebChromeClient(new WebChromeClient());
        mWebview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                // disable long clicks except for text fields
                WebView.HitTestResult result = mWebview.getHitTestResult();
                if (result.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE)
                    return false;
                // Returning true consumes the long click, so no selection or context menu appears;
                // returning false for text fields lets the normal editing menu through.
                return true;
            }
        });
    }

    @Override
    protected void onStop()
    {
        // The blank page stops the config page and its scripts while the activity is hidden;
        // onResume loads the page again.
        mWebview.loadUrl("about:blank");
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mWebview.loadUrl("http://127.0.0.1:8080/Config/config.html");
    }
}

/*
 * Shows the current user's statistics page from the server in a WebView, with JavaScript on and
 * zoom off. A network check runs before the first load and before every link the page follows. If
 * the check fails, an alert appears whose OK button closes the activity. MyWebViewClient hides the
 * progress bar when a page finishes and answers HTTP authentication challenges.
 */
package com.garderio.verybasic.aePractical;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.core.NetworkUtil;

import com.garderio.verybasic.R;

public class AEPracticalShowActivity extends AppCompatActivity {
    public ProgressBar progressBar;

    private void onAlertOkClicked(DialogInterface dialog, int which) {
        finish();
    }

    private void showLoadFailAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AEPracticalShowActivity.this);
        builder.setTitle(R.string.text_error).setMessage(R.string.text_fail_connect_server)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onAlertOkClicked(dialog, which)
                )
                .setCancelable(false).create().show();
    }

    @SuppressLint("setJavascriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ae_practical_show);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The user name is appended as the s query parameter of the statistics path.
        String url = AppConfig.serverUrl + "AEPractical/2019/statistic/?s=" + AppConfig.userName;
        Log.i("Link", url);
        WebView webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBarStep2);
        try {

            // Returns before the WebView is set up, so nothing loads behind the alert.
            if (!NetworkUtil.isNetworkAvailable(this)) {

                showLoadFailAlert();
                return;
            }
        } catch (Exception e) {
            Log.e("AE show", e.toString());
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public class MyWebViewClient extends WebViewClient {

        /**
         * Private, so only the enclosing activity creates instances.
         */
        private MyWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hidden after every finished page; this class never shows it again.
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Credentials are sent only when the challenge comes from the host of
         * AppConfig.serverUrl, compared case-insensitively. Other hosts get the default handling.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            String serverHost = Uri.parse(AppConfig.serverUrl).getHost();
            if (serverHost != null && serverHost.equalsIgnoreCase(host)) {
                handler.proceed(AppConfig.loginName, AppConfig.loginSecret);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Each navigation is checked again; with no network, the alert appears and the page is
            // not loaded.
            if (!NetworkUtil.isNetworkAvailable(AEPracticalShowActivity.this)) {

                showLoadFailAlert();
            } else {
                view.loadUrl(url);
            }
            // Returning true stops the WebView's own load, since view.loadUrl above has already
            // handled the URL.
            return true;
        }
    }
}

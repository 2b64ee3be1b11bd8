/*
 * Shows the user's practical record history as a server page in a WebView, with the user name as a
 * query parameter. Before the first load, and again on each link the page follows, it checks
 * connectivity through NetworkUtil. With no network it shows an error dialog that cannot be
 * cancelled, and its OK button closes the screen. ShowWebViewClient hides the progress bar when a
 * page finishes and keeps link navigation inside the same WebView. It answers HTTP login prompts
 * with the configured credentials, but only for the configured server host.
 */
package com.garderio.verybasic;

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

import androidx.appcompat.app.AppCompatActivity;

import app.core.NetworkUtil;
import app.core.AppConfig;

public class PracticalRecordShowActivity extends AppCompatActivity {
    /**
     * Visible while the page loads until ShowWebViewClient hides it in onPageFinished.
     */
    public ProgressBar progressBar;

    public static void notifyLoadFailure(PracticalRecordShowActivity a) {
        a.showLoadFailAlert();
    }

    /**
     * An inner, non-static class so it can reach progressBar and the enclosing activity.
     */
    public class ShowWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished (WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }


        @Override
        public void onReceivedHttpAuthRequest (
                WebView view, HttpAuthHandler handler, String host, String realm) {
            // The login goes only to the app's own server; other hosts get the default handling.
            String serverHost = Uri.parse(AppConfig.serverUrl).getHost();
            // Host names are compared without regard to case. If serverUrl has no host, it parses
            // to null and the prompt gets the default handling.
            if (serverHost != null && serverHost.equalsIgnoreCase(host)) {
                handler.proceed(AppConfig.loginName, AppConfig.loginSecret);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (!NetworkUtil.isNetworkAvailable(PracticalRecordShowActivity.this)) {
                notifyLoadFailure(PracticalRecordShowActivity.this);
            }
            else {
                view.loadUrl(url);
            }
            // Returning true tells the WebView that the app handled the link itself, either by
            // loading it in this view or by showing the error dialog, so links never open in
            // another app.
            return true;

        }
    }

    // Show network error alert
    public final void showLoadFailAlert()
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.text_error));
        builder.setMessage(getString(R.string.text_fail_connect_server));
        builder.setPositiveButton(android.R.string.ok, this::onAlertClose);
        builder.setCancelable(false);
        builder.create().show();
    }

    private void onAlertClose(DialogInterface dialog, int which) {
        // Closing the alert ends the screen, since no page can be shown.
        finish();
    }
    @SuppressLint("setJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aic_practical_show_history);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String url = AppConfig.serverUrl + "showPractical.php?s=" + AppConfig.userName;
        WebView practicalshowlog = findViewById(R.id.Precord_showbox);
        progressBar = findViewById(R.id.progressBarStep2);

        // If the connectivity check itself throws, the error is logged and the page load still
        // goes ahead.
        try {
            if (!NetworkUtil.isNetworkAvailable(this)) {
                showLoadFailAlert();
                return;
            }
        } catch (Exception e) {
            Log.e("Practical show", e.toString());
        }
        WebSettings webSettings = practicalshowlog.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        practicalshowlog.setWebViewClient(new PracticalRecordShowActivity.ShowWebViewClient());

        practicalshowlog.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==android.R.id.home)
        {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}

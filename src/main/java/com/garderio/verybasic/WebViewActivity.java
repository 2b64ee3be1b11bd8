/*
 * Shows a stored HTML file, named by the fid extra, in a WebView, with zoom enabled only for the
 * Quick Ref. category given by the cat extra. Links tapped in the page go through openUrl. Local
 * file links open another instance of this activity for the linked file, and web links go to an
 * external browser. Any other URL is left for the WebView to load. The back key steps back through
 * the WebView history before leaving the screen.
 */
package com.garderio.verybasic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;

import java.io.File;
import java.io.IOException;

public class WebViewActivity extends AppCompatActivity {

    public WebView webView;
    public Context activityContext;

    public String fileId;
    public String category;
    /**
     * A static bridge that lets the anonymous WebViewClient reach openUrl.
     */
    public static boolean handleUrlOverride(WebViewActivity a, String url) {
        return a.openUrl(url);
    }

    /**
     * Returns true when it started another activity, which tells the WebView not to load the link.
     * Returning false lets the WebView load the URL itself.
     */
    public final boolean openUrl(String url) {
        System.out.println("url: " + url);

        Intent openUrlIntent;
        if(url.contains("file:///"))
        {
            // launch the web view
            openUrlIntent = new Intent(activityContext, WebViewActivity.class);
            String[] arr;
            arr = url.split("/");
            System.out.println("split1:"+ arr.length + " " +arr[arr.length-1]);
            String[] nameParts = arr[arr.length-1].split("\\.");
            System.out.println("split2, " + nameParts.length + " " + nameParts[0]);
            String fid = nameParts[0];
            String category = AppConfig.getFileCategoryFromFid(fid);
            // An id with no known category falls back to Quick Ref., which turns zoom on in the
            // new instance.
            category = category.isEmpty() ? "Quick Ref." : category;
            openUrlIntent.putExtra("fid", fid);
            openUrlIntent.putExtra("ftype", category);
            // The category is sent under both ftype and cat, but onCreate here reads only cat.
            openUrlIntent.putExtra("cat", category);
        }
        else if (url.startsWith("http")) {
            // launch the systems default web browser
            openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));


        } else return false;

        startActivity(openUrlIntent);
        return true;
    }

    @SuppressLint("setJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Holds the activity itself so openUrl can build its intents.
        activityContext = WebViewActivity.this;
        setTitle(getIntent().getStringExtra("title"));
        fileId = getIntent().getStringExtra("fid");
        category = getIntent().getStringExtra("cat");
        System.out.println("getExtra cat: " + category);

        boolean enableZoom;
        // The cat extra must be supplied, because a switch on a null string throws
        // NullPointerException.
        switch (category) {
            case "Quick Ref.":
                enableZoom = true;
                break;
            default:
                enableZoom = false;
                break;
        }

        File file = new File(AppConfig.dataDirectory + fileId + ".html");

        // Only an existing file whose canonical path lies under the data directory is loaded.
        // Otherwise the screen stays empty and webView stays null.
        if (file.exists() && isInDataDirectory(file))
        {
            webView = (WebView) findViewById(R.id.webView);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrlOverride(WebViewActivity.this, url);
                }
            });
            if (enableZoom) {
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setSupportZoom(true);
            }
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setPadding(0, 0, 0, 0);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.loadUrl("file://"+file.getAbsolutePath());
            Log.i("WebView","file:///"+file.getAbsolutePath());
        }
        else
        {
            Log.e("ContentValues", "Error, cannot open file.");
        }
    }

    /**
     * Applies the same containment rule as ViewPdfActivity: canonical paths, an empty directory
     * read as '.', and a trailing separator so that a sibling directory sharing the prefix does
     * not match.
     */
    private static boolean isInDataDirectory(File file) {
        try {
            String base = new File(AppConfig.dataDirectory.isEmpty() ? "." : AppConfig.dataDirectory).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // the web view is not set up when the file is missing
                    if (webView != null && webView.canGoBack() == true) {
                        webView.goBack();
                        return true;
                    }
                    // When the WebView has no earlier page, or the event is not a key press, the
                    // key falls through to the default handling, which leaves the screen.
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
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

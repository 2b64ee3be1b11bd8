/*
 * Loads the lecture HTML file named by the "filepath" extra, from the Lecture folder under
 * AppConfig.dataDirectory, into a WebView.
 */
package com.garderio.verybasic;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;

import java.io.File;

public class ManualWebView extends AppCompatActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lecture_webview);
        webView = (WebView) findViewById(R.id.webView);

        String filepath = getIntent().getStringExtra("filepath");
        System.out.println("filepath: " + filepath);
        // The pieces are joined without a separator, so dataDirectory must end with one. For
        // example, "a.html" becomes dataDirectory + "Lecture/a.html".
        File file = new File(AppConfig.dataDirectory + "Lecture/" + filepath);

        webView.loadUrl("file:///" + file.getAbsolutePath());
    }
}

package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.db.DatabaseHelper;

import com.garderio.verybasic.ManualTouchImageActivity;
import com.garderio.verybasic.ManualVideoView;
import com.garderio.verybasic.R;

import java.io.File;
import java.net.URLDecoder;

public class LectureFragment extends Fragment {

    public WebView webView;
    public ProgressBar progressBar;
    public Context context;
    /**
     * Guards saveEvent so that one fragment instance logs the lecture at most once.
     */
    public Boolean    analyticsSent = false;
    /**
     * Set by loadLecture, so onResume loads the URL only on the first resume.
     */
    public Boolean    pageLoaded = false;
    public Boolean    paused = false;

    public String lectureUrl;
    public String lectureId;
    public LectureFragment() {
    }

    // Open links in WebView window
    @SuppressLint("setJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup parent, Bundle savedInstanceState)
    {
        ViewGroup rootGroup = (ViewGroup) inflator.inflate(R.layout.activity_lecture_webview, parent, false);
        context = getActivity();
        // Set url
        if (getArguments() != null) {
            lectureId = getArguments().getString("id");
            String lectureName = getArguments().getString("lecture_name");
            String filepath = getArguments().getString("filepath");
            System.out.println("After Detail: " + lectureName + ", " + filepath);
            // Joins getDataDirectory, Lecture/ and the stored relative filepath. Without
            // arguments, lectureUrl stays null.
            lectureUrl = "file://" + new File(AppConfig.getDataDirectory() + "Lecture/" + filepath).getAbsolutePath();
        }
        // Only direct children are scanned, so the WebView and ProgressBar must sit at the top
        // level of activity_lecture_webview.
        for (int i = 0; i < rootGroup.getChildCount(); i++) {
            View foundItem = rootGroup.getChildAt(i);
            if (foundItem instanceof WebView) {
                webView = (WebView) foundItem;
                webView.setWebChromeClient(new WebChromeClient() );
                webView.setWebViewClient(new WebViewClient() {

                    // Show WebView and hide progress bar after page loaded
                    @Override
                    public void onPageFinished (WebView view, String url) {
                        super.onPageFinished(view, url);
                        // On KITKAT and older, each video element is replaced by its poster image
                        // and a Play link to the video source, using the page's own $ function.
                        // Playback then goes through shouldOverrideUrlLoading and openUrl.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ) {
                            StringBuilder script = new StringBuilder();
                            script.append("javascript:(function(){");
                            script.append("$('video').each(function(){");
                            script.append("$(this).before('<img class=\"showVideoView\" src=\"' + $(this).attr('poster') + '\" /><br />');");
                            script.append("$($(this).next().children()[0]).replaceWith('<a class=\"btn btn-primary\" href=\"' + this.children[0].src + '\">Play</a>');");
                            script.append("$(this).remove();");
                            script.append("});");
                            // Tapping the poster skips the inserted <br /> and clicks the Play
                            // link after it.
                            script.append("$('.showVideoView').click(function(){ $(this).next().next().children()[0].click(); });");
                            script.append("})()");
                            System.out.println("JS: " + script.toString());
                            view.loadUrl(script.toString());
                        }
                        view.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true keeps the WebView on the current page for every link.
                        // Links that contain neither .mp4 nor /img/ are ignored by openUrl.
                        openUrl(url);
                        return true;
                    }
                });
                // Disable long tap on WebView
                webView.setOnLongClickListener(v -> true);
                webView.setLongClickable(false);
                // Enable JS
                webView.getSettings().setJavaScriptEnabled(true);
                // Pinch to Zoom
                webView.getSettings().setBuiltInZoomControls(true);
                // Hide control
                webView.getSettings().setDisplayZoomControls(false);
            } else if (foundItem instanceof ProgressBar) {
                progressBar = (ProgressBar) foundItem;
            }
        }
        return rootGroup;
    }
    /**
     * Needs the WebView found in onCreateView, and lectureUrl set from the arguments.
     */
    public final void loadLecture(){
        // Open page
        webView.loadUrl(lectureUrl);
        pageLoaded = true;
        if (!analyticsSent) {
            // Logs a view event with the lecture file type code and this lecture's id.
            DatabaseHelper.saveEvent(AppConfig.lectureFileType, lectureId);
            analyticsSent = true;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume url: " + lectureUrl + ", " + paused);
        // Without a WebView in the layout, there is nothing to load or resume.
        if (webView == null) return;
        if (!pageLoaded) {
            loadLecture();
        }
        webView.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();
        System.out.println("onPause url: " + lectureUrl + ", " + paused);
        if (webView == null) return;
        // Calls pauseLastVideo, which the lecture page must define, before the WebView itself is
        // paused.
        webView.loadUrl("javascript:(function() {pauseLastVideo();})()");
        webView.onPause();
    }

    public final void openUrl(String url) {
        System.out.println(url);
        // The checks run in order, so a URL containing both .mp4 and /img/ opens the video viewer.
        if (url.contains(".mp4")) {
            Intent intent = new Intent(context, ManualVideoView.class);
            intent.putExtra("video", url);
            System.out.println("Video: " + url);
            startActivity(intent);
        }
        else if (url.contains("/img/")) {
            String imgPath;
            try {
                String decodedUrl = URLDecoder.decode(url, "UTF-8");
                String[] tokens = decodedUrl.split("/img/");
                // For example, .../img/a.png;;;;Heart gives the image path .../img/a.png and the
                // caption Heart, while a missing or "undefined" caption gives "". A URL ending in
                // /img/ has no tokens[1]; the exception is only printed and no viewer opens.
                String[] urlTokens = tokens[1].split(";;;;");
                imgPath = tokens[0] + "/img/" + urlTokens[0];
                String caption = "";
                if (urlTokens.length > 1 && !urlTokens[1].equalsIgnoreCase("undefined")) {
                    caption = urlTokens[1];
                }
                Intent intent = new Intent(context, ManualTouchImageActivity.class);
                intent.putExtra("img", imgPath);
                intent.putExtra("description", caption);
                startActivity(intent);

            }
            catch (Exception e) {
                System.out.println("Cannot decode");
                System.out.println(e.toString());
            }
        }
    }

}

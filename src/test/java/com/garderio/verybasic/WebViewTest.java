/*
 * Opens a browse entry's page and a quick-reference PDF and checks how each is handled. The page
 * test loads the entry's HTML from the data directory, then hands URLs straight to the page's
 * WebViewClient. Local file links start another page activity with an id and category, web links
 * go out as ACTION_VIEW, and other schemes are left to the WebView. Back goes back in history only
 * while there is history to go back to. The PDF test shows a PDF entry passed to a viewer by
 * ACTION_VIEW and an unknown id giving a toast, and both cases finish the activity.
 */
package com.garderio.verybasic;

import static com.garderio.verybasic.BrowseTest.browse;
import static com.garderio.verybasic.BrowseTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import app.core.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @Test
    public void aPageOpensWithZoomAndFollowsLocalAndWebLinksAndGoesBack() throws Exception {
        Intent intent = open(browse(1), "Airway adjuncts");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf(page.webView);
        assertEquals("file://" + AppConfig.dataDirectory + "101.html", web.getLastLoadedUrl());
        assertEquals("Airway adjuncts", page.getTitle());
        assertTrue(page.webView.getSettings().supportZoom());

        WebViewClient client = web.getWebViewClient();
        // Returning true means the link was handled by starting a new page; the id passed on is
        // the file name without .html.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "file://" + AppConfig.dataDirectory + "104.html"));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("104", next.getStringExtra("fid"));
        assertEquals("Audio", next.getStringExtra("cat"));
        // A file under android_asset is also opened as a page, here under the Quick Ref. category.
        client.shouldOverrideUrlLoading(page.webView, "file:///android_asset/999.html");
        assertEquals("Quick Ref.", shadowOf(page).getNextStartedActivity().getStringExtra("cat"));

        // An https link is not loaded in place; it goes to whatever app views the URI.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://example.org/guide"));
        next = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse("https://example.org/guide"), next.getData());
        // False leaves the mailto link to the WebView itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "mailto:someone@example.org"));

        // With two history entries canGoBack holds, so the first back press calls goBack and is
        // consumed; the shadow then has one entry, so the second press does not call goBack again.
        web.pushEntryToHistory(web.getLastLoadedUrl());
        web.pushEntryToHistory(web.getLastLoadedUrl() + "#table");
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void aQuickReferenceWithoutPageSendsAViewIntentForItsPdfOrSaysItIsMissing() throws Exception {
        Intent intent = open(browse(1), "Defibrillation energy");
        // The viewer activity only forwards the file: it starts ACTION_VIEW with the PDF type and
        // finishes at once.
        ViewPdfActivity pdf = Robolectric.buildActivity(ViewPdfActivity.class, intent).setup().get();
        Intent view = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(Uri.parse("file://" + AppConfig.dataDirectory + "102.pdf"), view.getData());
        assertTrue(pdf.isFinishing());

        // The same intent with fid 998, which has no file, takes the not-found path: nothing is
        // started, a toast appears, and the activity still finishes.
        intent.putExtra("fid", "998");
        pdf = Robolectric.buildActivity(ViewPdfActivity.class, intent).setup().get();
        Intent none = shadowOf(pdf).getNextStartedActivity();
        assertEquals(null, none);
        assertEquals("Found not found...", ShadowToast.getTextOfLatestToast());
        assertTrue(pdf.isFinishing());
    }
}

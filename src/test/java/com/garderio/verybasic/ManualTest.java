/*
 * Tests the manual screens: the lecture list reached from the menu and its search, the page viewer
 * with one tab per lecture, link handling inside pages, the pinch-zoom image viewer, and
 * ManualWebView. loggedInWithLectures() logs in and either loads the material rows or creates
 * empty tables. events() reads the recorded lecture ids from EVENT_LOG2. lectureFile() gives the
 * absolute path of a lecture file. Pages are looked up through their pager fragment tags, so a
 * page can be checked for the URL it loaded.
 */
package com.garderio.verybasic;

import static com.garderio.verybasic.TestSupport.idleUntil;
import static com.garderio.verybasic.TestSupport.nextStarted;
import static com.garderio.verybasic.TestSupport.startLoggedIn;
import static com.garderio.verybasic.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import app.core.AppConfig;
import app.core.LectureFragment;
import app.db.DatabaseHelper;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ManualTest {

    /** Logs in behind the login and puts the stand-in's material (its lectures among it) in place. */
    private static Intent loggedInWithLectures(boolean withRows) throws Exception {
        Intent toMenu = startLoggedIn("trainee", true, true, true);
        if (withRows) {
            BrowseTest.putMaterial();
        } else {
            // Tables without rows give the empty-list case.
            DatabaseHelper.createTables(RuntimeEnvironment.getApplication());
        }
        return toMenu;
    }

    private static ManualListActivity openListFromMenu(Intent toMenu) {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, toMenu).setup().get();
        menu.manualLayout.performClick();
        Intent toList = nextStarted(menu);
        // Checks that the menu's manual entry starts the list screen before building it.
        assertEquals(ManualListActivity.class.getName(), toList.getComponent().getClassName());
        ManualListActivity list = Robolectric.buildActivity(ManualListActivity.class, toList).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static List<String> events() {
        List<String> fids = new ArrayList<>();
        try (SQLiteDatabase db = DatabaseHelper.openEventLogDatabase();
             Cursor c = db.rawQuery("select FID from EVENT_LOG2 order by LOG_ID", null)) {
            while (c.moveToNext()) {
                fids.add(c.getString(0));
            }
        }
        return fids;
    }

    private static String lectureFile(String filepath) {
        // The strings are joined with no separator, so AppConfig.dataDirectory must end with a
        // slash; for example, "/d/" and "shock/index.html" give "/d/Lecture/shock/index.html".
        return new File(AppConfig.dataDirectory + "Lecture/" + filepath).getAbsolutePath();
    }

    @Test
    public void theListShowsTheLecturesTheSearchFiltersThemAndATapOpensTheViewer() throws Exception {
        ManualListActivity list = openListFromMenu(loggedInWithLectures(true));
        assertEquals("Airway management\nShock recognition\n", texts(list.recyclerView));

        list.findViewById(R.id.action_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText query = list.findViewById(R.id.search_src_text);
        // "SHO" keeps only "Shock recognition", so the filter ignores case.
        query.setText("SHO");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Shock recognition\n", texts(list.recyclerView));
        query.setText("");
        shadowOf(Looper.getMainLooper()).idle();
        // An empty query brings back both rows.
        assertEquals(2, list.recyclerView.getChildCount());
        // "k r" occurs only in "Shock recognition", so child 0 below is that lecture and the
        // viewer gets lid "2".
        query.setText("k r");
        shadowOf(Looper.getMainLooper()).idle();

        list.recyclerView.getChildAt(0).performClick();
        Intent toViewer = shadowOf(list).getNextStartedActivity();
        assertEquals(ManualPageViewerActivity.class.getName(), toViewer.getComponent().getClassName());
        assertEquals("2", toViewer.getStringExtra("lid"));
    }

    @Test
    public void withNoLecturesTheListShowsThePlaceholderAndNoSearch() throws Exception {
        ManualListActivity list = openListFromMenu(loggedInWithLectures(false));

        assertEquals(View.GONE, list.recyclerView.getVisibility());
        ImageView placeholder = list.findViewById(R.id.imageView);
        assertEquals(R.drawable.ic_manual, shadowOf(placeholder.getDrawable()).getCreatedFromResId());
        assertNull(list.findViewById(R.id.action_search));
    }

    /** The viewer opened as the list opens it for lecture 2, with its pages resumed. */
    private static ManualPageViewerActivity openViewer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualPageViewerActivity.class);
        intent.putExtra("lid", "2");
        intent.putExtra("lecture_name", "Shock recognition");
        intent.putExtra("filepath", "shock/index.html");
        // Idling after setup lets the pager create and load its current page.
        ManualPageViewerActivity viewer = Robolectric.buildActivity(ManualPageViewerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    private static LectureFragment page(ManualPageViewerActivity viewer, int index) {
        // Uses the "android:switcher:<pager id>:<index>" tag form of FragmentPagerAdapter; a page
        // has a fragment only once the pager has created it.
        return (LectureFragment) viewer.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
    }

    private static String loaded(LectureFragment page) {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    @Test
    public void theViewerOpensAtTheLectureTabAndEachPageLoadsItsFileAndRecordsOneEvent() throws Exception {
        loggedInWithLectures(true);
        ManualPageViewerActivity viewer = openViewer();

        TabLayout tabs = viewer.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Airway management", tabs.getTabAt(0).getText().toString());
        assertEquals("Shock recognition", tabs.getTabAt(1).getText().toString());
        // The viewer opens on index 1, the tab of lid 2, not on the first tab.
        assertEquals(1, viewer.viewPager.getCurrentItem());
        assertEquals("file://" + lectureFile("shock/index.html"), loaded(page(viewer, 1)));
        // Page 0 has loaded nothing yet, and only lecture 2 is recorded.
        assertNull(loaded(page(viewer, 0)));
        assertEquals(List.of("2"), events());

        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file://" + lectureFile("airway/index.html"), loaded(page(viewer, 0)));
        assertTrue(new File(lectureFile("airway/index.html")).exists());
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Going to tab 0 records "1". Going back to tab 1 adds nothing, so each page records one
        // event.
        assertEquals(List.of("2", "1"), events());
    }

    @Test
    public void pageLinksOpenTheVideoAndImageViewersAndOtherLinksStayPut() throws Exception {
        loggedInWithLectures(true);
        ManualPageViewerActivity viewer = openViewer();
        viewer.viewPager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = page(viewer, 0).webView;
        String dir = "file://" + lectureFile("airway") + "/";

        // An .mp4 link is consumed and opens ManualVideoView, which is set to the same URI and
        // starts playing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, dir + "video/jaw-thrust.mp4"));
        Intent video = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ManualVideoView.class.getName(), video.getComponent().getClassName());
        ManualVideoView player = Robolectric.buildActivity(ManualVideoView.class, video).setup().get();
        ShadowVideoView shadowPlayer = shadowOf(player.videoView);
        assertEquals(dir + "video/jaw-thrust.mp4", shadowPlayer.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowPlayer.getCurrentVideoState());

        // ";;;;" separates the image URL from a URL-encoded caption, which reaches the image
        // viewer decoded.
        web.getWebViewClient().shouldOverrideUrlLoading(web, dir + "img/airway.png;;;;Head%20tilt%20%3Cb%3Eand%3C%2Fb%3E%20chin%20lift");
        Intent image = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ManualTouchImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(dir + "img/airway.png", image.getStringExtra("img"));
        assertEquals("Head tilt <b>and</b> chin lift", image.getStringExtra("description"));

        // The caption "undefined" and a link with no separator both give an empty caption.
        web.getWebViewClient().shouldOverrideUrlLoading(web, dir + "img/airway.png;;;;undefined");
        assertEquals("", shadowOf(viewer).getNextStartedActivity().getStringExtra("description"));
        web.getWebViewClient().shouldOverrideUrlLoading(web, dir + "img/airway.png");
        assertEquals("", shadowOf(viewer).getNextStartedActivity().getStringExtra("description"));

        // A folder link and an outside link are both consumed but start nothing, and the page
        // keeps its URL.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, dir + "img/"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/page.html"));
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals("file://" + lectureFile("airway/index.html"), loaded(page(viewer, 0)));
    }

    /**
     * Builds one finger pointer per x value, with ids 0, 1 and so on, all at y = 200.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The viewer as a page's image link opens it, on the lecture's image (copied in place here). */
    private static ManualTouchImageActivity openImage(String caption) throws Exception {
        File img = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Materials/Lecture/airway/img/airway.png");
        img.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/material/files/Lecture/airway/img/airway.png"), img.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualTouchImageActivity.class);
        intent.putExtra("img", "file://" + img.getAbsolutePath());
        intent.putExtra("description", caption);
        return Robolectric.buildActivity(ManualTouchImageActivity.class, intent).setup().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the file image; this sandbox starts no stand-in of its own
    public void theImageViewerShowsTheCaptionTapsToggleItPinchZoomsAndBackCloses() throws Exception {
        ManualTouchImageActivity viewer = openImage("Head tilt <b>and</b> chin lift");
        assertNotNull(viewer.image.getDrawable());
        // The caption is shown with its HTML tags removed.
        assertEquals("Head tilt and chin lift\n", texts(viewer.descriptionLayer));

        // A tap made of down and up hides the caption, and a later click shows it again.
        viewer.image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        viewer.image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100));
        idleUntil(() -> viewer.descriptionLayer.getVisibility() == View.GONE);
        viewer.image.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, viewer.descriptionLayer.getVisibility());

        float[] fit = new float[9];
        // The fitted matrix is read before the pinch so the zoomed x scale can be checked as 4/3
        // of it.
        viewer.image.getImageMatrix().getValues(fit);
        // The pointer index goes in the action's index bits, so this is the second finger going
        // down.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The fingers start 200 apart, then move to 300 and 400 apart.
        for (MotionEvent e : new MotionEvent[]{touch(MotionEvent.ACTION_DOWN, 100), touch(second, 100, 300),
                touch(MotionEvent.ACTION_MOVE, 50, 350), touch(MotionEvent.ACTION_MOVE, 0, 400),
                touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 400),
                touch(MotionEvent.ACTION_UP, 0)}) {
            viewer.image.dispatchTouchEvent(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        float[] zoomed = new float[9];
        viewer.image.getImageMatrix().getValues(zoomed);
        // the detector starts at a span of 300 past its slop, then follows it to 400
        assertEquals(4f / 3, viewer.image.scale, 0.01f);
        assertEquals(4f / 3 * fit[0], zoomed[0], 0.01f);
        // A pinch leaves the caption as it was.
        assertEquals(View.VISIBLE, viewer.descriptionLayer.getVisibility());

        viewer.findViewById(R.id.btn_back).performClick();
        assertTrue(viewer.isFinishing());

        ManualTouchImageActivity plain = openImage("");
        // With an empty caption the layer starts hidden, and a click does not show it.
        assertEquals(View.GONE, plain.descriptionLayer.getVisibility());
        plain.image.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, plain.descriptionLayer.getVisibility());
    }

    @Test
    public void theManualWebViewLoadsTheLecturePageOfItsFilepath() throws Exception {
        loggedInWithLectures(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ManualWebView.class);
        intent.putExtra("filepath", "shock/index.html");

        ManualWebView page = Robolectric.buildActivity(ManualWebView.class, intent).setup().get();

        String url = shadowOf(page.webView).getLastLoadedUrl();
        // Only the start and end of the URL are checked, so any form of file URL ending in the
        // lecture's absolute path passes.
        assertTrue(url, url.startsWith("file:") && url.endsWith(lectureFile("shock/index.html")));
        assertTrue(new File(lectureFile("shock/index.html")).exists());
    }
}

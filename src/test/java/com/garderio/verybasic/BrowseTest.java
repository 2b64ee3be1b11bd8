/*
 * Tests the tabbed lists of learning material and supplies the helpers the other screen tests
 * share. putMaterial fills the local database from tables.json and copies the sample files into
 * the app's data directory, loggedIn gets past the login, and openTab builds MainActivity on one
 * tab; browse runs the three in that order. listing renders the adapter's categories and titles as
 * one comparable string, and open taps a named item and returns the Intent it started. The tests
 * cover switching tabs, search filtering, the placeholders shown without material, and the event
 * logged for each opened item.
 */
package com.garderio.verybasic;

import static com.garderio.verybasic.TestSupport.idleUntil;
import static com.garderio.verybasic.TestSupport.startLoggedIn;
import static com.garderio.verybasic.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import app.core.AppConfig;
import app.db.DatabaseHelper;
import app.db.LectureItem;
import app.lecture.ui.AlgorithmFragment;
import app.lecture.ui.LectureListFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /** The stand-in's sample material, put in place as the app's download leaves it. */
    static void putMaterial() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The tables are created first so the inserts below have tables to go into.
        DatabaseHelper.createTables(app);
        // The names come in pairs: each even entry is a key in tables.json and the entry after it
        // is the table its rows go into, which is why the loop steps by two.
        String[] names = {"category_index", "CATEGORYINDEX", "flowchart_index", "FLOWCHARTINDEX",
                "file_flowchart", "FILE_FLOWCHART", "file_calculator", "FILE_CALCULATOR",
                "calculator_index", "CALCULATORINDEX", "calculatorpro_index", "CALCULATOR_PRO_INDEX",
                "file_keyword", "FILEKEYWORD", "keyword_index", "KEYWORDINDEX", "file_index", "FILE",
                "lecture_index", "LECTURE_INDEX", "selecton_index", "SELECTION_INDEX"};
        JSONObject tables = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/material/tables.json"))));
        try (SQLiteDatabase db = DatabaseHelper.openLocalDatabase()) {
            for (int t = 0; t < names.length; t += 2) {
                JSONArray rows = tables.getJSONArray(names[t]);
                for (int i = 0; i < rows.length(); i++) {
                    ContentValues cv = new ContentValues();
                    // Each JSON key becomes a column and each value is put as a string, so the
                    // keys must match the table's column names.
                    for (Iterator<String> k = rows.getJSONObject(i).keys(); k.hasNext(); ) {
                        String key = k.next();
                        cv.put(key, rows.getJSONObject(i).getString(key));
                    }
                    db.insert(names[t + 1], null, cv);
                }
            }
        }
        Path from = Paths.get("stubs/material/files");
        // Files.walk visits a directory before its entries, so each directory exists before files
        // are copied into it; the try closes the stream.
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                // relativize keeps the sub-path under the data directory; for the root itself it
                // gives an empty path, so the data directory itself is created.
                Path to = Paths.get(AppConfig.dataDirectory).resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    // Files.copy with no options throws if the target already exists, so this step
                    // expects the data directory not to hold these files yet.
                    Files.copy(p, to);
                }
            }
        }
    }

    /** MainActivity with the intent a menu entry sends. */
    static MainActivity openTab(int tab) {
        // tab_id picks the tab as a menu entry does; the tests use values 0 to 4.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_id", tab);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs the posted work so that the fragment and its list exist before callers look
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static LectureListFragment list(MainActivity main) {
        return (LectureListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /** What the list holds: each category with its count, then its items' names. */
    static String listing(MainActivity main) {
        ExpandableListAdapter adapter = list(main).listView.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // the category row as shown: its name and its count
            View row = adapter.getGroupView(g, false, null, list(main).listView);
            // The row's texts go on one line followed by a colon, and each title gets a leading
            // space and a trailing semicolon, which gives for example "Airway (1): Adult
            // choking;". An empty adapter gives an empty string.
            sb.append(TestSupport.texts(row).trim().replace('\n', ' ')).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                sb.append(' ').append(((LectureItem) adapter.getChild(g, c)).title).append(';');
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Taps the named item in the shown tab and returns the screen it opens. */
    static Intent open(MainActivity main, String title) {
        ExpandableListView lv = list(main).listView;
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((LectureItem) adapter.getChild(g, c)).title.equals(title)) {
                    // The group is expanded first, because a child of a collapsed group has no
                    // flat list position; the flat index is then clicked the way a tap would be.
                    lv.expandGroup(g);
                    int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    lv.performItemClick(null, flat, 0);
                    // Returns the activity start the shadow recorded for the tap, or null if the
                    // tap started none.
                    return shadowOf(main).getNextStartedActivity();
                }
            }
        }
        // If no group holds the title, the test fails with the title as the message.
        throw new AssertionError(title);
    }

    /** Behind the login; both starts (the first and the one with the session) have opened their next screen. */
    static void loggedIn() throws Exception {
        // "trainee" is the user name that the last test later reads back from EVENT_LOG2.
        startLoggedIn("trainee", true, true, true);
    }

    /** Waits for the given screen to be started (other starts still due are passed over). */
    static Intent idleUntilStarted(Class<?> screen) {
        // A one-element array lets the lambda hand out the matching intent, since a lambda can
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        // Each poll takes the next start off the application's queue, so starts of other screens
        // are consumed and dropped until one names the wanted class.
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    /** The stand-in's sample material in place, behind the login, then the tab a menu entry opens. */
    static MainActivity browse(int tab) throws Exception {
        // Login, then material, then the tab: the tab's list reads the database when it is built,
        // so the material has to be in place first.
        loggedIn();
        putMaterial();
        return openTab(tab);
    }

    @Test
    public void menuTabOpensAndTheBottomBarSwitchesTabsAndTitle() throws Exception {
        Intent menuIntent = startLoggedIn("trainee", true, true, true);
        putMaterial();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        // Tapping the algorithm entry is expected to start MainActivity with tab_id 2 and the
        // Algorithm title.
        menu.findViewById(R.id.ll_algorithm).performClick();
        Intent tab = idleUntilStarted(MainActivity.class);
        assertEquals(2, tab.getIntExtra("tab_id", -1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tab).setup().get();
        assertEquals("Algorithm", main.getSupportActionBar().getTitle());
        assertTrue(list(main) instanceof AlgorithmFragment);
        assertEquals("Airway (1): Adult choking;\n", listing(main));

        main.findViewById(R.id.navigation_calculator).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Calculator", main.getSupportActionBar().getTitle());
        assertEquals("Neurology (1): Glasgow Coma Scale;\nRespiratory (2): A-a gradient; Expected PaCO2;\n", listing(main));

        main.findViewById(R.id.navigation_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("All", main.getSupportActionBar().getTitle());
        // Category counts follow what the tab shows: Airway has 1 item under Algorithm but 2 under
        // All.
        assertEquals("Airway (2): Adult choking; Airway adjuncts;\nCardiac (2): Defibrillation energy; Heart sounds: normal;\n"
                + "Neurology (1): Glasgow Coma Scale;\nRespiratory (2): A-a gradient; Expected PaCO2;\n", listing(main));
        // Each item row is expected to show its title above its type.
        assertTrue(texts(list(main).listView).contains("Adult choking\nAlgorithm\n"));

        main = openTab(1);
        assertEquals("Quick Reference", main.getSupportActionBar().getTitle());
        assertEquals("Airway (1): Airway adjuncts;\nCardiac (1): Defibrillation energy;\n", listing(main));
        main = openTab(3);
        assertEquals("Audio", main.getSupportActionBar().getTitle());
        assertEquals("Cardiac (1): Heart sounds: normal;\n", listing(main));
    }

    @Test
    public void searchFiltersTitlesAndExpandSettingOpensEveryCategory() throws Exception {
        loggedIn();
        putMaterial();
        // expandList is a static setting that the list reads when it is built, so it is set before
        // openTab.
        AppConfig.expandList = false;
        MainActivity main = openTab(0);
        ExpandableListView lv = list(main).listView;
        assertFalse(lv.isGroupExpanded(0));

        // The search matches titles case-insensitively, so "AIR" keeps Airway adjuncts but not
        // Adult choking; the category still shows its full count of 2.
        list(main).searchBox.setText("AIR");
        assertEquals("Airway (2): Airway adjuncts;\n", listing(main));
        list(main).searchBox.setText("gradient");
        assertEquals("Respiratory (2): A-a gradient;\n", listing(main));
        // With no match the listing is empty, and the no-result label is visible once the looper
        // has idled.
        list(main).searchBox.setText("nothing like this");
        assertEquals("", listing(main));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_no_result).getVisibility());
        list(main).searchBox.setText("");
        // Clearing the search restores all four categories.
        assertEquals(4, lv.getExpandableListAdapter().getGroupCount());

        AppConfig.expandList = true;
        lv = list(openTab(0)).listView;
        for (int g = 0; g < 4; g++) {
            assertTrue(lv.isGroupExpanded(g));
        }
    }

    @Test
    public void withNoDatabaseEachTabShowsItsPlaceholderIcon() throws Exception {
        loggedIn();
        // The expected placeholder icons, indexed by tab 0 to 4.
        int[] icons = {R.drawable.ic_search, R.drawable.ic_quick_ref_normal, R.drawable.ic_algorithm_normal,
                R.drawable.ic_audio_normal, R.drawable.ic_calculator_normal};
        // putMaterial is never called here, so each tab is expected to hide its search box and
        // list and show its icon.
        for (int t = 0; t < 5; t++) {
            LectureListFragment f = list(openTab(t));
            ImageView placeholder = f.rootView.findViewById(R.id.imageView);
            assertEquals(icons[t], shadowOf(placeholder.getDrawable()).getCreatedFromResId());
            assertEquals(View.GONE, f.searchBox.getVisibility());
            assertEquals(View.GONE, f.listView.getVisibility());
        }
    }

    @Test
    public void openingAnItemRecordsAnEventAndOpensItsScreen() throws Exception {
        MainActivity main = browse(0);
        // Columns: title, fid, the screen expected to open, and the FTYPE expected in the log.
        String[][] expected = {
                {"Airway adjuncts", "101", WebViewActivity.class.getName(), "1"},
                {"Defibrillation energy", "102", ViewPdfActivity.class.getName(), "1"},
                {"Adult choking", "103", AlgorithmActivity.class.getName(), "2"},
                {"Heart sounds: normal", "104", PlaySoundActivity.class.getName(), "3"},
                {"Expected PaCO2", "105", CalculateActivity.class.getName(), "4"},
                {"Glasgow Coma Scale", "106", Calculate2GCSActivity.class.getName(), "5"},
                {"A-a gradient", "107", CalculateProActivity.class.getName(), "6"}};
        for (String[] e : expected) {
            Intent next = open(main, e[0]);
            assertEquals(e[2], next.getComponent().getClassName());
            assertEquals(e[1], next.getStringExtra("fid"));
            assertEquals(e[0], next.getStringExtra("title"));
        }
        assertEquals("Quick Ref.", open(main, "Airway adjuncts").getStringExtra("cat"));
        assertEquals("Calculator/n", open(main, "Glasgow Coma Scale").getStringExtra("ftype"));

        try (SQLiteDatabase db = DatabaseHelper.openEventLogDatabase();
             Cursor c = db.rawQuery("select USERNAME, FTYPE, FID from EVENT_LOG2 order by LOG_ID", null)) {
            // Nine rows: seven from the loop plus the two opens just above.
            assertEquals(9, c.getCount());
            for (String[] e : expected) {
                // Rows are ordered by LOG_ID, so the first seven follow the loop's order.
                c.moveToNext();
                assertEquals("trainee " + e[3] + " " + e[1], c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
            }
        }
    }
}

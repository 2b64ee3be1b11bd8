/*
 * Robolectric tests drive MenuActivity after startLoggedIn has set up a session, and check the
 * material banner, the app-build update alert, how permission flags dim the screen and are saved
 * to localdata, the intents each menu entry starts, and the event-log upload. localFlags and
 * eventRows read the event-log database directly. androidBuild rewrites settings.json beside the
 * server's trust store, and restore writes the earlier text back after each test. androidBuild
 * must run before the session and activity are built so that the changed build is what the screen
 * sees.
 */
package com.garderio.verybasic;

import static com.garderio.verybasic.TestSupport.idleUntil;
import static com.garderio.verybasic.TestSupport.nextDialog;
import static com.garderio.verybasic.TestSupport.nextStarted;
import static com.garderio.verybasic.TestSupport.server;
import static com.garderio.verybasic.TestSupport.startLoggedIn;
import static com.garderio.verybasic.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import app.core.AppConfig;
import app.db.DatabaseHelper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Null unless androidBuild ran in this test, so restore only rewrites the file when it was
     * changed.
     */
    private Path settings;
    private String savedSettings;

    /**
     * setup() runs create, start, resume and visible, so the returned activity has already begun
     * any work it starts on resume.
     */
    private MenuActivity menu(Intent intent) {
        return Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    /**
     * The previous text is read before the file is replaced whole, so restore can put it back;
     * build 144 writes {"android_build":144} and nothing else.
     */
    private void androidBuild(int build) throws Exception {
        settings = server().trustStore().resolveSibling("settings.json");
        savedSettings = Files.readString(settings);
        Files.writeString(settings, "{\"android_build\":" + build + "}");
    }

    @After
    public void restore() throws Exception {
        if (settings != null) {
            Files.writeString(settings, savedSettings);
        }
    }

    /**
     * Joins the three flag columns of row id '1' with ||, in the order show_material, showpr,
     * showaepr, so "111" means all set and "000" none; the row is assumed to exist.
     */
    private static String localFlags() {
        try (SQLiteDatabase d = DatabaseHelper.openEventLogDatabase();
             Cursor c = d.rawQuery("select show_material || showpr || showaepr from localdata where id = '1'", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * The upload test polls this count until the uploaded events have been removed from
     * EVENT_LOG2.
     */
    private static int eventRows() {
        try (SQLiteDatabase d = DatabaseHelper.openEventLogDatabase();
             Cursor c = d.rawQuery("select count(*) from EVENT_LOG2", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void withoutMaterialTheBannerOffersDownloadAndLaterHidesIt() throws Exception {
        Intent intent = startLoggedIn("trainee", true, true, true);
        AppConfig.materialVersion = "0"; // counts as no material, yet differs from the server's version
        // Only create() runs here, so the banner is checked before start or resume can run any
        // server check.
        ActivityController<MenuActivity> created = Robolectric.buildActivity(MenuActivity.class, intent).create();
        MenuActivity menu = created.get();

        assertEquals("Version 3.10.25", menu.versionText.getText().toString());
        assertEquals(View.VISIBLE, menu.bannerLayout.getVisibility());
        assertEquals(menu.getString(R.string.text_database_not_found), menu.bannerMessage.getText().toString());
        assertEquals(menu.getString(R.string.text_download), menu.bannerDownloadButton.getText().toString());

        // Later is pressed before the screen starts; once it resumes, the update toast appears and
        // the banner stays hidden.
        menu.bannerLaterButton.performClick();
        created.start().resume().visible();
        idleUntil(() -> menu.getString(R.string.text_database_update_available).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, menu.bannerLayout.getVisibility());
    }

    @Test
    public void anOlderLocalVersionShowsTheUpdateBanner() throws Exception {
        Intent intent = startLoggedIn("trainee", true, true, true);
        AppConfig.materialVersion = "0.9";

        MenuActivity menu = menu(intent);

        idleUntil(() -> menu.bannerLayout.getVisibility() == View.VISIBLE);
        // The server's version "1" is newer than the local "0.9", which picks the update text and
        // the Update button over the download ones.
        assertEquals("1", AppConfig.serverVersion);
        assertEquals(menu.getString(R.string.text_database_update_available), menu.bannerMessage.getText().toString());
        assertEquals(menu.getString(R.string.text_update), menu.bannerDownloadButton.getText().toString());
    }

    @Test
    public void aNewerAppBuildShowsTheUpdateAlert() throws Exception {
        // Set before startLoggedIn and the activity, so build 144 is what the screen reads;
        // restore puts the file back.
        androidBuild(144);
        Intent intent = startLoggedIn("trainee", true, true, true);

        MenuActivity stays = menu(intent);
        Dialog alert = nextDialog(null);
        assertTrue(texts(alert).contains(stays.getString(R.string.error_update_below_min)));
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button only dismisses the alert and leaves this menu running.
        assertFalse(stays.isFinishing());

        ActivityController<MenuActivity> closed;
        synchronized (server()) { // the stand-in answers once the screen has closed
            closed = Robolectric.buildActivity(MenuActivity.class, intent).setup();
            // The screen is destroyed while the server's monitor is still held, so the answer for
            // this activity can only arrive after it is gone.
            closed.pause().stop().destroy();
        }
        // Waits up to 10 seconds for the late answer to be posted to the main looper, then idle()
        // runs it.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The closed screen shows no dialog of its own for the late answer, so the first alert is
        // still the latest.
        assertEquals(alert, ShadowDialog.getLatestDialog());

        MenuActivity leaves = menu(intent);
        ((AlertDialog) nextDialog(alert)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(leaves).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertTrue(leaves.isFinishing());
    }

    @Test
    public void withoutPermissionTheMaterialIsDimmedRefusedAndTheFlagsSaved() throws Exception {
        // The "visitor" session lacks material permission, which the server's answer applies after
        // resume.
        ActivityController<MenuActivity> created = Robolectric.buildActivity(MenuActivity.class,
                startLoggedIn("visitor", true, true, true)).create();
        MenuActivity menu = created.get();
        // Before the answer the layout is fully opaque and the button shown; afterwards both
        // layouts drop to alpha 0.5 and the logbook buttons are GONE.
        assertEquals(1f, menu.allLayout.getAlpha(), 0f);
        assertEquals(View.VISIBLE, menu.aicPracticalButton.getVisibility());
        created.start().resume().visible();

        idleUntil(() -> menu.aePracticalButton.getVisibility() == View.GONE);
        assertEquals(View.GONE, menu.aicPracticalButton.getVisibility());
        assertEquals(.5f, menu.allLayout.getAlpha(), 0f);
        assertEquals(.5f, menu.manualLayout.getAlpha(), 0f);
        assertEquals("000", localFlags());

        // A refused entry shows the no-permission message and starts no activity.
        menu.quickRefLayout.performClick();
        assertTrue(texts(nextDialog(null)).contains(menu.getString(R.string.message_no_permission_show_material)));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void grantedFlagsShowTheLogbooksAndTheEntriesOpenTheirScreens() throws Exception {
        // For "trainee" the logbook buttons start hidden and appear once the granted flags arrive,
        // which are saved as "111".
        ActivityController<MenuActivity> created = Robolectric.buildActivity(MenuActivity.class,
                startLoggedIn("trainee", true, false, false)).create();
        MenuActivity menu = created.get();
        assertEquals(View.GONE, menu.aePracticalButton.getVisibility());
        created.start().resume().visible();

        idleUntil(() -> menu.aePracticalButton.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, menu.aicPracticalButton.getVisibility());
        assertEquals("111", localFlags());

        menu.quickRefLayout.performClick();
        Intent main = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default of -1 would show that tab_id was missing; quick reference asks MainActivity
        // for tab 1.
        assertEquals(1, main.getIntExtra("tab_id", -1));

        menu.emergencyLayout.performClick();
        assertTrue(texts(nextDialog(null)).contains(menu.getString(R.string.text_emergency_message)));

        menu.moodleLayout.performClick();
        Intent course = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, course.getAction());
        assertEquals("https", course.getData().getScheme());

        // clickMenuItem returns true only when the options menu handled the item.
        assertTrue(shadowOf(menu).clickMenuItem(R.id.menuBtn_about));
        assertEquals(AboutActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.settingLayout.performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
    }

    @Test
    public void savedEventsAreUploadedAndDeletedOnlyAfterTheServerAccepts() throws Exception {
        Intent intent = startLoggedIn("trainee", true, true, true);
        // The server appends uploaded events to this file; the earlier line count lets the test
        // read only the two new lines.
        Path store = server().trustStore().resolveSibling("store/events.jsonl");
        long before = Files.exists(store) ? Files.readAllLines(store).size() : 0;
        assertTrue(DatabaseHelper.saveEvent("Quick Ref.", "101"));
        assertTrue(DatabaseHelper.saveEvent("Audio", "104"));

        menu(intent);

        // The saved events leave EVENT_LOG2 once the upload finishes, so the row count reaching 0
        // marks its end.
        idleUntil(() -> eventRows() == 0);
        String sent = String.join("\n", Files.readAllLines(store).subList((int) before, (int) before + 2));
        assertTrue(sent, sent.contains("\"user\":\"trainee\"") && sent.contains("\"fid\":\"104\""));

        // The row holding a double quote in its id is still stored after uploadEventLog returns,
        // so rows that fail to upload stay for a later try; the check relies on the call finishing
        // before it returns.
        assertTrue(DatabaseHelper.saveEvent("Quick Ref.", "1\"01"));
        AppConfig.uploadEventLog();
        assertEquals(1, eventRows());
    }
}

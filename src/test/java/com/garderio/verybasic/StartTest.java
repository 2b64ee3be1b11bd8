/*
 * Drives the launcher activity through three start paths under Robolectric and checks where it
 * goes next. With no saved user it opens login and leaves the local database with an empty
 * username and all four checked tables. With a saved session whose end date has passed, it shows a
 * toast, clears the user in both localdata and AppConfig, and opens login. With a far-future end
 * date it opens the menu. The later tests start the app once to prepare the database, save a
 * session, then start it again so that the second launch reads the saved session.
 */
package com.garderio.verybasic;

import static com.garderio.verybasic.TestSupport.nextStarted;
import static com.garderio.verybasic.TestSupport.saveSession;
import static com.garderio.verybasic.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.core.AppConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Reads the username of localdata row id 1 straight from the database file under the app's
     * files folder, opened read-only; moveToFirst assumes the row exists, which the launcher's
     * first start provides.
     */
    private static String localUser() {
        File db = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Database/local.db");
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("select username from localdata where id = '1'", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void startWithNoUserPreparesTheDatabaseAndOpensLogin() throws Exception {
        Intent next = nextStarted(startApp().get());

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", localUser());
        // sqlite_master lists every table, so a count of 4 means each of the four named tables was
        // created on first start.
        File db = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Database/local.db");
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("select name from sqlite_master where name in ('EVENT_LOG2', 'PRACTICAL',"
                     + " 'AE_PRACTICAL_PROCEDURAL_2017', 'AE_PRACTICAL_ATTENDANCE_2019')", null)) {
            assertEquals(4, c.getCount());
        }
    }

    @Test
    public void startWithAnExpiredUserClearsTheSessionAndOpensLogin() throws Exception {
        // This first start creates the database and the localdata row that saveSession updates;
        // without it there would be no row to update.
        startApp();
        // An end date in 2020 is already past, so the second start takes the expired path.
        saveSession("trainee", "2020-01-01 00:00:00", true, true, true);

        Intent next = nextStarted(startApp().get());

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Activation Expired", ShadowToast.getTextOfLatestToast());
        assertEquals("", localUser());
        assertEquals("", AppConfig.userName);
    }

    @Test
    public void startWithAValidUserOpensTheMenu() throws Exception {
        startApp();
        // A 2099 end date keeps the session valid, so the second start goes to the menu instead of
        // login.
        saveSession("trainee", "2099-12-31 23:59:59", true, false, false);

        Intent next = nextStarted(startApp().get());

        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppConfig.isDateValid());
    }
}

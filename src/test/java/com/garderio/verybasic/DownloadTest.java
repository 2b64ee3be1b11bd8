/*
 * Tests the material download started from the settings screen. Each test logs in and sets the
 * simulated network with network(). It then opens SettingsActivity, either directly or through
 * MenuActivity, taps the material preference and reads the dialog that follows the progress
 * dialog. Success is judged by the FILE row count, the unpacked files under
 * AppConfig.dataDirectory, the stored version and the activity result; refusals are judged by
 * toast and dialog texts. One test rewrites the server's settings.json, and the two fields let
 * restore() write it back after that test. The last test runs Unzipper on its own, on an archive
 * built in place.
 */
package com.garderio.verybasic;

import static com.garderio.verybasic.TestSupport.startLoggedIn;
import static com.garderio.verybasic.TestSupport.idleUntil;
import static com.garderio.verybasic.TestSupport.nextDialog;
import static com.garderio.verybasic.TestSupport.server;
import static com.garderio.verybasic.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import app.core.AppConfig;
import app.db.DatabaseHelper;
import app.db.Unzipper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Stays null unless a test edits settings.json; restore() writes nothing while it is null.
     */
    private Path settingsJson;
    /**
     * Content of settings.json as read before the edit, written back by restore().
     */
    private String savedSettings;

    /** The active network: a NetworkCapabilities transport, or -1 for none. */
    static void network(int transport) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager s = shadowOf(cm);
        // Any transport other than wifi, cellular included, is mapped to the mobile NetworkInfo
        // below.
        boolean wifi = transport == NetworkCapabilities.TRANSPORT_WIFI;
        // Both entries are set on every call, so a CONNECTED state from an earlier call cannot
        // remain; at most the one matching the transport is CONNECTED.
        s.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
                wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        s.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true,
                transport == NetworkCapabilities.TRANSPORT_CELLULAR ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // With -1 neither entry is connected, there is no active network, and no capabilities are
        // attached.
        if (transport < 0) {
            s.setActiveNetworkInfo(null);
            return;
        }
        s.setActiveNetworkInfo(cm.getNetworkInfo(wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE));
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(transport);
        // The capabilities are attached to the active network so a transport query sees the chosen
        // one; for example, TRANSPORT_CELLULAR gives a connected mobile info with a cellular
        // transport.
        s.setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /**
     * Runs even when an assertion fails after settings.json was rewritten, when the in-test
     * restore is skipped.
     */
    @After
    public void restore() throws Exception {
        if (settingsJson != null) {
            Files.writeString(settingsJson, savedSettings);
        }
    }

    private static SettingsActivity settings(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Opens settings the way the user does, from the intent the menu starts, so any extras the
     * menu adds are kept.
     */
    private static SettingsActivity settingsFromMenu(Intent menuIntent) {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        menu.settingLayout.performClick();
        return settings(shadowOf(menu).getNextStartedActivity());
    }

    private static int fileRows() {
        try (SQLiteDatabase d = DatabaseHelper.openLocalDatabase();
             Cursor c = d.rawQuery("select count(*) from FILE", null)) {
            // count(*) returns exactly one row, so moveToFirst always lands on the count.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Taps the material entry and waits for the dialog that follows the progress dialog. */
    private static String download(SettingsActivity settings) {
        // Recorded before the tap so that the dialogs this tap opens can be told from older ones.
        Dialog before = ShadowDialog.getLatestDialog();
        settings.settingsFragment.databasePreference.performClick();
        Dialog progress = nextDialog(before);
        return texts(nextDialog(progress));
    }

    @Test
    public void theMaterialEntryDownloadsTheTablesAndTheFilesOnWifi() throws Exception {
        Intent menu = startLoggedIn("trainee", true, true, true);
        network(NetworkCapabilities.TRANSPORT_WIFI);
        SettingsActivity settings = settingsFromMenu(menu);
        assertEquals("Please download material first.", settings.settingsFragment.databasePreference.getSummary().toString());

        String shown = download(settings);

        assertTrue(shown, shown.contains(settings.getString(R.string.database_update_success)));
        // The served material produces seven FILE rows.
        assertEquals(7, fileRows());
        String page = Files.readString(new File(AppConfig.dataDirectory, "Lecture/airway/index.html").toPath());
        assertTrue(page.length() > 0);
        assertTrue(new File(AppConfig.dataDirectory, "104.mp3").length() > 0);
        assertEquals("1", AppConfig.materialVersion);
        // The version is also stored in the event log database, in the localdata row with id '1'.
        try (SQLiteDatabase d = DatabaseHelper.openEventLogDatabase();
             Cursor c = d.rawQuery("select last_update from localdata where id = '1'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("1", c.getString(0));
        }
        TextView progress = settings.progressLayout.findViewById(R.id.tvDownloadProgress);
        assertTrue(progress.getText().toString(), progress.getText().toString().endsWith("(100.00%)"));
        assertEquals("Current Version: 1 (Up to date)", settings.settingsFragment.databasePreference.getSummary().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // A second tap with the material up to date gives only a toast; idleUntil keeps going
        // until that toast text appears.
        settings.settingsFragment.databasePreference.performClick();
        idleUntil(() -> settings.getString(R.string.error_update_no_need).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theMenuBannerOpensSettingsAndDownloadsAtOnce() throws Exception {
        Intent intent = startLoggedIn("trainee", true, true, true);
        network(NetworkCapabilities.TRANSPORT_WIFI);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();

        // The banner adds the "Direct Update" extra, so SettingsActivity starts the download with
        // no tap.
        menu.bannerDownloadButton.performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("Direct Update", false));
        SettingsActivity settings = settings(open);

        // Both dialogs come from the direct start: the first nextDialog gives the progress dialog,
        // the second gives the result.
        String shown = texts(nextDialog(nextDialog(null)));
        assertTrue(shown, shown.contains(settings.getString(R.string.database_update_success)));
        // Handing the settings result back to the menu is what hides the banner.
        shadowOf(menu).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(View.GONE, menu.bannerLayout.getVisibility());
    }

    @Test
    public void theNetworkAndTheRightAreCheckedBeforeAnything() throws Exception {
        Intent intent = startLoggedIn("trainee", true, true, true);
        SettingsActivity settings = settingsFromMenu(intent);

        // Cellular is the active network while the cellular preference is off, so the download is
        // blocked with a toast.
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        settings.settingsFragment.databasePreference.performClick();
        assertEquals(settings.getString(R.string.error_network_user_block), ShadowToast.getTextOfLatestToast());

        network(-1);
        settings.settingsFragment.databasePreference.performClick();
        // With no network only a toast appears and no dialog exists at all, so this check comes
        // before the progress dialog.
        assertEquals(settings.getString(R.string.error_network_X), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Turning the cellular preference on lets the same cellular network download.
        settings.settingsFragment.cellularPreference.performClick();
        String shown = download(settings);
        assertTrue(shown, shown.contains(settings.getString(R.string.database_update_success)));

        // A visitor logged in with all three flags false reaches the rights check, which answers
        // with a dialog, not a toast.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, startLoggedIn("visitor", false, false, false)).setup().get();
        network(NetworkCapabilities.TRANSPORT_WIFI);
        menu.bannerDownloadButton.performClick();
        settings(shadowOf(menu).getNextStartedActivity());
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("You have no right to access and download material."));
    }

    @Test
    public void theServersRefusalsEachShowTheirDialog() throws Exception {
        Intent intent = startLoggedIn("trainee", true, true, true);
        network(NetworkCapabilities.TRANSPORT_WIFI);
        SettingsActivity settings = settingsFromMenu(intent);

        // The settings file sits next to the server's trust store; its text is saved first so
        // restore() can put it back.
        settingsJson = server().trustStore().resolveSibling("settings.json");
        savedSettings = Files.readString(settingsJson);
        // A settings file holding only this android_build value makes the app report
        // error_update_below_min.
        Files.writeString(settingsJson, "{\"android_build\":144}");
        String shown = download(settings);
        assertTrue(shown, shown.contains(settings.getString(R.string.error_update_below_min)));
        Files.writeString(settingsJson, savedSettings);

        String databasePath = AppConfig.databaseUrlPath;
        // Pointing the database path at another endpoint makes the download fail; the finally
        // block restores the path even if the download throws.
        AppConfig.databaseUrlPath = "showPractical.php";
        try {
            shown = download(settings);
        } finally {
            AppConfig.databaseUrlPath = databasePath;
        }
        assertTrue(shown, shown.contains(settings.getString(R.string.error_download_fail)));

        // Port 0 gets a free port, and closing the socket before use leaves nothing listening
        // there, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.serverUrl = "https://localhost:" + closed.getLocalPort() + "/";
        }
        shown = download(settings);
        assertTrue(shown, shown.contains(settings.getString(R.string.text_fail_connect_server)));
    }

    @Test
    public void anArchiveWithoutFolderEntriesStillUnzipsItsNestedFiles() throws Exception {
        File zip = File.createTempFile("material", ".zip");
        // The archive holds only file entries and no folder entries such as Lecture/shock/, so
        // Unzipper has to create parent folders itself.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Lecture/shock/index.html"));
            out.write("<p>shock</p>".getBytes());
            out.putNextEntry(new ZipEntry("101.html"));
            out.write("<p>airway</p>".getBytes());
        }
        File data = Files.createTempDirectory("data").toFile();

        new Unzipper(zip.getPath(), data.getPath()).unzip();

        assertEquals("<p>shock</p>", Files.readString(new File(data, "Lecture/shock/index.html").toPath()));
        assertEquals("<p>airway</p>", Files.readString(new File(data, "101.html").toPath()));
    }
}

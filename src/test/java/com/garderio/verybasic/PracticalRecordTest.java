/*
 * Robolectric tests cover the practical logbook screens reached from the menu: opening add and
 * show, the add form's date picker, name filters, procedure and signature checks and the rows
 * saved, the results of an upload against the server, a closed port and a server that sends an
 * empty body, and the show page with and without a network. The @Before method logs in, clicks the
 * menu's AIC practical button and builds PracticalRecordMenuActivity from the intent it starts,
 * then points AppConfig.serverUrl at the server. rows and seed read and write the PRACTICAL table
 * directly, editText finds input fields inside dialogs, and press clicks a dialog button and runs
 * the queued main-looper work.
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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.core.AppConfig;
import app.db.DatabaseHelper;
import app.net.HttpRequester;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PracticalRecordTest {
    /**
     * Built fresh before each test from the intent the menu started, so every test begins on the
     * logbook menu.
     */
    private PracticalRecordMenuActivity practicalMenu;

    /** Behind the login with the practical flag set: the menu's AIC practical button opens the logbook menu. */
    @Before
    public void openPracticalMenuFromTheMenu() throws Exception {
        Intent toMenu = startLoggedIn("trainee", true, true, false);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, toMenu).setup().get();
        assertEquals(View.VISIBLE, menu.aicPracticalButton.getVisibility());
        menu.aicPracticalButton.performClick();
        Intent toPractical = nextStarted(menu);
        assertEquals(PracticalRecordMenuActivity.class.getName(), toPractical.getComponent().getClassName());
        practicalMenu = Robolectric.buildActivity(PracticalRecordMenuActivity.class, toPractical).setup().get();
        // Set after the menu is built; the upload test points it elsewhere only after the upload
        // against the real server has been checked.
        AppConfig.serverUrl = server().url();
    }

    /**
     * The where text is inserted into the SQL unchanged, so "1" selects every row. Columns are
     * joined by '|' and rows end in '\n', ordered by PROCEDURE; a seeded row prints as
     * "2024-01-05|trainee|A|Dr Lee|sig|Upload One|2014|no".
     */
    private static String rows(String where) {
        StringBuilder sb = new StringBuilder();
        try (SQLiteDatabase db = DatabaseHelper.openEventLogDatabase();
             Cursor c = db.rawQuery("select * from PRACTICAL where " + where + " order by PROCEDURE", null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * The eight values follow the table's column order as rows prints it, with "no" in the last
     * column, UPLOADED, so each seeded row counts as not yet sent.
     */
    private static void seed(String sid, String procedure, String patient) {
        try (SQLiteDatabase db = DatabaseHelper.openEventLogDatabase()) {
            db.execSQL("insert into PRACTICAL values(?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{"2024-01-05", sid, procedure, "Dr Lee", "sig", patient, "2014", "no"});
        }
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null when there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // The loop condition also checks for ViewGroup, so a leaf view that is not an EditText
        // ends the loop at once and returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // The click's listener may post work, such as the next dialog or a toast, which only runs
        // once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLogbookMenuOpensAddAndShow() {
        practicalMenu.addButton.performClick();
        assertEquals(PracticalRecordAddActivity.class.getName(), nextStarted(practicalMenu).getComponent().getClassName());
        practicalMenu.showButton.performClick();
        assertEquals(PracticalRecordShowActivity.class.getName(), nextStarted(practicalMenu).getComponent().getClassName());
    }

    @Test
    public void addAsksForAProcedureConfirmsEmptyNamesTakesASignatureAndSavesOneRowPerLetter() {
        practicalMenu.addButton.performClick();
        PracticalRecordAddActivity add = Robolectric.buildActivity(PracticalRecordAddActivity.class,
                nextStarted(practicalMenu)).setup().get();
        // Formatted in the same yyyy-MM-dd pattern that the form fills in by default.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertEquals(today, add.dateEdit.getText().toString());

        // the picker opens at the field's date and ends at today: no future date
        Dialog before = ShadowDialog.getLatestDialog();
        // Taken before the picker opens, so the picker's max date must fall between this moment
        // and the check, which rules out any future date.
        long now = System.currentTimeMillis();
        add.dateEdit.requestFocus();
        // Giving the date field focus opens the picker, and nextDialog waits for a dialog other
        // than the one shown before.
        DatePickerDialog picker = (DatePickerDialog) nextDialog(before);
        long max = picker.getDatePicker().getMaxDate();
        assertTrue(max >= now && max <= System.currentTimeMillis());
        // DatePicker months count from 0, hence the +1 when building the yyyy-MM-dd text.
        assertEquals(today, String.format(Locale.US, "%04d-%02d-%02d", picker.getDatePicker().getYear(),
                picker.getDatePicker().getMonth() + 1, picker.getDatePicker().getDayOfMonth()));
        // Month 0 is January, so pressing OK writes 2024-01-05 into the field.
        picker.getDatePicker().updateDate(2024, 0, 5);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2024-01-05", add.dateEdit.getText().toString());
        add.dateEdit.requestFocus();
        // The picker reopens at the field's chosen year; Cancel leaves the field unchanged.
        DatePickerDialog again = (DatePickerDialog) nextDialog(picker);
        assertEquals(2024, again.getDatePicker().getYear());
        press(again, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("2024-01-05", add.dateEdit.getText().toString());

        // names keep only letters, digits, spaces, '.', '(' and ')'
        add.patientEdit.setText("Mr. Chan (bed 3)");
        // The comma is not an allowed character, so the whole append is refused and the text stays
        // as it was.
        add.patientEdit.append(", again");
        assertEquals("Mr. Chan (bed 3)", add.patientEdit.getText().toString());
        // The apostrophe makes the filter refuse the whole text, so the doctor field is left
        // empty.
        add.doctorEdit.setText("Dr O'Neil");
        assertEquals("", add.doctorEdit.getText().toString());

        // With no procedure box ticked, the button only shows the notice.
        add.addSignButton.performClick();
        Dialog notice = nextDialog(again);
        assertTrue(texts(notice), texts(notice).contains("Please select at least one medical procedure."));
        press(notice, DialogInterface.BUTTON_POSITIVE);

        add.checkBoxA.setChecked(true);
        add.checkBoxC.setChecked(true);
        add.addSignButton.performClick();
        Dialog confirm = nextDialog(notice);
        // The doctor name is empty because the filter refused it, which triggers this
        // confirmation.
        assertTrue(texts(confirm), texts(confirm).contains("Patient or doctor name is empty, are you sure to add record?"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        Dialog sign = nextDialog(confirm);
        EditText signature = editText(sign.getWindow().getDecorView());
        // The signature is typed into a masked field.
        assertTrue(signature.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Blank input counts as no signature: a new prompt appears and no row is written yet.
        signature.setText("   ");
        press(sign, DialogInterface.BUTTON_POSITIVE);
        Dialog signAgain = nextDialog(sign);
        assertTrue(texts(signAgain).contains("Please enter doctor signature."));
        assertEquals("", rows("1"));

        editText(signAgain.getWindow().getDecorView()).setText("Lee K");
        press(signAgain, DialogInterface.BUTTON_POSITIVE);

        // One row is written for each ticked box, A and C, with the signature text and an empty
        // doctor column; the toast lists the procedures and the form closes.
        assertEquals("A, C Added", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        assertEquals("2024-01-05|trainee|A||Lee K|Mr. Chan (bed 3)|2014|no\n"
                + "2024-01-05|trainee|C||Lee K|Mr. Chan (bed 3)|2014|no\n", rows("1"));
    }

    /** Clicks upload and returns what it ends with: the alert's texts or the toast. */
    private String upload() {
        // Clears earlier toasts so an old message cannot be taken for this upload's result.
        ShadowToast.reset();
        practicalMenu.uploadButton.performClick();
        // After the click the latest dialog is the progress dialog, and its closing marks the end
        // of the upload.
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing());
        Dialog shown = ShadowDialog.getLatestDialog();
        // A dialog newer than the progress one means an alert, whose texts are returned; otherwise
        // the toast is returned.
        return shown != progress ? texts(shown) : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void uploadSendsTheNewRowsAndMarksThemOnlyWhenTheServerSaysYes() throws Exception {
        // With no unsent rows, the upload ends in a toast rather than a dialog.
        assertEquals("No new record", upload());

        seed("trainee", "A", "Upload One");
        seed("trainee", "B", "Upload Two");
        String shown = upload();
        assertTrue(shown, shown.contains("Upload Successfully") && shown.contains("2 Record(s) uploaded"));
        assertEquals("", rows("UPLOADED = 'no'"));
        // The server's show page for trainee now lists both seeded patients, so the rows reached
        // it.
        String page = new HttpRequester().get("showPractical.php?s=trainee", 1);
        assertTrue(page, page.contains("Upload One") && page.contains("Upload Two"));
        assertEquals("No new record", upload());

        // a record without its user is refused by the server, and stays to be sent again
        seed("", "D", "No Owner");
        assertTrue(upload().contains("Upload Fail"));
        // The refused row is still marked "no", so the next upload sends it again.
        assertEquals("2024-01-05||D|Dr Lee|sig|No Owner|2014|no\n", rows("UPLOADED = 'no'"));

        // Closing the socket in try-with-resources frees the port before the upload, so nothing in
        // this test listens there.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.serverUrl = "https://localhost:" + closed.getLocalPort() + "/";
        }
        assertTrue(upload().contains("Upload Fail"));

        // An HTTPS server on loopback that answers 200 with an empty body (length -1); the upload
        // reports a network problem, not a refusal.
        HttpsServer silent = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        silent.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        silent.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        silent.start();
        try {
            AppConfig.serverUrl = "https://localhost:" + silent.getAddress().getPort() + "/";
            assertEquals("Network problem, please try later.", upload());
        } finally {
            silent.stop(0);
        }
        // None of the failed uploads marked the refused row as sent.
        assertFalse(rows("UPLOADED = 'no'").isEmpty());
    }

    @Test
    public void showLoadsTheUsersRecordPageOrWithNoNetworkAlertsAndCloses() {
        // Kept so the test can check that a successful load shows no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        practicalMenu.showButton.performClick();
        Intent toShow = nextStarted(practicalMenu);
        PracticalRecordShowActivity show = Robolectric.buildActivity(PracticalRecordShowActivity.class, toShow).setup().get();
        // The page URL is serverUrl plus showPractical.php?s= and the user name.
        assertEquals(AppConfig.serverUrl + "showPractical.php?s=trainee",
                shadowOf(show.<android.webkit.WebView>findViewById(R.id.Precord_showbox)).getLastLoadedUrl());
        assertEquals(before, ShadowDialog.getLatestDialog());

        ConnectivityManager cm = (ConnectivityManager) show.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a newly built show screen alerts, loads no URL and finishes once
        // OK is pressed.
        shadowOf(cm).setActiveNetworkInfo(null);
        PracticalRecordShowActivity offline = Robolectric.buildActivity(PracticalRecordShowActivity.class, toShow).setup().get();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(texts(alert), texts(alert).contains(offline.getString(R.string.text_fail_connect_server)));
        assertNull(shadowOf(offline.<android.webkit.WebView>findViewById(R.id.Precord_showbox)).getLastLoadedUrl());
        ((androidx.appcompat.app.AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
        assertNotSame(show, offline);
    }
}

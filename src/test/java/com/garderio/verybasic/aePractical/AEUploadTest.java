/*
 * Tests the A&E menu's upload, show and outline buttons against the server that TestSupport points
 * the app at. recordEverything() stores one record of each kind through the screens' add methods
 * and the DAOs, including a certificate image file. upload() presses the button and waits out the
 * progress dialog. column() then reads back the local upload flags, statuses and remote ids. The
 * upload tests compare a successful upload, a second upload with nothing new, and a failed upload
 * that leaves every record pending.
 */
package com.garderio.verybasic.aePractical;

import static com.garderio.verybasic.TestSupport.idleUntil;
import static com.garderio.verybasic.TestSupport.nextStarted;
import static com.garderio.verybasic.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.core.AppConfig;
import app.db.DatabaseHelper;
import app.net.HttpRequester;

import com.garderio.verybasic.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AEUploadTest {
    /**
     * Set by openMenu at the start of each test; screen() and upload() use it.
     */
    private AEPracticalMenuActivity aeMenu;

    private void openMenu(String user) throws Exception {
        aeMenu = AETestSupport.openAeMenu(user);
    }

    /** Opens the screen behind the button and returns it, created. */
    private <T extends android.app.Activity> T screen(android.widget.Button button, Class<T> type) {
        // nextStarted waits on aeMenu, so the button passed in must belong to that menu.
        button.performClick();
        Intent next = nextStarted(aeMenu);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** One record of each kind, saved through the screens and the DAOs. */
    private void recordEverything() throws Exception {
        // Calls each screen's add method directly instead of pressing save, so no confirmation
        // dialog is involved.
        screen(aeMenu.btn_add_procedural, AEPracticalAddProceduralActivity.class).add();
        screen(aeMenu.btn_add_session, AEPracticalAddSessionActivity.class).add();
        screen(aeMenu.btn_add_attendance, AEPracticalAddAttendanceActivity.class).add(true);
        AECaseDAO cases = new AECaseDAO();
        for (String number : new String[]{"HN1", "HN2"}) {
            AECase c = new AECase();
            c.setSid(AppConfig.userName);
            c.setUploaded("no");
            c.setPatientNumber(number);
            c.setPrimaryDiagnosis("Chest pain");
            cases.insertCase(c);
        }
        // The file goes under the app's files folder in the certificate directory, while the
        // record below names it only as "cert.jpg".
        File image = new File(aeMenu.getFilesDir(), AEConfig.DIRECTORY_MEDICAL_CERT + "cert.jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9});
        AEMedicalCert cert = new AEMedicalCert();
        cert.setSid(AppConfig.userName);
        cert.setStatus(AEConfig.MED_CERT_STATUS_SAVED);
        cert.setDate("2024-03-09");
        cert.setPeriod("Morning");
        cert.setType(AEConfig.IMAGE_TYPE_MED_CERT);
        cert.setImage("cert.jpg");
        new AEMedicalCertDAO().insert(cert);
    }

    /**
     * Both shadows are reset so the dialog and toast checked come from this upload; the progress
     * dialog must be showing right after the click.
     */
    private Dialog upload() {
        ShadowDialog.reset();
        ShadowToast.reset();
        aeMenu.btn_upload.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idleUntil(() -> !progress.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the progress dialog was the last one shown, that is, when the upload
        // ended with a toast and no result dialog.
        return ShadowDialog.getLatestDialog() == progress ? null : ShadowDialog.getLatestDialog();
    }

    /**
     * Joins the first column of every row with single spaces, so two rows read as, for example,
     * "yes yes".
     */
    private static String column(String sql) {
        try (SQLiteDatabase db = DatabaseHelper.openAeDatabase(); Cursor c = db.rawQuery(sql, null)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) sb.append(c.getString(0)).append(' ');
            return sb.toString().trim();
        }
    }

    @Test
    public void everyKindIsUploadedAndSummedUpThenNothingIsNew() throws Exception {
        openMenu("trainee");
        recordEverything();

        Dialog status = upload();
        String shown = texts(status);
        assertTrue(shown, shown.contains("Upload Status"));
        // The summary counts the two cases and the one certificate; the single procedural, session
        // and attendance records show only "Approving".
        assertTrue(shown, shown.contains("Procedure record: Approving\n\nCase: 2 record approving.\n\nTeaching session: Approving"
                + "\n\nMedical Certificate: 1 record approving.\n\nAttendance record: Approving"));

        assertEquals("yes", column("select UPLOADED from AE_PRACTICAL_PROCEDURAL_2017"));
        assertEquals("yes", column("select UPLOADED from AE_PRACTICAL_ATTENDANCE_2019"));
        assertEquals("yes yes", column("select uploaded from AE_PRACTICAL_CASE_2017 order by ID"));
        assertEquals("Approving Approving", column("select status from AE_PRACTICAL_CASE_2017 order by ID"));
        // Each uploaded case gets a numeric remote id back from the server.
        assertTrue(column("select REMOTE_ID from AE_PRACTICAL_CASE_2017 order by ID").matches("\\d+ \\d+"));
        assertEquals("1", column("select isUpload from AE_PRACTICAL_TEACHING_SESSION_2019"));
        // The certificate's status is asserted as 2 after a successful upload, while the failure
        // test asserts it stays 1.
        assertEquals("2", column("select status from AE_PRACTICAL_MEDICAL_CERT"));

        String page = new HttpRequester().get("AEPractical/2019/statistic/?s=trainee", 1);
        // The server's statistic page for the user shows what was uploaded, including case HN2.
        assertTrue(page, page.contains("Cases: 2<br>Teaching sessions: 1<br>Attendance hours: 0.0 (in 1 uploads)<br>Medical certificates: 1"));
        assertTrue(page, page.contains("HN2"));

        // A second upload finds no records still pending, shows no result dialog and ends with a
        // toast.
        assertEquals(null, upload());
        assertEquals("No new record", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServerDownFailsAndKeepsEverythingPending() throws Exception {
        openMenu("trainee");
        screen(aeMenu.btn_add_procedural, AEPracticalAddProceduralActivity.class).add();
        // Binding to port 0 picks a free port, and closing the socket leaves nothing listening
        // there, so the upload's connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.serverUrl = "https://localhost:" + closed.getLocalPort() + "/";
        }
        assertEquals(null, upload());
        assertEquals("Upload fail. Please try later.", ShadowToast.getTextOfLatestToast());

        // Even with every kind of record pending, the failure leaves the procedural, case and
        // certificate records in their pending state.
        recordEverything();
        assertEquals(null, upload());
        assertEquals("Upload fail. Please try later.", ShadowToast.getTextOfLatestToast());
        assertEquals("no", column("select UPLOADED from AE_PRACTICAL_PROCEDURAL_2017"));
        assertEquals("no no", column("select uploaded from AE_PRACTICAL_CASE_2017"));
        assertEquals("1", column("select status from AE_PRACTICAL_MEDICAL_CERT"));
    }

    @Test
    public void showLoadsTheStatisticPageAndNoNetworkClosesIt() throws Exception {
        openMenu("trainee");
        AEPracticalShowActivity show = screen(aeMenu.btn_show, AEPracticalShowActivity.class);
        WebView web = show.findViewById(R.id.webView);
        // The show screen loads the server's statistic page for the logged-in user into its
        // WebView.
        assertEquals(AppConfig.serverUrl + "AEPractical/2019/statistic/?s=trainee", shadowOf(web).getLastLoadedUrl());

        ConnectivityManager cm = (ConnectivityManager) aeMenu.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the show screen report that it cannot connect, and pressing
        // OK finishes it.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowDialog.reset();
        show = screen(aeMenu.btn_show, AEPracticalShowActivity.class);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(alert).contains(show.getString(R.string.text_fail_connect_server)));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(show.isFinishing());
    }

    @Test
    public void outlineShowsTheRequirements() throws Exception {
        openMenu("trainee");
        aeMenu.btnOutline.performClick();
        // The outline intent is read right away without waiting, so the button starts it directly
        // on the click.
        Intent next = shadowOf(aeMenu).getNextStartedActivity();
        assertEquals(AEPracticalOutlineActivity.class.getName(), next.getComponent().getClassName());
        String shown = texts(Robolectric.buildActivity(AEPracticalOutlineActivity.class, next).setup().get().getWindow().getDecorView());
        assertTrue(shown.contains(aeMenu.getString(R.string.ae_practical_outline)));
        // Each phrase states one requirement the outline text must contain.
        for (String rule : new String[]{"16 of the 20", "2 differential diagnoses", "2 learning points",
                "suturing, sepsis, trauma, chest pain", "30 hours", "up to 3 medical certificates"}) {
            assertTrue(rule, shown.contains(rule));
        }
    }
}

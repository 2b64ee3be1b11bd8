/*
 * Fills in the A&E attendance form through its own dialogs and checks totals, validation, saving,
 * reloading and medical certificates. The form starts with one row. Each row gets a date from a
 * DatePickerDialog, hours from two spinners, a hospital from buttons and a typed doctor, and the
 * total-hours field follows every change. Saving moves filled rows up over empty ones and asks for
 * confirmation when the total is short of a minimum. It then writes one record to
 * AE_PRACTICAL_ATTENDANCE_2019 and finishes, and reopening from the same menu fills the form back
 * in. Up to three certificates come from the camera or an album and are saved with the attendance.
 */
package com.garderio.verybasic.aePractical;

import static com.garderio.verybasic.TestSupport.nextStarted;
import static com.garderio.verybasic.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import app.db.DatabaseHelper;

import com.garderio.verybasic.R;
import com.garderio.verybasic.view.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AEAttendanceTest {
    /**
     * Kept across open calls within one test, so a second open starts from the menu that saw the
     * first save.
     */
    private AEPracticalMenuActivity aeMenu;

    private AEPracticalAddAttendanceActivity open() throws Exception {
        // A phone is in touch mode when the user taps, so a field that clears its own focus is not refocused.
        new Instrumentation().setInTouchMode(true);
        if (aeMenu == null) {
            aeMenu = AETestSupport.openAeMenu("trainee");
        }
        // Robolectric only records the intent the menu starts, so the test builds the form
        // activity from that intent itself.
        aeMenu.btn_add_attendance.performClick();
        Intent next = nextStarted(aeMenu);
        assertEquals(AEPracticalAddAttendanceActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AEPracticalAddAttendanceActivity.class, next).setup().get();
    }

    /** Runs the main looper, frames included, so lists are laid out again. */
    private static void idle() {
        // The main looper is paused; advancing it 50 ms runs posted work and frames, so clicks,
        // dialog callbacks and layout take effect before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /**
     * The form's fields open their pickers on focus, not on click. Resetting ShadowDialog first
     * makes getLatestDialog return the dialog this focus opened, or null if none opened. The cast
     * is unchecked, so the caller's type must match the dialog shown.
     */
    private static <T> T tap(View field) {
        ShadowDialog.reset();
        field.requestFocus();
        idle();
        @SuppressWarnings("unchecked") T d = (T) ShadowDialog.getLatestDialog();
        return d;
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    /**
     * Months are zero-based as DatePicker uses them: 2024, 0, 15 is shown as 15/01/2024.
     */
    private static void date(AEPracticalAddAttendanceActivity a, int row, int year, int month, int day) {
        DatePickerDialog d = tap(a.lsAttendanceDate.get(row));
        d.getDatePicker().updateDate(year, month, day);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * from and to are spinner positions and read as hours: 9 and 17 show "9 to 17" and add 8 to
     * the total.
     */
    private static void hours(AEPracticalAddAttendanceActivity a, int row, int from, int to) {
        AlertDialog d = tap(a.lsAttendanceTime.get(row));
        ((Spinner) d.findViewById(R.id.spinner1)).setSelection(from);
        // Lets the first spinner's selection be handled before the second one is set.
        idle();
        ((Spinner) d.findViewById(R.id.spinner2)).setSelection(to);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static void hospital(AEPracticalAddAttendanceActivity a, int row, int button) {
        AlertDialog d = tap(a.lsAttendanceHospital.get(row));
        // Pressing a hospital button both fills the field and closes the dialog.
        d.findViewById(button).performClick();
        idle();
        assertFalse(d.isShowing());
    }

    /**
     * Every row is dated in January 2024.
     */
    private static void row(AEPracticalAddAttendanceActivity a, int row, int day, int from, int to, int hospitalButton, String doctor) {
        date(a, row, 2024, 0, day);
        hours(a, row, from, to);
        hospital(a, row, hospitalButton);
        a.lsAttendanceDoctor.get(row).setText(doctor);
    }

    private static AlertDialog save(AEPracticalAddAttendanceActivity a) {
        ShadowDialog.reset();
        a.btnSave.performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Joins each column with a trailing '|' and ends each record with a newline, so an empty table
     * gives an empty string.
     */
    private static String stored(String columns) {
        try (SQLiteDatabase db = DatabaseHelper.openAeDatabase();
             Cursor c = db.rawQuery("select " + columns + " from AE_PRACTICAL_ATTENDANCE_2019", null)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getString(i)).append('|');
                sb.append('\n');
            }
            return sb.toString();
        }
    }

    @Test
    public void rowsAreFilledCompactedSavedAndFilledBack() throws Exception {
        AEPracticalAddAttendanceActivity a = open();
        assertEquals(View.VISIBLE, a.listAttendanceRow.get(0).getVisibility());
        assertEquals(View.GONE, a.listAttendanceRow.get(1).getVisibility());
        row(a, 0, 15, 9, 17, R.id.btnTMH, "Dr Chan");
        assertEquals("15/01/2024|9 to 17|Hospital B", a.lsAttendanceDate.get(0).getText() + "|"
                + a.lsAttendanceTime.get(0).getText() + "|" + a.lsAttendanceHospital.get(0).getText());
        // 9 to 17 is 8 hours.
        assertEquals("8", a.tvTotalHour.getText().toString());

        // Two presses show rows 1 and 2; row 1 stays empty and only row 2 is filled.
        a.btnAddAttendanceRow.performClick();
        a.btnAddAttendanceRow.performClick();
        assertEquals(View.VISIBLE, a.listAttendanceRow.get(2).getVisibility());
        row(a, 2, 16, 8, 20, R.id.btnAHNA, "Dr Wong");
        // 8 + (20 - 8) = 20 hours.
        assertEquals("20", a.tvTotalHour.getText().toString());

        // Before asking, save moves row 2 up into the empty row 1 and hides row 2; a 20-hour total
        // brings up the minimum-requirement question.
        AlertDialog ask = save(a);
        assertTrue(texts(ask).contains("The record is not fulfil the minimum requirement."));
        assertEquals("16/01/2024", a.lsAttendanceDate.get(1).getText().toString());
        assertEquals("", a.lsAttendanceDate.get(2).getText().toString());
        assertEquals(View.GONE, a.listAttendanceRow.get(2).getVisibility());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Attendance Added", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // After compaction, the second slot holds the Dr Wong row, the third slot is empty, and
        // the total is stored as 20.
        assertEquals("trainee|15/01/2024#9 to 17|Hospital B|Dr Chan|16/01/2024#8 to 20|Hospital C|Dr Wong||20|\n",
                stored("SID, attendance_1_datetime, attendance_1_hospital, attendance_1_doctor, attendance_2_datetime,"
                        + " attendance_2_hospital, attendance_2_doctor, attendance_3_datetime, total_hour"));

        // A second open loads the saved record, showing two rows and hiding the third.
        a = open();
        assertEquals("20", a.tvTotalHour.getText().toString());
        assertEquals("8 to 20", a.lsAttendanceTime.get(1).getText().toString());
        assertEquals("Dr Wong", a.lsAttendanceDoctor.get(1).getText().toString());
        assertEquals(View.VISIBLE, a.listAttendanceRow.get(1).getVisibility());
        assertEquals(View.GONE, a.listAttendanceRow.get(2).getVisibility());
    }

    @Test
    public void missingFieldsHoursAndClearing() throws Exception {
        AEPracticalAddAttendanceActivity a = open();
        // 22 to 2 crosses midnight: 24 - 22 + 2 = 4 hours.
        row(a, 0, 3, 22, 2, R.id.btnPWH, "Dr A");
        assertEquals("22 to 2", a.lsAttendanceTime.get(0).getText().toString());
        assertEquals("4", a.tvTotalHour.getText().toString());
        a.btnAddAttendanceRow.performClick();
        date(a, 1, 2024, 0, 4);
        hospital(a, 1, R.id.btnPWH);

        // Row 2 has a date and a hospital but no hours and no doctor. Save names the row, marks
        // the time field as Missing, and after OK nothing is stored.
        AlertDialog missing = save(a);
        assertTrue(texts(missing).contains("There is something missing in row 2"));
        assertEquals("Missing", a.lsAttendanceTime.get(1).getError().toString());
        press(missing, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", stored("ID"));

        hours(a, 1, 0, 23);
        a.lsAttendanceDoctor.get(1).setText("Dr B");
        // 0 to 23 adds 23 hours: 4 + 23 = 27.
        assertEquals("27", a.tvTotalHour.getText().toString());
        // The neutral button clears the field.
        press(tap(a.lsAttendanceHospital.get(1)), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", a.lsAttendanceHospital.get(1).getText().toString());
        hospital(a, 1, R.id.btnPWH);
        press(tap(a.lsAttendanceTime.get(0)), DialogInterface.BUTTON_NEUTRAL);
        // Clearing row 1's time removes its 4 hours: 27 - 4 = 23.
        assertEquals("23", a.tvTotalHour.getText().toString());
        hours(a, 0, 8, 15);
        // 8 to 15 adds 7 hours: 23 + 7 = 30.
        assertEquals("30", a.tvTotalHour.getText().toString());
        press(tap(a.lsAttendanceDate.get(0)), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", a.lsAttendanceDate.get(0).getText().toString());
        // Month 1 is February, and the 29th exists in 2024.
        date(a, 0, 2024, 1, 29);

        // At 30 hours the minimum is met, so save stores the record without showing a dialog.
        assertNull(save(a));
        assertTrue(a.isFinishing());
        // Each stored slot is the dd/MM/yyyy date and the hours joined by '#'.
        assertEquals("29/02/2024#8 to 15|04/01/2024#0 to 23|30|\n", stored("attendance_1_datetime, attendance_2_datetime, total_hour"));
    }

    /**
     * Writes a solid-colour 640x480 JPEG so the form has a real image file to decode and copy.
     */
    private static void photo(String path, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Certificate images are named by the second; the next one waits for a new second. */
    private static void nextSecond() {
        String now = new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
        com.garderio.verybasic.TestSupport.idleUntil(() -> !now.equals(new SimpleDateFormat("HHmmss", Locale.US).format(new Date())));
    }

    /** The list scrolls inside the screen; brings item i into view. */
    private static View cert(RecyclerView list, int i) {
        // Scrolling and then idling binds a view holder for the item; without that,
        // findViewHolderForAdapterPosition can return null for an item off screen.
        list.scrollToPosition(i);
        idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Opens the source chooser, where item 0 is the camera and item 1 the album, and returns the
     * started intent-for-result so the test can answer it.
     */
    private static ShadowActivity.IntentForResult addCert(AEPracticalAddAttendanceActivity a, int source) {
        ShadowDialog.reset();
        a.btnAddMedicalCert.performClick();
        idle();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(choose).contains("Take photo\nSelect from album"));
        ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(choose)).clickOnItem(source);
        idle();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void upToThreeMedicalCertificatesAreAddedShownAndSavedWithTheAttendance() throws Exception {
        AEPracticalAddAttendanceActivity a = open();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers a camera activity so the capture intent resolves to an app.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        ShadowActivity.IntentForResult shot = addCert(a, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertTrue(shot.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
        // The camera would write to EXTRA_OUTPUT, so the test writes the photo to the path the
        // form chose and answers RESULT_OK with no data.
        photo(a.mCurrentPhotoPath, Color.RED);
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
        for (int color : new int[]{Color.GREEN, Color.BLUE}) {
            // Waits for a new second so that this certificate's time-based image name differs from
            // the last one.
            nextSecond();
            ShadowActivity.IntentForResult pick = addCert(a, 1);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            File album = File.createTempFile("album", ".jpg", a.getCacheDir());
            photo(album.getPath(), color);
            // An album pick returns the chosen file's URI as the result data.
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
            idle();
        }
        // After three certificates the add button is hidden.
        assertEquals(View.GONE, a.btnAddMedicalCert.getVisibility());
        assertEquals(3, a.medicalCertlist.size());

        RecyclerView list = a.recyclerView;
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(((ImageView) cert(list, i).findViewById(R.id.iv)).getDrawable() != null);
            // Each image has been copied into AE_MEDICAL_CERT under the name the certificate
            // stores.
            assertTrue(new File(a.getFilesDir(), "AE_MEDICAL_CERT/" + a.medicalCertlist.get(i).getImage()).length() > 0);
        }
        // Month 2 is March; certificate dates are shown as yyyy-MM-dd, unlike the attendance
        // dates.
        DatePickerDialog d = tap(cert(list, 1).findViewById(R.id.et));
        d.getDatePicker().updateDate(2024, 2, 9);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2024-03-09", ((EditText) cert(list, 1).findViewById(R.id.et)).getText().toString());
        ((Spinner) cert(list, 1).findViewById(R.id.spinner)).setSelection(2);
        idle();

        // Tapping an image opens the viewer activity, which shows that image.
        cert(list, 0).findViewById(R.id.iv).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(MedicalCertImageActivity.class.getName(), view.getComponent().getClassName());
        TouchImageView image = Robolectric.buildActivity(MedicalCertImageActivity.class, view).setup().get().tiv;
        assertTrue(image.getDrawable() != null);

        row(a, 0, 2, 0, 23, R.id.btnPWH, "Dr C");
        // A 23-hour total is short of the minimum, so save asks first and the positive button
        // confirms.
        save(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        List<AEMedicalCert> saved = new AEMedicalCertDAO().getAllRecord();
        assertEquals(3, saved.size());
        // The second saved certificate keeps the date and period set above, along with status 1,
        // the user and type MED CERT.
        AEMedicalCert second = saved.get(1);
        assertEquals("1|trainee|MED CERT|2024-03-09|Afternoon", second.getStatus() + "|" + second.getSid() + "|"
                + second.getType() + "|" + second.getDate() + "|" + second.getPeriod());

        // A second open restores all three certificates and keeps the add button hidden.
        a = open();
        assertEquals(3, a.medicalCertlist.size());
        assertEquals(View.GONE, a.btnAddMedicalCert.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: a missing file gives no bitmap
    public void aMissingCertificateImageOpensAnEmptyViewer() {
        Context app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(app, MedicalCertImageActivity.class).putExtra("imgSrc", new File(app.getCacheDir(), "gone.jpg").getPath());
        TouchImageView image = Robolectric.buildActivity(MedicalCertImageActivity.class, view).setup().get().tiv;
        // With native decoding, a missing file gives a BitmapDrawable with no bitmap rather than
        // an error.
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
    }
}

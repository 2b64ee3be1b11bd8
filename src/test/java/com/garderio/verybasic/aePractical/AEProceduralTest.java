/*
 * Tests the procedural record form, whose 35 rows each have patient and worker text fields and a
 * hospital spinner, saved as one row per user in AE_PRACTICAL_PROCEDURAL_2017. open() reaches the
 * form through the login and the A&E menu, then gathers the form's EditTexts and Spinners in view
 * order so that fill() can address a row by number. rows() reads a few chosen columns straight
 * from the database, so the assertions check what was stored rather than what a DAO returns.
 */
package com.garderio.verybasic.aePractical;

import static com.garderio.verybasic.TestSupport.nextStarted;
import static com.garderio.verybasic.TestSupport.startLoggedIn;
import static com.garderio.verybasic.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import app.db.DatabaseHelper;

import com.garderio.verybasic.MenuActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AEProceduralTest {
    /**
     * Refilled by every open(). Row r's patient field sits at 2r, its worker field at 2r+1 and its
     * spinner at r; this holds only while the layout keeps the views in row order.
     */
    private final List<EditText> edits = new ArrayList<>();
    private final List<Spinner> spinners = new ArrayList<>();

    /** Logs in behind the login, opens the menu, taps A&E and then the procedural button. */
    private AEPracticalAddProceduralActivity open(boolean login) throws Exception {
        // With login false the A&E menu is built without an intent and relies on the session an
        // earlier open(true) already saved.
        Intent next = login ? startLoggedIn("trainee", true, true, true) : null;
        if (login) {
            MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
            menu.aePracticalButton.performClick();
            next = nextStarted(menu);
            assertEquals(AEPracticalMenuActivity.class.getName(), next.getComponent().getClassName());
        }
        AEPracticalMenuActivity aeMenu = Robolectric.buildActivity(AEPracticalMenuActivity.class, next).setup().get();
        aeMenu.btn_add_procedural.performClick();
        AEPracticalAddProceduralActivity proc = Robolectric.buildActivity(AEPracticalAddProceduralActivity.class,
                nextStarted(aeMenu)).setup().get();
        edits.clear();
        spinners.clear();
        collect(proc.findViewById(android.R.id.content));
        return proc;
    }

    private void collect(View v) {
        if (v instanceof EditText) edits.add((EditText) v);
        if (v instanceof Spinner) spinners.add((Spinner) v);
        // A Spinner is itself a ViewGroup; not descending into it keeps its item views out of the
        // lists.
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Row r of the 35 (20 in table 1, 7 in table 2, 8 in table 3), in screen order. */
    private void fill(int r, String patient, String worker, int hospital) {
        edits.get(2 * r).setText(patient);
        edits.get(2 * r + 1).setText(worker);
        spinners.get(r).setSelection(hospital);
    }

    private static List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        // The columns are row 0's three fields, then the patient and hospital of the row the first
        // test fills as row 34, then the patient of the row it fills as row 20.
        try (SQLiteDatabase db = DatabaseHelper.openAeDatabase();
             Cursor c = db.rawQuery("select SID, UPLOADED, manual_pulse_patient, manual_pulse_worker, manual_pulse_hospital,"
                     + " taking_blood_culture_patient, taking_blood_culture_hospital, basic_life_support_patient from AE_PRACTICAL_PROCEDURAL_2017", null)) {
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Unlike the case test, nothing is reset here, so a null result means no dialog has been shown
     * at any point in the test.
     */
    private AlertDialog save(AEPracticalAddProceduralActivity proc) {
        proc.btnSave.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aFullRecordIsSavedAsTheOneRowAndFillsTheFormBack() throws Exception {
        AEPracticalAddProceduralActivity proc = open(true);
        // 35 rows with two text fields each gives the 70 EditTexts collected.
        assertEquals(35, proc.lsTable1.size() + proc.lsTable2.size() + proc.lsTable3.size());
        assertEquals(70, edits.size());
        // Position 0 is the "Select hospital" prompt, so fill() passes 1 to 3 to choose a real
        // hospital.
        assertEquals("Select hospital", spinners.get(0).getSelectedItem());
        // 1 + r % 3 cycles 1, 2, 3, so row 0 gets Hospital A; rows 0 to 15 are sixteen full rows
        // of the first table, which saves without asking.
        for (int r = 0; r < 16; r++) fill(r, "P" + r, "W" + r, 1 + r % 3);
        fill(34, "P34", "W34", 3);

        assertNull(save(proc));
        assertEquals("Record Added", ShadowToast.getTextOfLatestToast());
        assertTrue(proc.isFinishing());

        // The reopened form is filled from the saved row: field 31 is row 15's worker "W15", and
        // the untouched row 16 keeps the prompt at position 0.
        proc = open(false);
        assertEquals("P0", edits.get(0).getText().toString());
        assertEquals("W15", edits.get(31).getText().toString());
        assertEquals("Hospital A", spinners.get(0).getSelectedItem());
        assertEquals("Hospital C", spinners.get(34).getSelectedItem());
        assertEquals(0, spinners.get(16).getSelectedItemPosition());
        fill(20, "P20", "W20", 2);
        // The second save overwrites the same user's row, so one row remains and it now also holds
        // P20.
        save(proc);

        List<String[]> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("[trainee, no, P0, W0, Hospital A, P34, Hospital C, P20]", java.util.Arrays.toString(rows.get(0)));
    }

    @Test
    public void aPartlyFilledRowBlocksAndTooFewRowsAskFirst() throws Exception {
        AEPracticalAddProceduralActivity proc = open(true);
        for (int r = 0; r < 15; r++) fill(r, "P" + r, "W" + r, 2);
        // A row with only a hospital chosen counts as partly filled.
        spinners.get(22).setSelection(1);

        AlertDialog notice = save(proc);
        assertTrue(texts(notice).contains("For each row, the patient, worker and hospital should be filled in all OR keep all empty."));
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        spinners.get(22).setSelection(0);
        // A row with only a worker is still partly filled, so the same notice returns.
        edits.get(2 * 22 + 1).setText("W22");
        assertTrue(texts(save(proc)).contains("filled in all OR keep all empty"));

        fill(22, "P22", "W22", 1);
        AlertDialog confirm = save(proc);
        // Fifteen rows of the first table plus row 22 of another table fall short, while the
        // sixteen first-table rows of the test above passed.
        assertTrue(texts(confirm).contains("The record is not fulfil the minimum requirement."));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No on the minimum-requirement question leaves nothing stored and keeps the form open.
        assertTrue(rows().isEmpty());
        assertFalse(proc.isFinishing());

        save(proc).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows().size());
        assertTrue(proc.isFinishing());
    }

    @Test
    public void aSaveReplacesOnlyThisUsersRecordAndAFailedOneKeepsIt() throws Exception {
        AEPracticalAddProceduralActivity proc = open(true);
        try (SQLiteDatabase db = DatabaseHelper.openAeDatabase()) {
            // Inserts a row for another user directly, so the test can check that saving touches
            // only the trainee's row.
            db.execSQL("insert into AE_PRACTICAL_PROCEDURAL_2017 (SID, UPLOADED, manual_pulse_patient) values ('visitor', 'no', 'V0')");
        }
        for (int r = 0; r < 16; r++) fill(r, "P" + r, "W" + r, 1);
        assertNull(save(proc));
        // The visitor's row survives next to the new trainee row.
        assertEquals(2, rows().size());

        proc = open(false);
        try (SQLiteDatabase db = DatabaseHelper.openAeDatabase()) {
            // After this schema change the test expects the next save to report failure.
            db.execSQL("alter table AE_PRACTICAL_PROCEDURAL_2017 add column remark TEXT");
        }
        fill(0, "P0b", "W0b", 2);
        assertNull(save(proc));
        assertEquals("Fail to add record", ShadowToast.getTextOfLatestToast());
        assertFalse(proc.isFinishing());
        // The visitor's unset columns read null, while the trainee's unfilled fields were stored
        // as empty strings; the failed save left P0, W0 and Hospital A in place rather than P0b.
        assertEquals("[visitor, no, V0, null, null, null, null, null][trainee, no, P0, W0, Hospital A, , , ]",
                rows().stream().map(java.util.Arrays::toString).reduce("", String::concat));
    }
}

/*
 * Tests the teaching-session form, which has four date-time fields. Each field opens a date dialog
 * with Next and Clear buttons, and Next opens a time dialog, giving text such as 10-JAN-2024
 * 08:00. Saves go to AE_PRACTICAL_TEACHING_SESSION_2019. The tests show one row per user, with the
 * fields stored in order as suturing, sepsis, trauma and chest pain. A reopened form is filled
 * back from that row, and a later save updates it.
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
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import app.db.DatabaseHelper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AESessionTest {
    /**
     * Kept for the whole test so the second open() reuses the same logged-in A&E menu.
     */
    private AEPracticalMenuActivity aeMenu;

    private AEPracticalAddSessionActivity open() throws Exception {
        if (aeMenu == null) {
            aeMenu = AETestSupport.openAeMenu("trainee");
        }
        aeMenu.btn_add_session.performClick();
        Intent next = nextStarted(aeMenu);
        assertEquals(AEPracticalAddSessionActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AEPracticalAddSessionActivity.class, next).setup().get();
    }

    /** Taps the field and returns the date dialog it opens. */
    private static DatePickerDialog tap(EditText field) {
        // Reset first, so the cast below gets the dialog that focusing this field opened.
        ShadowDialog.reset();
        field.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals("Next", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Clear", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        return d;
    }

    /** Picks the date, presses Next, then sets the time (or keeps the shown one when hour < 0). */
    private static void pick(EditText field, int year, int month, int day, int hour, int minute) {
        DatePickerDialog d = tap(field);
        // A year of 0 leaves the date the picker opened at; for a filled field that is its current
        // value.
        if (year > 0) d.getDatePicker().updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        if (hour >= 0) t.updateTime(hour, minute);
        t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long sessions() {
        try (SQLiteDatabase db = DatabaseHelper.openAeDatabase()) {
            return DatabaseUtils.queryNumEntries(db, "AE_PRACTICAL_TEACHING_SESSION_2019");
        }
    }

    @Test
    public void fourDatesAndTimesAreSavedAsTheSingleSessionAndFilledBack() throws Exception {
        AEPracticalAddSessionActivity s = open();
        // For i = 3 the month is 3 (April, counting from zero), the day is 13 and the time is
        // 11:15, giving 13-APR-2024 11:15.
        for (int i = 0; i < 4; i++) pick(s.lsSubjectDate.get(i), 2024, i, 10 + i, 8 + i, 5 * i);
        assertEquals("10-JAN-2024 08:00", s.lsSubjectDate.get(0).getText().toString());
        assertEquals("13-APR-2024 11:15", s.lsSubjectDate.get(3).getText().toString());
        ShadowDialog.reset();
        s.btnSave.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With all four fields filled, the save asks nothing.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Teaching Session Added", ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());

        s = open();
        // The reopened form shows the saved values; field 1 is i = 1, giving 11-FEB-2024 09:05.
        assertEquals("11-FEB-2024 09:05", s.lsSubjectDate.get(1).getText().toString());
        // Passing year 0 and hour -1 presses Next and OK without changing anything, and the field
        // keeps 12-MAR-2024 10:10, so the pickers open at the field's saved value.
        pick(s.lsSubjectDate.get(2), 0, 0, 0, -1, 0);
        assertEquals("12-MAR-2024 10:10", s.lsSubjectDate.get(2).getText().toString());
        // This save updates the single row, so the count below stays at 1.
        s.btnSave.performClick();

        assertEquals(1, sessions());
        AETeachingSession saved = new AETeachingSessionDAO().getLatestTeachingSession();
        assertEquals("trainee", saved.getSid());
        // A newly saved session is marked not uploaded with 0.
        assertEquals(0, saved.getIsUpload());
        assertEquals("12-MAR-2024 10:10", saved.getTraumaDatetime());
        assertEquals("13-APR-2024 11:15", saved.getChestPainDatetime());
    }

    @Test
    public void anEmptyFieldAsksBeforeSaving() throws Exception {
        AEPracticalAddSessionActivity s = open();
        pick(s.lsSubjectDate.get(0), 2024, 5, 1, 14, 30);
        pick(s.lsSubjectDate.get(1), 2024, 5, 2, 9, 0);
        // Clear in the date dialog empties the field without opening a time dialog.
        tap(s.lsSubjectDate.get(1)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", s.lsSubjectDate.get(1).getText().toString());

        ShadowDialog.reset();
        s.btnSave.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm).contains("The record is not fulfil the minimum requirement."));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(s.isFinishing());
        // No on the question leaves the table empty and the form open.
        assertEquals(0, sessions());

        s.btnSave.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.isFinishing());
        AETeachingSession saved = new AETeachingSessionDAO().getLatestTeachingSession();
        // March-style zero-based months make month 5 JUN; the cleared sepsis field is stored as an
        // empty string.
        assertEquals("01-JUN-2024 14:30|", saved.getSuturingDatetime() + "|" + saved.getSepsisDatetime());
    }
}

/*
 * Robolectric tests of the A&E case form. Each test reaches the add-case screen from the logged-in
 * A&E menu, fills the form's fields and presses save. It then checks either the Yes/No dialog the
 * save raises or the rows that AECaseDAO reads back. Because open() reuses one menu for the whole
 * test, a second case is added by the same user to the same local table, and that is how the
 * duplicate patient number check gets triggered.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AECaseTest {
    /**
     * Set on the first open() and reused after that; JUnit makes a new instance for each test
     * method, so each test logs in once.
     */
    private AEPracticalMenuActivity aeMenu;

    private AEPracticalAddCaseActivity open() throws Exception {
        if (aeMenu == null) {
            aeMenu = AETestSupport.openAeMenu("trainee");
        }
        // Each call taps add-case again and builds a new form activity from the intent the menu
        // started, so leftover text from an earlier form never carries over.
        aeMenu.btn_add_case.performClick();
        Intent next = nextStarted(aeMenu);
        assertEquals(AEPracticalAddCaseActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AEPracticalAddCaseActivity.class, next).setup().get();
    }

    /**
     * Clears the shadow's record of the last dialog before clicking, so a null result means this
     * save showed no dialog at all.
     */
    private static AlertDialog save(AEPracticalAddCaseActivity c) {
        ShadowDialog.reset();
        c.btnSave.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Saves and expects the Yes/No check with this message; answers No. */
    private static void expectCheck(AEPracticalAddCaseActivity c, String message) {
        AlertDialog d = save(c);
        // texts() puts each visible TextView on its own line, so the check message and the
        // question are expected as consecutive lines of the dialog.
        assertTrue(texts(d), texts(d).contains(message + "\nAre you sure to save this case?"));
        // No must leave the form open and unsaved, so the caller can fill the field that was
        // flagged and save again.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(c.isFinishing());
    }

    @Test
    public void aCaseIsFilledWithItsDateAndSaved() throws Exception {
        AEPracticalAddCaseActivity c = open();
        // Position 2 is picked below, so the case list needs at least three entries.
        assertTrue(c.spinnerCase.getAdapter().getCount() > 2);
        c.spinnerCase.setSelection(2);
        ShadowDialog.reset();
        // Focusing the date field is what opens the date picker; the shadow is reset just before
        // so the cast gets that picker.
        c.etDate.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so (2024, 2, 5) is shown as 05-MAR-2024.
        picker.getDatePicker().updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05-MAR-2024", c.etDate.getText().toString());

        c.etDoctorName.setText("Dr Lee");
        c.etPatientNumber.setText("HN001");
        c.etPrimaryDiagnosis.setText("Angina");
        c.etDifferentialDiagnosis1.setText("MI");
        // Only the first and third differentials and two learning points are filled, yet the save
        // shows no dialog, so the counts ignore which slots are used.
        c.etDifferentialDiagnosis3.setText("GERD");
        c.etLearningPoint1.setText("ECG early");
        c.etLearningPoint2.setText("Troponin");
        assertNull(save(c));
        assertTrue(c.isFinishing());

        List<AECase> cases = new AECaseDAO().getAllCase();
        assertEquals(1, cases.size());
        AECase saved = cases.get(0);
        // The blank second differential and third learning point come back as empty strings
        // between the pipes, and a new case is stored with uploaded "no".
        assertEquals("trainee|05-MAR-2024|Dr Lee|HN001|" + c.spinnerCase.getItemAtPosition(2) + "|Angina|MI||GERD|ECG early|Troponin||no",
                String.join("|", saved.getSid(), saved.getDatetime(), saved.getDoctor(), saved.getPatientNumber(), saved.getCases(),
                        saved.getPrimaryDiagnosis(), saved.getDifferentialDiagnosis(0), saved.getDifferentialDiagnosis(1),
                        saved.getDifferentialDiagnosis(2), saved.getLearningPoint(0), saved.getLearningPoint(1),
                        saved.getLearningPoint(2), saved.getUploaded()));

        // Goes through the DAO directly: the row inserted after the saved case is read at index 1,
        // and updating the same object changes that row's status.
        AECaseDAO dao = new AECaseDAO();
        AECase added = new AECase();
        added.setSid("trainee");
        added.setPatientNumber("HN002");
        dao.insertCase(added);
        added.setStatus("Approved");
        dao.updateCase(added);
        assertEquals("Approved", new AECaseDAO().getAllCase().get(1).getStatus());
    }

    @Test
    public void eachCheckAsksInItsOrderAndYesSavesAnyway() throws Exception {
        AEPracticalAddCaseActivity c = open();
        c.etDoctorName.setText("Dr A");
        c.etPatientNumber.setText("HN7");
        c.etPrimaryDiagnosis.setText("Sepsis");
        c.etDifferentialDiagnosis1.setText("UTI");
        c.etDifferentialDiagnosis2.setText("Pneumonia");
        c.etLearningPoint1.setText("Cultures");
        c.etLearningPoint2.setText("Antibiotics");
        // This first case fills every required field, so it saves without a question and the form
        // finishes; it exists to be duplicated below.
        save(c);
        assertTrue(c.isFinishing());

        c = open();
        // Each check fires only after the earlier ones pass, in the order doctor, patient number,
        // duplicate, primary diagnosis, differentials, learning points.
        expectCheck(c, "Missing doctor field.");
        c.etDoctorName.setText("  Dr B ");
        expectCheck(c, "Missing patient number field.");
        // " hn7 " is flagged as a duplicate of "HN7", so the comparison ignores surrounding spaces
        // and letter case.
        c.etPatientNumber.setText(" hn7 ");
        expectCheck(c, "Duplicated patient number.");
        c.etPatientNumber.setText("HN8");
        expectCheck(c, "The primary diagnosis is not filled.");
        c.etPrimaryDiagnosis.setText("Fever");
        c.etDifferentialDiagnosis1.setText("Flu");
        // A blank-only differential does not count, so "Flu" plus "   " is still too few; adding
        // "Dengue" below makes two.
        c.etDifferentialDiagnosis2.setText("   ");
        expectCheck(c, "There is not enough differential diagnosis.");
        c.etDifferentialDiagnosis3.setText("Dengue");
        // A single learning point, even in the third slot, is still not enough.
        c.etLearningPoint3.setText("Travel history");
        expectCheck(c, "There is not enough learning point.");

        // Yes on the last check saves the case anyway, so the table holds the first case and then
        // HN8.
        save(c).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.isFinishing());
        assertEquals(2, new AECaseDAO().getAllCase().size());
        assertEquals("HN8", new AECaseDAO().getAllCase().get(1).getPatientNumber());
    }
}

/*
 * Collects one practical case from a form, stores it as an AECase through AECaseDAO, then closes.
 * onCreate loads every stored case into caseList, binds the views, fills the case spinner from a
 * resource array and sets the date field to today. Focusing the date field opens a picker limited
 * to past dates. Save runs validateForm, which returns the first failing rule as one of the int
 * codes. A pass saves at once, and any failure shows a dialog whose Yes saves anyway through add.
 * The date text round-trips through AppConfig.Month both ways, so parsing depends on valueOf
 * accepting the field's month part.
 */
package com.garderio.verybasic.aePractical;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;

import com.garderio.verybasic.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AEPracticalAddCaseActivity extends AppCompatActivity {
    /**
     * Minimum count of non-empty boxes among the three differential diagnosis boxes and the three
     * learning point boxes; with three boxes each, 2 means at most one may be left blank.
     */
    public final int MIN_DIFF_DIAGNOSIS = 2;
    public final int MIN_LEARNING_POINT = 2;
    /**
     * Result codes of validateForm: VALID_RECORD means every check passed, and each other value
     * names the first check that failed and picks the message in showNotificationDialog.
     */
    public final int VALID_RECORD = 1;
    public final int INVALID_MISSING_DOCTOR = 2;
    public final int INVALID_MISSING_PATIENT_NUM = 3;
    public final int INVALID_DUPLICATE_PATIENT_NUM = 4;
    public final int INVALID_MISSING_PRIMARY_DIAGNOSIS = 5;
    public final int INVALID_NOT_FULFIL_DIFFERENT_DIAGNOSIS = 6;
    public final int INVALID_NOT_FULFIL_LEARNING_POINT = 7;
    public AECaseDAO aeCaseDAO;
    public Spinner spinnerCase;
    public EditText etPatientNumber, etDoctorName, etPrimaryDiagnosis, etDifferentialDiagnosis1, etDifferentialDiagnosis2, etDifferentialDiagnosis3, etLearningPoint1, etLearningPoint2, etLearningPoint3, etDate;
    public Button btnSave;
    /**
     * Snapshot of all stored cases, taken once in onCreate; the duplicate patient number check
     * runs against it, so cases stored after the activity opened are not seen.
     */
    public List<AECase> caseList;
    /*
    Accepts only letters, digits, spaces, '.' and brackets.
     */
    public InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Any single disallowed character drops the whole inserted chunk, so typing or pasting
            // "A-1" inserts nothing rather than "A1".
            for (int i = start; i < end; i++) {
                if (!(Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == ' ' || source.charAt(i) == '.' || source.charAt(i) == '(' || source.charAt(i) == ')')) {
                    return "";
                }
            }
            // null tells the framework to keep the source text unchanged.
            return null;
        }
    };

    private void onSaveClicked(View v) {
        int validateResult = validateForm();
        if (validateResult == VALID_RECORD) {
            add();
        } else {
            showNotificationDialog(validateResult);
        }
    }

    private void onConfirmSave(DialogInterface dialog, int which) {
        add();
    }

    /**
     * Only the message depends on the code; Yes saves the case as entered through onConfirmSave,
     * and No just closes the dialog and leaves the form open for edits.
     */
    private void showNotificationDialog(int validateResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AEPracticalAddCaseActivity.this);
        builder.setTitle("Notification");
        switch (validateResult) {
            case INVALID_MISSING_DOCTOR:
                builder.setMessage("Missing doctor field.\nAre you sure to save this case?");
                break;
            case INVALID_MISSING_PATIENT_NUM:
                builder.setMessage("Missing patient number field.\nAre you sure to save this case?");
                break;
            case INVALID_DUPLICATE_PATIENT_NUM:
                builder.setMessage("Duplicated patient number.\nAre you sure to save this case?");
                break;
            case INVALID_MISSING_PRIMARY_DIAGNOSIS:
                builder.setMessage("The primary diagnosis is not filled.\nAre you sure to save this case?");
                break;
            case INVALID_NOT_FULFIL_DIFFERENT_DIAGNOSIS:
                builder.setMessage("There is not enough differential diagnosis.\nAre you sure to save this case?");
                break;
            case INVALID_NOT_FULFIL_LEARNING_POINT:
                builder.setMessage("There is not enough learning point.\nAre you sure to save this case?");
        }
        builder.setPositiveButton("Yes", (dialog, which) -> onConfirmSave(dialog, which));
        builder.setNegativeButton("No", (dialog, which) -> {

        });
        builder.show();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: doctor, patient number, duplicate
     * patient number, primary diagnosis, then the counts of differential diagnoses and learning
     * points. All checks use trimmed text, so a field holding only spaces counts as empty.
     */
    private int validateForm() {
        if (etDoctorName.getText().toString().trim().isEmpty()) {
            return INVALID_MISSING_DOCTOR;
        } else if (etPatientNumber.getText().toString().trim().isEmpty()) {
            return INVALID_MISSING_PATIENT_NUM;
        } else {
            System.out.println("patient num: " + etPatientNumber.getText().toString().trim());
            boolean duplicate = false;
            for (int i = 0; i < caseList.size(); i++) {
                System.out.println("Case " + caseList.get(i).getId() + " Patient num: " + caseList.get(i).getPatientNumber());
                // Case-insensitive match on trimmed values, so " ab12" typed here equals a stored
                // "AB12".
                if (etPatientNumber.getText().toString().trim().equalsIgnoreCase(caseList.get(i).getPatientNumber().trim())) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate) {
                return INVALID_DUPLICATE_PATIENT_NUM;
            }
        }
        if (etPrimaryDiagnosis.getText().toString().trim().isEmpty()) {
            return INVALID_MISSING_PRIMARY_DIAGNOSIS;
        } else {
            // Example: differential boxes filled, blank, filled give count 2, which is not below
            // MIN_DIFF_DIAGNOSIS, so the check passes; only one filled gives 1 and returns
            // INVALID_NOT_FULFIL_DIFFERENT_DIAGNOSIS.
            int count = 0;
            if (!etDifferentialDiagnosis1.getText().toString().trim().isEmpty()) {
                count++;
            }
            if (!etDifferentialDiagnosis2.getText().toString().trim().isEmpty()) {
                count++;
            }
            if (!etDifferentialDiagnosis3.getText().toString().trim().isEmpty()) {
                count++;
            }
            if (count < MIN_DIFF_DIAGNOSIS) {
                return INVALID_NOT_FULFIL_DIFFERENT_DIAGNOSIS;
            }
            // The shared counter must restart at zero before the learning points are counted.
            count = 0;
            if (!etLearningPoint1.getText().toString().trim().isEmpty()) {
                count++;
            }
            if (!etLearningPoint2.getText().toString().trim().isEmpty()) {
                count++;
            }
            if (!etLearningPoint3.getText().toString().trim().isEmpty()) {
                count++;
            }
            if (count < MIN_LEARNING_POINT) {
                return INVALID_NOT_FULFIL_LEARNING_POINT;
            }
        }
        return VALID_RECORD;
    }

    /**
     * Builds the record from raw field text, stored untrimmed although validation trimmed it. The
     * upload flag starts as "no", the remark is empty and the owner id comes from
     * AppConfig.userName. finish runs right after insertCase, so the form closes with no message.
     */
    public void add() {
        AECase aeCase = new AECase();
        aeCase.setDatetime(etDate.getText().toString());
        aeCase.setUploaded("no");
        aeCase.setRemark("");
        aeCase.setSid(AppConfig.userName);
        aeCase.setDoctor(etDoctorName.getText().toString());
        aeCase.setPatientNumber(etPatientNumber.getText().toString());
        // Stores the spinner's label text, not its position.
        aeCase.setCases(spinnerCase.getSelectedItem().toString());
        aeCase.setPrimaryDiagnosis(etPrimaryDiagnosis.getText().toString());
        // Indices 0 to 2 keep the on-screen order of the three boxes; the same holds for the
        // learning points below.
        aeCase.setDifferentialDiagnosis(0, etDifferentialDiagnosis1.getText().toString());
        aeCase.setDifferentialDiagnosis(1, etDifferentialDiagnosis2.getText().toString());
        aeCase.setDifferentialDiagnosis(2, etDifferentialDiagnosis3.getText().toString());
        aeCase.setLearningPoint(0, etLearningPoint1.getText().toString());
        aeCase.setLearningPoint(1, etLearningPoint2.getText().toString());
        aeCase.setLearningPoint(2, etLearningPoint3.getText().toString());
        aeCaseDAO.insertCase(aeCase);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ae_practical_add_case);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        aeCaseDAO = new AECaseDAO();
        // Loaded before any input so validateForm can check duplicates without another query.
        caseList = aeCaseDAO.getAllCase();
        etDate = findViewById(R.id.et_date);
        spinnerCase = findViewById(R.id.spinCase);
        etPatientNumber = findViewById(R.id.etPatientNumber);
        etDoctorName = findViewById(R.id.etDoctorName);
        etPrimaryDiagnosis = findViewById(R.id.etPrimaryDiagnosis);
        etDifferentialDiagnosis1 = findViewById(R.id.etDifferentialDiagnosis1);
        etDifferentialDiagnosis2 = findViewById(R.id.etDifferentialDiagnosis2);
        etDifferentialDiagnosis3 = findViewById(R.id.etDifferentialDiagnosis3);

        etLearningPoint1 = findViewById(R.id.etLearningPoint1);
        etLearningPoint2 = findViewById(R.id.etLearningPoint2);
        etLearningPoint3 = findViewById(R.id.etLearningPoint3);

        btnSave = findViewById(R.id.btnSave);
        ArrayAdapter<CharSequence> adapterCase = ArrayAdapter.createFromResource(this, R.array.ae_practical_case, android.R.layout.simple_spinner_item);
        adapterCase.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCase.setAdapter(adapterCase);

        // The upper-case English month abbreviation gives the same day-month-year layout that the
        // picker callback writes and the focus handler parses.
        DateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        Date date = new Date();
        etDate.setText(df.format(date).toUpperCase());

        etDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            private void updateDateField(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // Zero-pads the day and leaves the year unpadded, with the month name taken from
                // AppConfig.Month at the picker's zero-based month index; day 3 becomes "03".
                etDate.setText(String.format(Locale.US, "%02d-%s-%d", dayOfMonth
                        , AppConfig.Month.values()[monthOfYear].toString(), year));

            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Only gaining focus opens the picker. The clearFocus call below triggers a second
                // call with hasFocus false, and that call must be ignored.
                if (!hasFocus) {
                    return;
                }
                // Dropping focus means the next tap gains focus again and reopens the picker.
                v.clearFocus();

                String origin = etDate.getText().toString();
                // Expects exactly three parts in this order: day, month name, year.
                String[] spt = origin.split("-");

                int year = Integer.parseInt(spt[2]);
                // getNumber is passed as the dialog's month argument, the reverse of the values()
                // index used when the text is written.
                int month = AppConfig.Month.valueOf(spt[1]).getNumber();
                int day = Integer.parseInt(spt[0]);

                DatePickerDialog dateDialog = new DatePickerDialog(AEPracticalAddCaseActivity.this,
                        (view, year1, month1, dayOfMonth) -> updateDateField(view, year1, month1, dayOfMonth), year, month, day) {
                    @Override
                    public void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);

                        DatePicker datePicker = getDatePicker();

                        // Caps the picker at the current moment, so future dates cannot be chosen.
                        datePicker.setMaxDate(System.currentTimeMillis());


                        // Spinner wheels are shown instead of the calendar grid.
                        datePicker.setCalendarViewShown(false);
                        datePicker.setSpinnersShown(true);

                    }

                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
                        super.onDateChanged(view, year, month, dayOfMonth);
                        // Puts the fixed title back after the superclass has handled the change.
                        setTitle("Select Date");
                    }
                };

                dateDialog.setTitle("Select Date");
                dateDialog.show();
            }
        });

        btnSave.setOnClickListener(v -> onSaveClicked(v));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow acts like the back button; the call still falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


}

/*
 * Records which of four procedures (A–D) were performed, with a date, doctor and patient name, as
 * rows in the PRACTICAL table. The add button checks that at least one box is ticked and asks for
 * confirmation when a name is blank. It then opens a masked signature dialog, and only a non-blank
 * signature triggers add, which inserts one row per checked box and closes the activity. The date
 * field never takes typed input: focusing it opens a date picker seeded from its text and writes
 * the chosen date back in the same yyyy-MM-dd form.
 */
package com.garderio.verybasic;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.db.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PracticalRecordAddActivity extends AppCompatActivity {

    public EditText dateEdit;
    public EditText doctorEdit;
    public EditText patientEdit;
    public Button addSignButton;
    public CheckBox checkBoxA, checkBoxB, checkBoxC, checkBoxD;
    public String signature;

    /**
     * Rejects a whole inserted chunk if any character is not a letter, digit, space, '.', '(' or
     * ')': returning "" replaces the chunk with nothing, while null keeps it as typed. Typing
     * "Ward 3 (B)" passes, but pasting "a'b" is dropped entirely because of the apostrophe.
     * isLetterOrDigit also accepts non-Latin letters and digits.
     */
    public InputFilter nameFilter = (source, start, end, dest, dstart, dend) -> {
        for (int i = start; i < end; i++) {
            if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != ' '
                    && source.charAt(i) != '.' && source.charAt(i) != '(' && source.charAt(i) != ')') {
                return "";
            }
        }
        return null;
    };

    private void onConfirmAdd(DialogInterface dialogInterface, int i) {
        showSignatureDialog();
    }

    /**
     * Three outcomes: with no procedure checked, an OK-only notice appears and nothing is added. A
     * blank patient or doctor name brings up a confirmation whose Yes leads to the signature
     * dialog. Otherwise the signature dialog opens directly and the method returns before the
     * shared builder code, which is why builder needs no value on that path.
     */
    private void onAddClick(View v) {
        AppConfig.hideKeyboard(this, v);
        AlertDialog.Builder builder;
        if (!checkBoxA.isChecked() && !checkBoxB.isChecked()
                && !checkBoxC.isChecked() && !checkBoxD.isChecked()) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Notification");
            builder.setMessage("Please select at least one medical procedure.");
            builder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> {
                        // Do nothing
                    });
        } else {
            if (patientEdit.getText().toString().trim().isEmpty()
                    || doctorEdit.getText().toString().trim().isEmpty()) {
                builder = new AlertDialog.Builder(this);
                builder.setTitle("Notification");
                builder.setMessage("Patient or doctor name is empty, are you sure to add record?");
                builder.setPositiveButton(android.R.string.yes, (dialog, which) -> onConfirmAdd(dialog, which));
                builder.setNegativeButton(android.R.string.no,
                        (dialog, which) -> {
                            // Do nothing
                        });
            } else {
                showSignatureDialog();
                return;
            }
        }
        // Non-cancelable, so the dialog closes only through its buttons.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void onSignatureOk(EditText signatureInput, DialogInterface dialog, int which) {
        // A blank or whitespace-only signature reopens a fresh dialog, since pressing the button
        // has already dismissed this one; an accepted value is stored untrimmed.
        if (signatureInput.getText().toString().trim().isEmpty()) {
            showSignatureDialog();
        } else {
            signature = signatureInput.getText().toString();
            add();
        }
    }

    /**
     * Cancel saves nothing; it only hides the keyboard that the dialog asked to show.
     */
    private void onSignatureCancel(EditText signatureInput, DialogInterface dialog, int which) {
        AppConfig.hideKeyboard(this, signatureInput);
    }

    // Doubles single quotes so a value cannot end the SQL string literal early
    private static String escapeSql(Object value) {
        // For example, a'b becomes a''b, which SQLite reads back as a'b.
        return String.valueOf(value).replace("'", "''");
    }

    public void add() {
        try {
            // Collects the letters of the rows inserted, in A–D order, for the toast; with A and C
            // checked the toast reads "A, C Added".
            List<String> letters = new ArrayList<>();
            if (checkBoxA.isChecked()) {
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                // Each checked box creates its own helper and ensures the tables exist before
                // inserting; the values go in as date, user name, procedure letter, doctor,
                // signature, patient, then two fixed literals.
                db.createAeTables();
                String insertSql = "insert into PRACTICAL values('"
                        + escapeSql(dateEdit.getText()) + "','" + escapeSql(AppConfig.userName) + "','A','" + escapeSql(doctorEdit.getText()) + "','"
                        + escapeSql(signature) + "','" + escapeSql(patientEdit.getText()) + "','" + "2014" + "','" + "no" + "')";
                db.runSqlOnDatabase(AppConfig.defaultDatabaseName, insertSql);
                letters.add("A");
            }
            if (checkBoxB.isChecked()) {
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                db.createAeTables();
                String insertSql = "insert into PRACTICAL values('"
                        + escapeSql(dateEdit.getText()) + "','" + escapeSql(AppConfig.userName) + "','B','" + escapeSql(doctorEdit.getText()) + "','"
                        + escapeSql(signature) + "','" + escapeSql(patientEdit.getText()) + "','" + "2014" + "','" + "no" + "')";
                db.runSqlOnDatabase(AppConfig.defaultDatabaseName, insertSql);
                letters.add("B");
            }
            if (checkBoxC.isChecked()) {
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                db.createAeTables();
                String insertSql = "insert into PRACTICAL values('"
                        + escapeSql(dateEdit.getText()) + "','" + escapeSql(AppConfig.userName) + "','C','" + escapeSql(doctorEdit.getText()) + "','"
                        + escapeSql(signature) + "','" + escapeSql(patientEdit.getText()) + "','" + "2014" + "','" + "no" + "')";
                db.runSqlOnDatabase(AppConfig.defaultDatabaseName, insertSql);
                letters.add("C");
            }
            if (checkBoxD.isChecked()) {
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                db.createAeTables();
                String insertSql = "insert into PRACTICAL values('"
                        + escapeSql(dateEdit.getText()) + "','" + escapeSql(AppConfig.userName) + "','D','" + escapeSql(doctorEdit.getText()) + "','"
                        + escapeSql(signature) + "','" + escapeSql(patientEdit.getText()) + "','" + "2014" + "','" + "no" + "')";
                db.runSqlOnDatabase(AppConfig.defaultDatabaseName, insertSql);
                letters.add("D");
            }
            String addedLetters = TextUtils.join(", ", letters);
            Toast.makeText(PracticalRecordAddActivity.this, addedLetters + " Added", Toast.LENGTH_SHORT).show();
            // Reached only when no SQLiteException escaped the inserts; otherwise the catch ends
            // the method with no toast and the form stays open.
            finish();
        } catch (SQLiteException e) {
        }
    }

    /**
     * Builds the prompt anew on each call, so reopening after a blank entry starts with an empty
     * field.
     */
    public final void showSignatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Approved Doctor Signature");
        builder.setMessage("Please enter doctor signature.");

        // Set up the input
        final LinearLayout llInput = new LinearLayout(this);
        llInput.setOrientation(LinearLayout.VERTICAL);
        final EditText signatureInput = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(40, 0, 40, 8);
        signatureInput.setLayoutParams(lp);
        signatureInput.setTextColor(Color.BLACK);
        signatureInput.setText("");
        // Masks the signature like a password; nameFilter limits it to the same characters as the
        // name fields.
        signatureInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        InputFilter[] nameFilterArray = new InputFilter[1];
        nameFilterArray[0] = nameFilter;
        signatureInput.setFilters(nameFilterArray);
        llInput.addView(signatureInput);
        builder.setView(llInput);

        // Set up the buttons
        builder.setPositiveButton("OK",
                (dialog, which) -> onSignatureOk(signatureInput, dialog, which));
        builder.setNegativeButton("Cancel",
                (dialog, which) -> onSignatureCancel(signatureInput, dialog, which));
        builder.setCancelable(false);
        AlertDialog signatureDialog = builder.create();
        // Asks for the soft keyboard as soon as the dialog shows, so the signature can be typed
        // without tapping the field; the window is null-checked before use.
        if (signatureDialog.getWindow() != null) {
            signatureDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        signatureDialog.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aic_practical_add);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        dateEdit = (EditText) findViewById(R.id.et_date);
        doctorEdit = (EditText) findViewById(R.id.et_doctor);
        patientEdit = (EditText) findViewById(R.id.et_patient);
        addSignButton = (Button) findViewById(R.id.pr_add_sign);
        doctorEdit.setFilters(new InputFilter[]{nameFilter});
        patientEdit.setFilters(new InputFilter[]{nameFilter});

        checkBoxA = (CheckBox) findViewById(R.id.cb_a);
        checkBoxB = (CheckBox) findViewById(R.id.cb_b);
        checkBoxC = (CheckBox) findViewById(R.id.cb_c);
        checkBoxD = (CheckBox) findViewById(R.id.cb_d);

        // Prefills today's date as yyyy-MM-dd, the form the focus handler splits on '-' and
        // updateDateText writes back.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.TRADITIONAL_CHINESE);
        Date date = new Date();
        String currentDate = dateFormat.format(date);
        dateEdit.setText(currentDate);
        dateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Acts only when focus is gained; clearing focus at once keeps the keyboard from
                // editing the text and lets the next tap focus the field again and reopen the
                // picker.
                if (!hasFocus) return;
                view.clearFocus();
                // Expects exactly three numeric parts; the month is lowered by one because
                // DatePickerDialog counts months from 0, so a month part of 03 becomes 2.
                String[] items = dateEdit.getText().toString().split("-");
                int year = Integer.parseInt(items[0]);
                int month = Integer.parseInt(items[1]) - 1;
                int day = Integer.parseInt(items[2]);

                DatePickerDialog datePickerDialog = new DatePickerDialog(PracticalRecordAddActivity.this,
                        (picker, year1, monthOfYear, dayOfMonth) ->
                                updateDateText(picker, year1, monthOfYear, dayOfMonth), year, month, day) {

                    @Override
                    public void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        // The latest selectable date is the current moment, so future dates cannot
                        // be picked, and spinners replace the calendar view.
                        getDatePicker().setMaxDate(System.currentTimeMillis());
                        getDatePicker().setCalendarViewShown(false);
                        getDatePicker().setSpinnersShown(true);
                    }

                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        // Sets the fixed title again after each change, so the dialog keeps the
                        // same title while the spinners move.
                        super.onDateChanged(view, year, month, day);
                        setTitle("Select Date");
                    }
                };
                datePickerDialog.setTitle("Select Date");
                datePickerDialog.show();
            }

            // Converts back to a 1-based, zero-padded month: monthOfYear 2 and dayOfMonth 5 give
            // "-03-05" after the four-digit year, keeping the form the focus handler parses.
            private void updateDateText(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
                dateEdit.setText(String.format(Locale.TRADITIONAL_CHINESE, "%04d-%02d-%02d",
                        year, monthOfYear + 1, dayOfMonth));
            }
        });
        addSignButton.setOnClickListener(view -> onAddClick(view));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back, and the call still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}

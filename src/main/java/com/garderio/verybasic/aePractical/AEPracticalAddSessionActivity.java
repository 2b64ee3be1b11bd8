/*
 * Edits the dates and times of four teaching subjects (suturing, sepsis, trauma and chest pain)
 * and saves them as the single stored AETeachingSession. onCreate loads the latest session, puts
 * the four fields into lsSubjectDate in that order, gives each a focus listener, then prefills
 * them through initForm. Focusing a field opens a date dialog with Next and Clear; Next opens a
 * 24-hour time picker. The shared datetime buffer gathers the date text first and the time second,
 * then is written into the field. Save checks that all four fields have text, asks for
 * confirmation otherwise, then replaces every stored session with this one.
 */
package com.garderio.verybasic.aePractical;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.db.ClearableDatePickerDialog;

import com.garderio.verybasic.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AEPracticalAddSessionActivity extends AppCompatActivity {
    /**
     * validateForm returns VALIDATE_PASS only when all four fields hold text; any empty field
     * gives VALIDATE_NOT_FULFILL_REQUIREMENT.
     */
    public static final int VALIDATE_PASS = 0, VALIDATE_NOT_FULFILL_REQUIREMENT = 1;
    /**
     * Loaded in onCreate and reused by add, which overwrites its fields before inserting it.
     */
    public AETeachingSession teachingSession;
    public AETeachingSessionDAO teachingSessionDAO;
    public Button btnSave;
    public List<EditText> lsSubjectDate;
    /**
     * One buffer shared by the listeners of all four fields; each focus handler clears it before
     * building a new value.
     */
    public StringBuilder datetime = new StringBuilder();

    private void onConfirmSave(DialogInterface dialog, int which) {
        add();
    }

    private void onSaveClicked(View view) {
        int validateResult = validateForm();
        if (validateResult == VALIDATE_PASS) {
            add();
        } else if (validateResult == VALIDATE_NOT_FULFILL_REQUIREMENT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AEPracticalAddSessionActivity.this);
            builder.setTitle("Notification");
            builder.setMessage("The record is not fulfil the minimum requirement.\nAre you sure to save the record?");
            builder.setPositiveButton("Yes", (dialog, which) -> onConfirmSave(dialog, which));
            builder.setNegativeButton("No", (dialog, which) -> {

            });
            builder.show();
        }
    }

    /**
     * Fills the fields only when the loaded session has a sid; indices follow the order the fields
     * were added in onCreate, so both must change together.
     */
    private void initForm() {
        if (teachingSession.getSid() != null) {
            lsSubjectDate.get(0).setText(teachingSession.getSuturingDatetime());
            lsSubjectDate.get(1).setText(teachingSession.getSepsisDatetime());
            lsSubjectDate.get(2).setText(teachingSession.getTraumaDatetime());
            lsSubjectDate.get(3).setText(teachingSession.getChestPainDatetime());
        }
    }

    /**
     * Text is not trimmed here, so a field holding only spaces counts as filled; every field is
     * checked even after an empty one is found.
     */
    private int validateForm() {
        boolean complete = true;
        for (int i = 0; i < lsSubjectDate.size(); i++) {
            if (lsSubjectDate.get(i).getText().toString().isEmpty()) {
                complete = false;
            }
        }
        if (complete) {
            return VALIDATE_PASS;
        } else {
            return VALIDATE_NOT_FULFILL_REQUIREMENT;
        }
    }

    public void add() {
        try {
            // Records the save moment as yyyy-MM-dd, separate from the four subject date texts.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.TRADITIONAL_CHINESE);
            Date date = new Date();
            teachingSession.setSid(AppConfig.userName);
            teachingSession.setDatetime(df.format(date));
            teachingSession.setIsUpload(AEConfig.IS_NOT_UPLOAD);
            teachingSession.setStatus("");
            teachingSession.setSuturingDatetime(lsSubjectDate.get(0).getText().toString());
            teachingSession.setSepsisDatetime(lsSubjectDate.get(1).getText().toString());
            teachingSession.setTraumaDatetime(lsSubjectDate.get(2).getText().toString());
            teachingSession.setChestPainDatetime(lsSubjectDate.get(3).getText().toString());
            // Deleting every record before the insert leaves exactly this session stored after a
            // successful save.
            teachingSessionDAO.removeAllRecord();
            teachingSessionDAO.insert(teachingSession);
            Toast.makeText(this, "Teaching Session Added", Toast.LENGTH_SHORT).show();
            finish();
        } catch (SQLiteException se) {
            Log.e("AE add session", se.toString());
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Fail to save the record, please try later.")
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) -> {
                    })
                    .create().show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ae_practical_add_session);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        teachingSessionDAO = new AETeachingSessionDAO();
        teachingSession = teachingSessionDAO.getLatestTeachingSession();
        lsSubjectDate = new ArrayList<>();
        lsSubjectDate.add(findViewById(R.id.etSuturingDatetime));
        lsSubjectDate.add(findViewById(R.id.etSepsisDatetime));
        lsSubjectDate.add(findViewById(R.id.etTraumaDatetime));
        lsSubjectDate.add(findViewById(R.id.etChestPainDatetime));
        btnSave = findViewById(R.id.btnSave);
        // Each listener captures its own EditText et, so dialog results go back to the field that
        // was focused.
        for (int i = 0; i < lsSubjectDate.size(); i++) {
            EditText et = lsSubjectDate.get(i);
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                private void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    System.out.println("onDateSet");
                    datetime.setLength(0);
                    datetime.append(convertDate(year, month, dayOfMonth));
                }

                private String convertDate(int year, int month, int day) {
                    // Day zero-padded, month name from AppConfig.Month at the picker's zero-based
                    // index, year unpadded; day 4 of month index 0 gives "04-", then values()[0],
                    // then "-" and the year.
                    return String.format(Locale.TRADITIONAL_CHINESE, "%02d", day) + "-" + AppConfig.Month.values()[month].toString() + "-" + year;
                }

                // Rebuilds the date from the picker's current values, then opens the time picker;
                // the field text changes only once a time is set.
                private void onNextClicked(DatePickerDialog dateDialog, final EditText et, DialogInterface dialog, int which) {
                    System.out.println("BUTTON_POSITIVE Click");
                    datetime.setLength(0);
                    datetime.append(convertDate(dateDialog.getDatePicker().getYear(), dateDialog.getDatePicker().getMonth(), dateDialog.getDatePicker().getDayOfMonth()));

                    int hour;
                    int minute;
                    // An empty field starts at the current clock time; otherwise the text after
                    // the first space is split on ':', so "09:30" gives hour 9 and minute 30.
                    if (et.getText().toString().length() == 0) {
                        Calendar c = Calendar.getInstance();
                        hour = c.get(Calendar.HOUR_OF_DAY);
                        minute = c.get(Calendar.MINUTE);
                    } else {
                        String[] time = et.getText().toString().split(" ")[1].split(":");
                        hour = Integer.parseInt(time[0]);
                        minute = Integer.parseInt(time[1]);
                    }

                    // The final true argument shows a 24-hour picker, matching the %02d:%02d hour
                    // written below.
                    TimePickerDialog timePickerDialog = new TimePickerDialog(AEPracticalAddSessionActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        // onTimeSet may be delivered more than once; only the first call is applied
                        public int callCount = 0;

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            if (callCount == 0) {
                                // The leading space separates the time from the date already in
                                // the buffer.
                                datetime.append(String.format(Locale.US," %02d:%02d", hourOfDay, minute));
                                et.setText(datetime.toString());
                            }
                            callCount++;
                        }
                    }, hour, minute, true);

                    // Cancelling the time picker leaves the field text as it was, even if a new
                    // date was picked.
                    timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    timePickerDialog.setTitle("Select Time");
                    timePickerDialog.show();

                }

                // Empties both the buffer and the field, so validateForm counts this subject as
                // missing.
                private void onClearClicked(EditText et, DialogInterface dialog, int which) {
                    datetime.setLength(0);
                    et.setText("");

                }

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (!hasFocus) {
                        return;
                    }
                    // Clearing focus lets the next tap gain focus and reopen the dialog; the call
                    // with hasFocus false that this causes returns at the check above.
                    v.clearFocus();

                    datetime.setLength(0);
                    int year;
                    int month;
                    int day;
                    // An empty field starts the picker at today; otherwise the text before the
                    // first space is split on '-' into day, month name and year.
                    if (et.getText().toString().length() == 0) {
                        Calendar c = Calendar.getInstance();
                        year = c.get(Calendar.YEAR);
                        month = c.get(Calendar.MONTH);
                        day = c.get(Calendar.DAY_OF_MONTH);

                    } else {

                        String date = et.getText().toString();
                        String[] spt = date.split(" ")[0].split("-");
                        year = Integer.parseInt(spt[2]);
                        // getNumber is used as the picker's month argument, the reverse of the
                        // values() index used in convertDate.
                        month = AppConfig.Month.valueOf(spt[1]).getNumber();
                        day = Integer.parseInt(spt[0]);
                    }

                    // Seeds the buffer with the starting date, so it holds a date even if the user
                    // changes nothing.
                    datetime.append(convertDate(year, month, day));

                    DatePickerDialog dateDialog = new ClearableDatePickerDialog(AEPracticalAddSessionActivity.this,
                            (view, dYear, dMonth, dDay) -> onDateSet(view, dYear, dMonth, dDay), year, month, day) {
                        @Override
                        public void onCreate(Bundle savedInstanceState) {
                            super.onCreate(savedInstanceState);

                            DatePicker datePicker = getDatePicker();

                            // Caps the picker at the current moment so future dates cannot be
                            // picked.
                            datePicker.setMaxDate(System.currentTimeMillis());


                            datePicker.setCalendarViewShown(false);
                            datePicker.setSpinnersShown(true);

                            // On LOLLIPOP and newer, the calendar grid replaces the spinners set
                            // just above; older versions keep the spinners.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                datePicker.setCalendarViewShown(true);
                                datePicker.setSpinnersShown(false);
                            }
                            try {

                                // Any exception from the calendar view is logged, and the dialog
                                // still opens.
                                datePicker.getCalendarView().setShowWeekNumber(false);
                            }catch(Exception e){
                                Log.e("Error", e.toString());
                            }
                        }

                        @Override
                        public void onDateChanged(DatePicker view, int yearDialog, int monthDialog, int dayOfMonth) {
                            super.onDateChanged(view, yearDialog, monthDialog, dayOfMonth);
                            // Keeps the buffer in step with each change the user makes in the
                            // picker.
                            datetime.setLength(0);
                            datetime.append(convertDate(yearDialog, monthDialog, dayOfMonth));

                            setTitle("Select Date");
                            System.out.println("onDateChanged");

                        }
                    };
                    // The positive button becomes Next, which goes on to the time picker instead
                    // of just closing.
                    dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Next", (dialog, which) -> onNextClicked(dateDialog, et, dialog, which));
                    // Clear sits on the neutral button and wipes the field.
                    dateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", (dialog, which) -> onClearClicked(et, dialog, which));

                    dateDialog.setTitle("Select Date");
                    dateDialog.show();

                }
            });
        }
        btnSave.setOnClickListener(v -> onSaveClicked(v));
        // Runs after the fields and listeners are in place; setting text does not move focus, so
        // no dialog opens.
        this.initForm();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back; the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}

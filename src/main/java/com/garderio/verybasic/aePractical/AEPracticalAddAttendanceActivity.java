/*
 * Records up to twenty hospital attendance rows (date, hour range, hospital, doctor) and up to
 * three medical certificate photos, then saves them to SQLite. onCreate collects the twenty rows'
 * views into parallel lists indexed by row, attaches picker dialogs to every field, binds
 * certificates from AEMedicalCertDAO into a RecyclerView and refills the rows from the newest
 * saved record. Saving runs validateDateDoctor, then rearrangeAttendanceRow, then add, which warns
 * under 30 total hours, empties the attendance table, inserts one row and inserts or updates
 * certificates. Certificate photos come from the camera or a picked image and are scaled, rotated
 * and written as a full JPEG plus a thumbnail, and onDestroy deletes the files of those never
 * saved. The shared datetime buffer carries the date text between each date dialog and its
 * buttons.
 */
package com.garderio.verybasic.aePractical;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppConfig;
import app.db.ClearableDatePickerDialog;
import app.db.DatabaseHelper;

import com.garderio.verybasic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AEPracticalAddAttendanceActivity extends AppCompatActivity {

    /**
     * Scratch buffer shared by every date dialog here; each dialog empties it when it opens and
     * each callback rewrites it, so only the dialog currently on screen depends on its content,
     * and the OK handlers copy it into a field before another dialog can reuse it.
     */
    public StringBuilder datetime = new StringBuilder();

    public LayoutInflater inflater;

    /**
     * This row list and the four field lists are parallel: index i in each refers to the same row,
     * filled in that order by onCreate, and every row method indexes all five with one counter, so
     * they must stay the same size.
     */
    public List<LinearLayout> listAttendanceRow;
    public List<EditText> lsAttendanceDate;
    public List<EditText> lsAttendanceTime;
    public List<EditText> lsAttendanceHospital;
    public List<EditText> lsAttendanceDoctor;
    public TextView tvTotalHour;
    /**
     * A total at or above this passes checkFulfilRequirement; a lower total makes add ask for
     * confirmation before saving.
     */
    public final int MIN_TOTAL_HOUR = 30;

    //####################### Medical Cert ##################################
    public static final int THUMBNAIL_WIDTH = 300;
    public static final int THUMBNAIL_HEIGHT = 300;
    /**
     * Once the certificate list holds this many entries, showHideAddMedicalCertButton hides the
     * add button.
     */
    public static final int MAX_MEDICAL_CERT = 3;
    /**
     * Longest side allowed for the stored full certificate image, which is then written at JPEG
     * quality 70.
     */
    public static final int MAX_MEDICAL_CERT_BOUND = 1920;
    /**
     * Name of the form yyyy-MM-dd_HHmmss.jpg under which the next certificate image and its
     * thumbnail are written; createImageFile sets it for camera shots and onActivityResult sets it
     * for picked images.
     */
    public String tempPhotoName;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a picked image.
     */
    public static final int REQUEST_TAKE_PHOTO_FOR_MED_CERT = 1;
    public static final int REQUEST_SELECT_PHOTO_FOR_MED_CERT = 2;
    /**
     * Paths built in onCreate; certificate image names are appended straight onto these strings
     * with no separator added.
     */
    public String directoryMedicalCert;
    public String cacheDirectoryMedicalCert;
    /**
     * Absolute path of the cache file the camera writes into; it is read and then deleted when the
     * camera result arrives.
     */
    public String mCurrentPhotoPath;
    /**
     * Content URI handed to the camera or returned by the picker; set back to null once the image
     * has been processed.
     */
    public Uri photoURI;
    public String directoryMedicalCertThumbnail;
    /**
     * The same list object is held by medicalCertAdapter, so adding to it and calling
     * notifyDataSetChanged is how a new certificate appears on screen.
     */
    public List<AEMedicalCert> medicalCertlist;
    public MedicalCertAdapter medicalCertAdapter;
    public AEMedicalCertDAO medicalCertDAO;
    public RecyclerView recyclerView;
    public Button btnAddMedicalCert;
    public ArrayAdapter spinnerAdapterMedCertPeriod;


    public Button btnSave;
    public Button btnAddAttendanceRow;

    public ArrayAdapter spinnerAdapterHospital;

    /**
     * Gives every date field a focus listener that opens a date picker capped at today, starting
     * from the field's dd/MM/yyyy text or from today when empty. OK writes the picker's date back
     * in that format; Clear empties the field and refreshes the total hour label.
     */
    private void setupEditTextDate(){

        for(int i=0;i<lsAttendanceDate.size();i++){
            final EditText et = lsAttendanceDate.get(i);
            // Looked up once per field and captured by the Clear handler below.
            final TextView tvTotalHour = (TextView)findViewById(R.id.tvTotalHour);
            et.setOnFocusChangeListener(new View.OnFocusChangeListener(){

                public void onFocusChange(View v, boolean hasFocus){
                    if (!hasFocus) return;

                    // Dropping focus at once makes the field act like a button: the next tap gains
                    // focus again and reopens the dialog, and the loss-of-focus callback this
                    // causes is ignored by the check above.
                    v.clearFocus();

                    // clear the error message (if any)
                    et.setError(null);

                    datetime.setLength(0);

                    Calendar calendar = Calendar.getInstance();
                    int y = calendar.get(Calendar.YEAR);
                    int m;
                    int d;

                    // An empty field starts the picker on today; the month stays zero-based as
                    // Calendar and DatePicker use it.
                    if(et.getText().toString().length()==0){

                        m = calendar.get(Calendar.MONTH);
                        d = calendar.get(Calendar.DAY_OF_MONTH);


                    }else{

                        // The text is expected as dd/MM/yyyy, as convertDate writes it; day 07 and
                        // month 03 give d=7 and m=2, turning the month back to zero-based.
                        String dateString = et.getText().toString();
                        String[] vals = dateString.split("/");
                        d = Integer.parseInt(vals[0]);
                        m = (Integer.parseInt(vals[1]))-1;
                        y = Integer.parseInt(vals[2]);

                    }

                    // Seeds the buffer with the starting date so it matches the picker before any
                    // change is made.
                    datetime.append(convertDate(y,m,d));

                    // Keeps the buffer in step if the dialog reports a set date; the field itself
                    // is only written by the OK handler below.
                    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(final DatePicker datePicker, final int year, final int month, final int day) {
                            datetime.setLength(0);
                            datetime.append(convertDate(year, month, day));
                            System.out.println("month: " + month + ", day: " + day);
                        }
                    };




                    // Using default theme
                    DatePickerDialog dialog = new ClearableDatePickerDialog(AEPracticalAddAttendanceActivity.this, dateSetListener,y,m,d) {

                        @Override
                        public void onCreate(Bundle savedInstanceState) {
                            super.onCreate(savedInstanceState);

                            // Calendar view only available in android 5.0 (Lollipop) or above
                            int currentAPIVersion = Build.VERSION.SDK_INT;

                            // Dates after the current moment cannot be chosen.
                            getDatePicker().setMaxDate(System.currentTimeMillis());
                            getDatePicker().setCalendarViewShown(false);
                            getDatePicker().setSpinnersShown(true);

                            // Spinners set just above are the fallback; from Lollipop on they are
                            // swapped for the calendar.
                            if (currentAPIVersion >= Build.VERSION_CODES.LOLLIPOP){
                                getDatePicker().setCalendarViewShown(true);
                                getDatePicker().setSpinnersShown(false);
                            }

                            // Week numbers are switched off through the calendar view; any
                            // exception from that call is only logged so the dialog still opens.
                            try{
                                getDatePicker().getCalendarView().setShowWeekNumber(false);
                            }catch (Exception e){
                                Log.e("AE add attendance", e.toString());
                            }
                        }

                        // Each change rewrites the buffer with the new dd/MM/yyyy text and sets
                        // the title back to the fixed text Date.
                        @Override
                        public void onDateChanged(DatePicker view, int year, int month, int day) {
                            super.onDateChanged(view, year, month, day);

                            System.out.println("data change month: " + month + ", day: " + day);

                            datetime.setLength(0);
                            datetime.append(convertDate(year, month, day));
                            setTitle("Date");

                        }
                    };

                    // The OK handler reads the date straight from the picker instead of trusting
                    // the buffer, then writes that dd/MM/yyyy text into the field.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog1, which) -> {
                        DatePicker datePicker = dialog.getDatePicker();
                        datetime.setLength(0);
                        datetime.append(convertDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth()));
                        System.out.println("data clicked month: "+dialog.getDatePicker().getMonth()+", day: "+dialog.getDatePicker().getDayOfMonth());
                        System.out.println("datetime: "+datetime.toString());

                        et.setText(datetime);
                    });


                    // Clear empties only the date; the time field keeps its text, and the total
                    // label is recomputed from the time fields.
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", (dialog12, which) -> {

                        et.setText("");
                        tvTotalHour.setText(getCalculateHourString());
                    });

                    dialog.setTitle("Date");
                    // A touch outside the dialog does not close it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();




                }


            });

        }
    }

    /**
     * Every hour field opens showHourPicker when it gains focus.
     */
    private void setupEditTextTime(){
        for(final EditText et: lsAttendanceTime){
            et.setOnFocusChangeListener((v, hasFocus) -> showHourPicker(et, v, hasFocus));
        }
    }

    /**
     * Every hospital field opens showHospitalPicker when it gains focus.
     */
    private void setupEditTextHospital(){
        for(final EditText et: lsAttendanceHospital){
            et.setOnFocusChangeListener((v, hasFocus) -> showHospitalPicker(et, v, hasFocus));
        }
    }

    /**
     * Shows a dialog with three hospital buttons; tapping one copies that button's label into the
     * field and closes the dialog, Clear empties the field and Cancel leaves it as it was. Gaining
     * focus is handled with the same release-focus step as the date fields.
     */
    private void showHospitalPicker(final EditText et, View v, boolean hasFocus){

        if (!hasFocus) return;

        v.clearFocus();

        // clear the error message (if any)
        et.setError(null);

        // create a alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(AEPracticalAddAttendanceActivity.this);

        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // inflate the custom layout
        View hospitalView = inflater.inflate(R.layout.spinner_ae_practical_hospital, null);

        Button btnPWH = (Button)hospitalView.findViewById(R.id.btnPWH);
        Button btnTMH = (Button)hospitalView.findViewById(R.id.btnTMH);
        Button btnAHNA = (Button)hospitalView.findViewById(R.id.btnAHNA);

        // set the custom layout
        builder.setView(hospitalView);

        builder.setTitle(R.string.hospital);
        builder.setIcon(R.drawable.ic_local_hospital_black_32dp);
        builder.setCancelable(true);
        builder.setNegativeButton("Cancel", (dialog, which) -> {});

        builder.setNeutralButton("Clear", (dialog, which) -> et.setText(""));

        // The dialog is created before the button listeners are set so that each listener can
        // dismiss it.
        AlertDialog alertDialog = builder.create();

        btnPWH.setOnClickListener(v2 -> {
            et.setText(btnPWH.getText().toString());
            alertDialog.dismiss();
        });
        btnTMH.setOnClickListener(v2 -> {
            et.setText(btnTMH.getText().toString());
            alertDialog.dismiss();
        });
        btnAHNA.setOnClickListener(v2 -> {
            et.setText(btnAHNA.getText().toString());
            alertDialog.dismiss();
        });
        alertDialog.show();
    }

    private void setupSaveButton(){
        btnSave.setOnClickListener(v -> saveAttendance(v));
    }

    /**
     * Yes on the low-hours warning; passes true so add skips the hour check whose warning was just
     * answered.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        add(true);
    }

    /**
     * Rows are validated first; only when no visible row is half filled are they compacted and
     * handed to add.
     */
    private void saveAttendance(final View view){

        if(validateDateDoctor()) {
            rearrangeAttendanceRow();
            add(false);
        }
    }

    /**
     * Moves every row that has a date up over empty rows, keeping their order, then shows exactly
     * as many rows as had dates and hides the rest. A row counts as empty by its date alone.
     * Example with dates [A, empty, B, empty]: index 1 becomes firstPointer, B moves from 2 to 1,
     * totalEmpty ends at 2, so rows 0 and 1 stay visible and rows 2 and 3 are hidden.
     */
    private void rearrangeAttendanceRow(){

        int totalEmpty = 0;
        int firstPointer = -1;
        for(int i=0;i< listAttendanceRow.size();i++){

            String strAttendanceDate = lsAttendanceDate.get(i).getText().toString().trim();

            if(strAttendanceDate.isEmpty()){
                totalEmpty++;

                if(firstPointer == -1){
                    firstPointer = i;
                }


            }else{

                if(firstPointer >= 0){
                    moveAttendance(i, firstPointer);
                    // every row between the moved-to row and this one is empty now
                    firstPointer++;
                }
            }
        }


        // Rows emptied by moves were counted as filled in the first pass, so this still equals the
        // number of rows that had a date.
        int totalFilledRow = listAttendanceRow.size() - totalEmpty;

        for(int i=0;i< listAttendanceRow.size();i++){

            int visibility;
            if(i< totalFilledRow){
                visibility = View.VISIBLE;

            }else{
                visibility = View.GONE;
            }

            listAttendanceRow.get(i).setVisibility(visibility);
        }

    }

    /**
     * Copies all four fields of row from into row to and then empties row from; the caller only
     * passes an empty target, so nothing is overwritten.
     */
    private void moveAttendance(int from, int to){

        lsAttendanceDate.get(to).setText(lsAttendanceDate.get(from).getText());
        lsAttendanceTime.get(to).setText(lsAttendanceTime.get(from).getText());
        lsAttendanceHospital.get(to).setText(lsAttendanceHospital.get(from).getText());
        lsAttendanceDoctor.get(to).setText(lsAttendanceDoctor.get(from).getText());
        lsAttendanceDate.get(from).setText("");
        lsAttendanceTime.get(from).setText("");
        lsAttendanceHospital.get(from).setText("");
        lsAttendanceDoctor.get(from).setText("");

    }

    /**
     * Walks every row: hidden rows are wiped, visible rows with all four fields empty are hidden,
     * and the first visible row missing a field gets an error on the first missing one in date,
     * time, hospital, doctor order, an alert with its 1-based number and a false result. Example:
     * row index 2 with a date but no hours marks the time field and reports row 3.
     */
    private boolean validateDateDoctor(){

        // becomes true once any row is hidden, so that another row can still be added
        boolean hasHiddenRow = false;

        for(int i=0;i< lsAttendanceDate.size();i++){

            LinearLayout itemRow = listAttendanceRow.get(i);
            String strAttendanceDate = lsAttendanceDate.get(i).getText().toString().trim();
            String strAttendanceTime = lsAttendanceTime.get(i).getText().toString().trim();
            String strAttendanceHospital = lsAttendanceHospital.get(i).getText().toString().trim();
            String strAttendanceDoctor = lsAttendanceDoctor.get(i).getText().toString().trim();

            // A hidden row must not keep data, because add saves every row whether it is visible
            // or not.
            if(itemRow.getVisibility() == View.GONE){

                if(!strAttendanceDate.isEmpty())
                    lsAttendanceDate.get(i).setText("");
                if(!strAttendanceTime.isEmpty())
                    lsAttendanceTime.get(i).setText("");
                if(!strAttendanceHospital.isEmpty())
                    lsAttendanceHospital.get(i).setText("");
                if(!strAttendanceDoctor.isEmpty())
                    lsAttendanceDoctor.get(i).setText("");

            }else{

                if(strAttendanceDate.isEmpty() && strAttendanceTime.isEmpty() && strAttendanceHospital.isEmpty() && strAttendanceDoctor.isEmpty()){

                    itemRow.setVisibility(View.GONE);

                }else{

                    if(strAttendanceDate.isEmpty()){
                        lsAttendanceDate.get(i).setError("Missing");

                    }else if(strAttendanceTime.isEmpty()){
                        lsAttendanceTime.get(i).setError("Missing");

                    }else if(strAttendanceHospital.isEmpty()){
                        lsAttendanceHospital.get(i).setError("Missing");

                    }else if(strAttendanceDoctor.equals("")){
                        lsAttendanceDoctor.get(i).setError("Missing");

                    }else{
                        // A complete row skips the flag below, so when all twenty rows are
                        // complete the add-row button is hidden.
                        continue;
                    }

                    showAlertForValidateDateDoctor(i+1);
                    return false;
                }
            }

            hasHiddenRow = true;
        }

        int visibility = (!hasHiddenRow?View.GONE:View.VISIBLE);
        btnAddAttendanceRow.setVisibility(visibility);
        return true;
    }

    /**
     * Tells the user which row, counted from 1, needs completing.
     */
    private void showAlertForValidateDateDoctor(int rowNumber){

        AlertDialog.Builder builder = new AlertDialog.Builder(AEPracticalAddAttendanceActivity.this);
        builder.setTitle("Notification");
        builder.setMessage("There is something missing in row " + rowNumber);
        builder.setPositiveButton("OK", (dialog, which) -> {
        });
        builder.show();

    }

    /**
     * Fills the rows from the newest saved record and does nothing when the table is empty. Each
     * stored datetime has the form date#hours, a dd/MM/yyyy text then for example #9 to 17, and is
     * split back into the date and time fields; rows with a date are made visible. Hospital and
     * doctor are copied for every row, and the total is recomputed from the loaded hours rather
     * than read from total_hour.
     */
    private void loadAttendanceRecord(){

        HashMap<String, String> result = getAttendanceFromDB();

        if(result!=null){

            for(int i = 0;i < lsAttendanceDate.size(); i++){

                String strDate = result.get("attendance_"+(i+1)+"_datetime");
                Log.i("Datetime", strDate);
                if(strDate!=null && !strDate.isEmpty()) {
                    String[] dateAndTime = strDate.split("#");
                    String date = dateAndTime[0];
                    String time = dateAndTime[1];



                    lsAttendanceDate.get(i).setText(date);
                    lsAttendanceTime.get(i).setText(time);
                    listAttendanceRow.get(i).setVisibility(View.VISIBLE);
                }

                lsAttendanceHospital.get(i).setText(result.get("attendance_"+(i+1)+"_hospital"));
                lsAttendanceDoctor.get(i).setText(result.get("attendance_"+(i+1)+"_doctor"));
            }

            tvTotalHour.setText((String.format(Locale.US,"%d", calculateHour())));
        }
    }

    /**
     * Reads the row with the highest id and returns its datetime, hospital and doctor columns for
     * rows 1 to the row count, keyed by column name, plus total_hour; returns null when the table
     * has no row. The try-with-resources block closes the cursor and database on both returns.
     */
    private HashMap<String, String> getAttendanceFromDB()
    {
        HashMap<String, String> map = new HashMap<>();

        try (SQLiteDatabase db = DatabaseHelper.openAeDatabase(); Cursor cursor = db.rawQuery("SELECT * FROM AE_PRACTICAL_ATTENDANCE_2019 order by id desc LIMIT 0, 1",	null)){

            if (cursor.moveToNext()) {

                for(int i = 1;i <= lsAttendanceDate.size(); i++){

                    map.put("attendance_"+i+"_datetime", cursor.getString(cursor.getColumnIndex("attendance_"+i+"_datetime")));
                    map.put("attendance_"+i+"_hospital", cursor.getString(cursor.getColumnIndex("attendance_"+i+"_hospital")));
                    map.put("attendance_"+i+"_doctor", cursor.getString(cursor.getColumnIndex("attendance_"+i+"_doctor")));
                }


                map.put("total_hour", cursor.getString(cursor.getColumnIndex("total_hour")));

            }else{
                return null;
            }

        }

        return map;
    }

    /**
     * Opens a two-spinner dialog for a start and end hour. The field's start to end text, or 9 to
     * 10 when empty, picks the initial positions, and each parsed hour is used directly as a
     * spinner position. OK writes start to end from the selected items and refreshes the total;
     * Clear empties the field and refreshes it as well.
     */
    private void showHourPicker(final EditText et, View v, boolean hasFocus){

        if (!hasFocus) return;

        v.clearFocus();

        // clear the error message (if any)
        et.setError(null);

        datetime.setLength(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(AEPracticalAddAttendanceActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dateView = inflater.inflate(R.layout.activity_spinner_hour_hour, null);

        Spinner spinStartHour = (Spinner) dateView.findViewById(R.id.spinner1);
        Spinner spinEndHour = (Spinner) dateView.findViewById(R.id.spinner2);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AEPracticalAddAttendanceActivity.this, R.array.hour24, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinStartHour.setAdapter(adapter);
        spinEndHour.setAdapter(adapter);


        int startHour;
        int endHour;

        if(et.getText().toString().length()==0){

            startHour = 9;
            endHour = 10;

        }else{

            String timeString = et.getText().toString();
            String[] time = timeString.split(" to ");
            startHour = Integer.parseInt(time[0]);
            endHour = Integer.parseInt(time[1]);
        }

        spinStartHour.setSelection(startHour);
        spinEndHour.setSelection(endHour);

        spinStartHour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int firstSelectedPosition, long id) {
                // Keeps the end after the start: choosing a start at or past the end moves the end
                // to the next position, so start 15 with end 12 sets the end to 16. At the last
                // position there is no next item and the end stays where it is.
                if(firstSelectedPosition>= spinEndHour.getSelectedItemPosition()){

                    if(firstSelectedPosition+1 < parent.getCount())
                        spinEndHour.setSelection(firstSelectedPosition+1);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        builder.setView(dateView);
        builder.setPositiveButton("OK", (dialog, which) -> onHourRangeConfirmed(et, spinStartHour, spinEndHour, dialog, which));
        builder.setNegativeButton("Cancel", (dialog, which) -> {});
        builder.setNeutralButton("Clear", (dialog, which) -> clearHourRange(et, dialog, which));
        builder.setTitle("Time");
        builder.setIcon(R.drawable.ic_access_time_black_32dp);
        // Not cancelable, so only OK, Cancel or Clear closes the dialog.
        builder.setCancelable(false);
        builder.show();
    }

    private void onHourRangeConfirmed(EditText et, Spinner spinStartHour, Spinner spinEndHour, DialogInterface dialog, int which) {
        et.setText(String.format("%s to %s", spinStartHour.getSelectedItem(), spinEndHour.getSelectedItem()));
        tvTotalHour.setText(getCalculateHourString());
    }

    private void clearHourRange(EditText et, DialogInterface dialog, int which) {
        et.setText("");
        tvTotalHour.setText(getCalculateHourString());
    }

    /**
     * Formats with Locale.US so the label uses ASCII digits whatever the device locale.
     */
    private String getCalculateHourString(){

        return String.format(Locale.US,"%d", calculateHour());
    }

    /**
     * Sums end minus start over every non-empty hour field, hidden rows included. An end before
     * the start is read as crossing midnight: 22 to 2 gives 2+24-22 = 4, 9 to 17 gives 8, equal
     * hours give 0. The text must be two integers joined by the word to with spaces, as
     * onHourRangeConfirmed writes it.
     */
    private int calculateHour(){

        int totalHour = 0;

        for(int i=0;i< lsAttendanceTime.size();i++){

            String timeString = lsAttendanceTime.get(i).getText().toString().trim();
            if(!timeString.isEmpty()) {
                int startHour;
                int endHour;

                String[] time = timeString.split(" to ");
                startHour = Integer.parseInt(time[0]);
                endHour = Integer.parseInt(time[1]);

                if (endHour < startHour) endHour += 24;
                totalHour += endHour - startHour;
            }
        }
        return totalHour;
    }

    private boolean checkFulfilRequirement() {
        return calculateHour() >= MIN_TOTAL_HOUR;
    }

    /**
     * Builds dd/MM/yyyy from a zero-based month, the format setupEditTextDate parses back; month
     * index 2 and day 7 give 07/03 followed by the year padded to four digits.
     */
    private String convertDate(int year, int month, int day){

        month+=1;
        StringBuilder builder = new StringBuilder();

        String formattedDay = String.format(Locale.US, "%02d", day);
        String formattedMonth = String.format(Locale.US, "%02d", month);


        builder.append(formattedDay).append("/").append(formattedMonth).append("/").append(String.format(Locale.US, "%04d", year));

        return builder.toString();

    }

    /**
     * Saves the form. Unless belowMinimumConfirmed is true, a total under MIN_TOTAL_HOUR shows a
     * Yes/No warning and returns, and Yes comes back in through onSaveConfirmed. The attendance
     * table is then emptied and one row inserted; on a database error the method returns quietly
     * without touching certificates. New certificates are stamped and inserted, saved ones
     * updated, then a toast is shown and the activity finishes.
     */
    public void add(boolean belowMinimumConfirmed){

        if(!belowMinimumConfirmed && !checkFulfilRequirement()){
            AlertDialog.Builder builder = new AlertDialog.Builder(AEPracticalAddAttendanceActivity.this);
            builder.setTitle("Notification");
            builder.setMessage("The record is not fulfil the minimum requirement.\nAre you sure to save the record?");
            builder.setPositiveButton("Yes", (dialog, which) -> onSaveConfirmed(dialog, which));
            builder.setNegativeButton("No", (dialog, which) -> {});
            builder.show();
            return;
        }

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date date = new Date();
        StringBuilder insertAttendance;
        insertAttendance = new StringBuilder();
        List<Object> insertArgs = new ArrayList<>();
        // Values go in by column position: id as null, today's date, the user name and the literal
        // no, then three values per row and finally the total. With twenty rows that is 65 values,
        // 63 of them bound arguments.
        insertAttendance.append(String.format("insert into %s values(null, ?, ?, 'no'", "AE_PRACTICAL_ATTENDANCE_2019"));
        insertArgs.add(df.format(date));
        insertArgs.add(String.valueOf(AppConfig.userName));

        String strAttendanceDate;
        String strAttendanceHospital;
        String strAttendanceDoctor;

        for (int i = 0; i < lsAttendanceDate.size(); i++){

            // A row without a date stores an empty datetime even if hours are set; otherwise date
            // and hours are joined by #, the separator loadAttendanceRecord splits on.
            strAttendanceDate = "";
            if(!lsAttendanceDate.get(i).getText().toString().isEmpty()) {
                strAttendanceDate = String.format("%s#%s", lsAttendanceDate.get(i).getText(), lsAttendanceTime.get(i).getText());
            }
            strAttendanceHospital = lsAttendanceHospital.get(i).getText().toString();
            strAttendanceDoctor = lsAttendanceDoctor.get(i).getText().toString();
            insertAttendance.append(", ?, ?, ?");
            insertArgs.add(strAttendanceDate);
            insertArgs.add(strAttendanceHospital);
            insertArgs.add(strAttendanceDoctor);

        }

        // The saved total is the label text rather than a fresh calculation; a label showing - is
        // saved as 0.
        String strTotalHour = tvTotalHour.getText().toString();
        if(strTotalHour.equalsIgnoreCase("-"))
            strTotalHour = "0";
        insertAttendance.append(", ?");
        insertArgs.add(strTotalHour);
        insertAttendance.append(")");
        Log.i("sql", insertAttendance.toString());

        try (SQLiteDatabase db = DatabaseHelper.openAeDatabase()){

            // The table is emptied before the insert, so it holds only the latest submission,
            // which getAttendanceFromDB reads back.
            db.execSQL("DELETE FROM AE_PRACTICAL_ATTENDANCE_2019");
            db.execSQL(insertAttendance.toString(), insertArgs.toArray());

        } catch (SQLiteException e) {
            return;
        }


        // Only certificates in TEMP or SAVED status are written; any other status is left as it
        // is.
        try {
            for(int i = 0; i< medicalCertlist.size(); i++){

                AEMedicalCert medicalCert = medicalCertlist.get(i);
                if(medicalCert.getStatus() == AEConfig.MED_CERT_STATUS_TEMP){

                    // A new certificate is stamped with the user, type, batch and today's
                    // yyyy-MM-dd date and switched to SAVED before the insert, which also keeps
                    // onDestroy from deleting its files after finish.
                    medicalCert.setSid(AppConfig.userName);
                    medicalCert.setStatus(AEConfig.MED_CERT_STATUS_SAVED);
                    medicalCert.setType(AEConfig.IMAGE_TYPE_MED_CERT);
                    medicalCert.setBatch(AEConfig.MED_CERT_BATCH);
                    medicalCert.setTimestamp(new SimpleDateFormat("yyyy-MM-dd", Locale.TRADITIONAL_CHINESE).format(new Date()));

                    medicalCertDAO.insert(medicalCert);

                }else  if(medicalCert.getStatus() == AEConfig.MED_CERT_STATUS_SAVED){

                    medicalCertDAO.update(medicalCert);

                }
            }

            Toast.makeText(AEPracticalAddAttendanceActivity.this, "Attendance Added", Toast.LENGTH_SHORT).show();

            finish();
        } catch (SQLiteException e) {
            // the activity stays open when saving the certificates fails
        }
    }

    /**
     * Maps the chooser index to the order of the options in uploadMedicalCert: 0 takes a photo, 1
     * picks from the album.
     */
    private void onPhotoSourceChosen(DialogInterface dialog, int which) {
        if (which == 0) {
            dispatchTakePictureIntent();
        } else if (which == 1) {

            intentSelectPhoto();
        }
    }


    //####################### Medical Cert ##################################

    public class MedicalCertAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holds the activity's certificate list object itself, so items added by onActivityResult
         * show up after notifyDataSetChanged.
         */
        private List<AEMedicalCert> mList;

        // Provide a suitable constructor (depends on the kind of dataset)
        public MedicalCertAdapter(List<AEMedicalCert> mList) {
            this.mList = mList;
        }


        @Override
        public int getItemCount() {  // Return the size of your dataset (invoked by the layout manager)
            System.out.println("mList.size() "+mList.size());
            return mList.size();
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_ae_practical_teaching_attachment_med_cert, parent, false);


            // Create the ViewHolder object
            return new ViewHolderMedicalCert(v);
        }




        // Replace the contents of a viewholder (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element

            final ViewHolderMedicalCert holderM = (ViewHolderMedicalCert) holder;
            // Binds the stored date, the thumbnail decoded from the thumbnail directory and the
            // period whose spinner text matches ignoring case; with no match the spinner keeps its
            // current selection.
            final AEMedicalCert medicalCert = mList.get(position);

            holderM.et.setText(medicalCert.getDate());

            holderM.iv.setImageBitmap(BitmapFactory.decodeFile(directoryMedicalCertThumbnail + medicalCert.getImage()));

            for(int i = 0; i<spinnerAdapterMedCertPeriod.getCount(); i++){

                if(medicalCert.getPeriod().equalsIgnoreCase(spinnerAdapterMedCertPeriod.getItem(i).toString())){
                    holderM.spinner.setSelection(i);
                    break;
                }
            }

            holderM.iv.setOnClickListener(v -> openMedicalCertImage(medicalCert, v));

            // Only TEMP and SAVED certificates can be edited: date taps open the attachment date
            // picker and spinner choices write the period back to the certificate object, which
            // add later persists. Any other status disables both controls.
            if(medicalCert.getStatus() == AEConfig.MED_CERT_STATUS_TEMP || medicalCert.getStatus() == AEConfig.MED_CERT_STATUS_SAVED){

                holderM.et.setOnFocusChangeListener((v, hasFocus) -> onMedicalCertDateFocusChange(medicalCert, v, hasFocus));

                holderM.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        medicalCert.setPeriod(parent.getSelectedItem().toString());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

            }else{

                holderM.et.setEnabled(false);
                holderM.spinner.setEnabled(false);

            }

        }

        /**
         * Same focus step as the attendance fields: act only on gaining focus and release it so
         * the next tap opens the picker again.
         */
        private void onMedicalCertDateFocusChange(AEMedicalCert medicalCert, View v, boolean hasFocus) {
            if (!hasFocus) return;
            v.clearFocus();

            showAttachmentDatePicker((EditText)v, medicalCert);
        }

        /**
         * Passes the full-size image path, not the thumbnail, to the viewer under the extra
         * imgSrc.
         */
        private void openMedicalCertImage(AEMedicalCert medicalCert, View v) {
            Intent intent = new Intent(AEPracticalAddAttendanceActivity.this, MedicalCertImageActivity.class);
            intent.putExtra("imgSrc", directoryMedicalCert + medicalCert.getImage());
            startActivity(intent);
        }

        public class ViewHolderMedicalCert extends RecyclerView.ViewHolder {
            private ImageView iv;
            private EditText et;
            private Spinner spinner;



            public ViewHolderMedicalCert(View v) {
                super(v);
                iv = (ImageView) v.findViewById(R.id.iv);
                et = (EditText) v.findViewById(R.id.et);
                spinner = (Spinner) v.findViewById(R.id.spinner);
                // Every holder's spinner shares the one period adapter, so positions line up with
                // the index lookup in onBindViewHolder.
                spinner.setAdapter(spinnerAdapterMedCertPeriod);
            }
        }
    }

    /**
     * Must run after medicalCertlist is loaded, because the adapter keeps the list object handed
     * to it here; the size is not fixed since certificates are added while the screen is open.
     */
    private void initRecyclerView(){

        recyclerView.setHasFixedSize(false);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.setItemViewCacheSize(5);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        this.medicalCertAdapter = new MedicalCertAdapter(medicalCertlist);
        recyclerView.setAdapter(this.medicalCertAdapter);
    }

    /**
     * Date picker for a certificate using yyyy-MM-dd text instead of the attendance format; an
     * empty field starts on today and dates after now are blocked. medicalCert is typed as Object
     * and its date is only set when it is an AEMedicalCert; any other value leaves just the field
     * text changed.
     */
    private void showAttachmentDatePicker(final EditText editText, final Object medicalCert){

        datetime.setLength(0);

        int y;
        int m;
        int d;

        if(editText.getText().toString().length()==0){

            Calendar calendar = Calendar.getInstance();

            y = calendar.get(Calendar.YEAR);
            m = calendar.get(Calendar.MONTH);
            d = calendar.get(Calendar.DAY_OF_MONTH);

        }else{

            String dateString = editText.getText().toString();
            // The text is parsed as year, month, day, turning the month back to zero-based.
            String[] vals = dateString.split("-");
            y = Integer.parseInt(vals[0]);
            m = (Integer.parseInt(vals[1]))-1;
            d = Integer.parseInt(vals[2]);

        }

        datetime.append(convertAttachmentDate(y,m,d));

        DatePickerDialog alertDialog = new ClearableDatePickerDialog(AEPracticalAddAttendanceActivity.this, (view, year, month, day) -> onAttachmentDateSet(view, year, month, day), y,m,d) {

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // Calendar view only available in android 5.0 (Lollipop) or above
                int currentAPIVersion = Build.VERSION.SDK_INT;

                getDatePicker().setMaxDate(System.currentTimeMillis());
                getDatePicker().setCalendarViewShown(false);
                getDatePicker().setSpinnersShown(true);

                if (currentAPIVersion >= Build.VERSION_CODES.LOLLIPOP){
                    getDatePicker().setCalendarViewShown(true);
                    getDatePicker().setSpinnersShown(false);
                }

                try{
                    getDatePicker().getCalendarView().setShowWeekNumber(false);
                }catch (Exception e){
                    Log.e("Exception", e.toString());
                }

            }

            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                super.onDateChanged(view, year, month, day);
                datetime.setLength(0);
                datetime.append(convertAttachmentDate(year, month, day));
                setTitle("Select Date");
                System.out.println("onDateChanged");
            }
        };





        // OK reads the picker directly and writes the same yyyy-MM-dd text to the field and to the
        // certificate.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog, which) -> onAttachmentDateConfirmed(alertDialog, editText, medicalCert, dialog, which));

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", (dialog, which) -> clearAttachmentDate(editText, medicalCert, dialog, which));

        alertDialog.setTitle("Select Date");

        alertDialog.show();


    }

    private void onAttachmentDateConfirmed(DatePickerDialog alertDialog, EditText editText, Object medicalCert, DialogInterface dialog, int which) {
        System.out.println("BUTTON_POSITIVE Click");
        datetime.setLength(0);
        datetime.append(convertAttachmentDate(alertDialog.getDatePicker().getYear(), alertDialog.getDatePicker().getMonth(), alertDialog.getDatePicker().getDayOfMonth()));
        editText.setText(datetime.toString());

        if(medicalCert instanceof AEMedicalCert)
            ((AEMedicalCert)medicalCert).setDate(datetime.toString());
    }

    private void onAttachmentDateSet(DatePicker view, int year, int month, int day) {
        System.out.println("onDateSet");
        datetime.setLength(0);
        datetime.append(convertAttachmentDate(year, month, day));
    }

    /**
     * Clear empties both the field and the certificate's date.
     */
    private void clearAttachmentDate(EditText editText, Object medicalCert, DialogInterface dialog, int which) {
        datetime.setLength(0);
        editText.setText("");

        if(medicalCert instanceof AEMedicalCert)
            ((AEMedicalCert)medicalCert).setDate("");
    }

    /**
     * Builds yyyy-MM-dd from a zero-based month: month index 2 and day 7 give the year, then
     * -03-07; the year is not padded, and the two-digit parts use the default locale, unlike
     * convertDate.
     */
    private String convertAttachmentDate(int year, int month, int day){

        StringBuilder date = new StringBuilder();

        String monthDate = String.format(Locale.getDefault(), "%02d",(month+1));
        String dayDate = String.format(Locale.getDefault(), "%02d",day);

        date.append(year);
        date.append("-"); date.append(monthDate);
        date.append("-"); date.append(dayDate);

        return date.toString();
    }

    /**
     * Any app that returns an image can answer; the content URI comes back in the intent data
     * under REQUEST_SELECT_PHOTO_FOR_MED_CERT.
     */
    private void intentSelectPhoto() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_SELECT_PHOTO_FOR_MED_CERT);

    }

    /**
     * Turns a camera shot or picked image into a certificate: read the EXIF rotation, scale to at
     * most MAX_MEDICAL_CERT_BOUND, rotate, write the full JPEG at quality 70 and a thumbnail at
     * quality 100 under tempPhotoName, then add a TEMP certificate with the first period and
     * refresh the list and the add button. Any other request code, or a result that is not OK,
     * goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == REQUEST_TAKE_PHOTO_FOR_MED_CERT && resultCode == RESULT_OK) {

            try{
                // resizing image to avoid out of memory

                ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
                // EXIF and decoding both read the camera's cache file, so they run before it is
                // deleted below.
                int rotation = getImageRotation(exif);
                Bitmap bm = BitmapFactory.decodeFile(mCurrentPhotoPath);

                // Scaling comes before rotation, so the bound applies to the unrotated sides; a 90
                // or 270 degree turn then swaps width and height.
                Bitmap scaledBitmap = scaleBitmap(bm, MAX_MEDICAL_CERT_BOUND, MAX_MEDICAL_CERT_BOUND);

                // clear previous image
                File tempPhoto = new File(mCurrentPhotoPath);
                // The camera's full-size file is discarded; only the scaled copies written below
                // are kept.
                if (!tempPhoto.delete()) {
                    Log.e("onActivityResult", "Cannot delete file " + mCurrentPhotoPath);
                }

                if (rotation != 0) {
                    scaledBitmap = rotateImage(scaledBitmap, rotation);
                }

                // add various scale (resize)
                compressJPG(scaledBitmap, 70, this.directoryMedicalCert, tempPhotoName);
                // The thumbnail is scaled from the already-scaled, rotated image, so it shares the
                // stored image's orientation.
                Bitmap scaledThumbnail = scaleBitmap(scaledBitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
                compressJPG(scaledThumbnail, 100, directoryMedicalCertThumbnail, tempPhotoName);
                scaledThumbnail.recycle();

                AEMedicalCert medicalCert = new AEMedicalCert();
                medicalCert.setImage(tempPhotoName);
                medicalCert.setStatus(AEConfig.MED_CERT_STATUS_TEMP);

                // A new certificate starts on the first period choice.
                medicalCert.setPeriod(spinnerAdapterMedCertPeriod.getItem(0).toString());

                medicalCertlist.add(medicalCert);

                this.medicalCertAdapter.notifyDataSetChanged();

                photoURI = null;

                showHideAddMedicalCertButton();

            } catch (Exception e){
                // Any exception in this branch is caught and only logged.
                Log.e("GG", e.toString());
            }

        } else if (requestCode == REQUEST_SELECT_PHOTO_FOR_MED_CERT && resultCode == RESULT_OK) {

            // The picked image gets a fresh timestamp name for its stored copies.
            tempPhotoName = generatePhotoTempName() + ".jpg";
            photoURI = intent.getData();

            InputStream in = null;
            try {

                in = getContentResolver().openInputStream(photoURI);
                // The stream is used only for the EXIF orientation; the bitmap is decoded
                // separately through the content resolver.
                ExifInterface exif = new ExifInterface(in);
                int rotation = getImageRotation(exif);
                Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoURI);

                Bitmap scaledBitmap = scaleBitmap(bm, MAX_MEDICAL_CERT_BOUND, MAX_MEDICAL_CERT_BOUND);
                if (rotation != 0) {
                    scaledBitmap = rotateImage(scaledBitmap, rotation);
                }
                compressJPG(scaledBitmap, 70, this.directoryMedicalCert, tempPhotoName);
                Bitmap scaledThumbnail = scaleBitmap(scaledBitmap, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
                compressJPG(scaledThumbnail, 100, directoryMedicalCertThumbnail, tempPhotoName);
                scaledThumbnail.recycle();

                AEMedicalCert medicalCert = new AEMedicalCert();
                medicalCert.setImage(tempPhotoName);
                medicalCert.setStatus(AEConfig.MED_CERT_STATUS_TEMP);

                medicalCert.setPeriod(spinnerAdapterMedCertPeriod.getItem(0).toString());

                medicalCertlist.add(medicalCert);

                medicalCertAdapter.notifyDataSetChanged();
                if(medicalCertlist.size()>=MAX_MEDICAL_CERT){
                    btnAddMedicalCert.setVisibility(View.GONE);
                }

                photoURI = null;

                showHideAddMedicalCertButton();

            }
            catch (IOException e){
                Log.e("Exception", e.toString());
            }finally {
                // The EXIF stream is closed whether or not processing succeeded; an error while
                // closing is ignored.
                if(in!=null){
                    try {
                        in.close();
                    } catch (IOException ex) {

                    }
                }

            }


        } else super.onActivityResult(requestCode, resultCode, intent);
    }



    /**
     * Rotates about the origin with filtering; createBitmap fits the result to the rotated bounds,
     * so a 1920 by 1080 image turned 90 degrees comes out 1080 by 1920.
     */
    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Maps the three pure-rotation EXIF orientations to degrees; a missing, normal or mirrored
     * orientation gives 0.
     */
    private int getImageRotation(ExifInterface exif) {
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
        }
        return 0;
    }

    /**
     * Shrinks to fit inside maxWidth by maxHeight keeping the aspect ratio, scaling by the longer
     * side; an image already within bounds is recreated at the same size. With 1920: 3840 by 2160
     * gives ratio 2.0 and 1920 by 1080; 1080 by 2160 gives ratio 1.125 and 960 by 1920; a larger
     * square becomes 1920 by 1920. A 1920 by 1080 image thumbnailed at 300 becomes 300 by 168.
     */
    private Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        Log.v("Pictures", "Width and height are " + width + "--" + height);

        if (width > maxWidth || height > maxHeight) {

            if (width > height) {
                // landscape
                float ratio = (float) width / maxWidth;
                width = maxWidth;
                height = (int) (height / ratio);
            } else if (height > width) {
                // portrait
                float ratio = (float) height / maxHeight;
                height = maxHeight;
                width = (int) (width / ratio);
            } else {
                // square
                height = maxHeight;
                width = maxWidth;
            }
        }

        Log.v("Pictures", "after scaling Width and height are " + width + "--" + height);

        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    /**
     * Writes bmp as JPEG to directory plus fileName, creating the directory first if needed.
     * Returns false when the directory cannot be made, a file with that name already exists, or an
     * IOException occurs, and true once the stream is flushed and closed.
     */
    private boolean compressJPG(Bitmap bmp, int quality, String directory, String fileName) {
        File mediaFile = new File(directory);
        if (!mediaFile.exists()) {
            if (!mediaFile.mkdirs()) {
                return false;
            }
        }

        try {
            mediaFile = new File(directory + fileName);

            if (!mediaFile.createNewFile()) {
                return false;
            }

            String filePath = mediaFile.getAbsolutePath();

            final FileOutputStream out = new FileOutputStream(filePath);
            // write the compressed bitmap at the destination specified by filename.
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            out.close();
        } catch (IOException e) {

            return false;
        }

        return true;
    }

    /**
     * Timestamp to the second, used for certificate file names.
     */
    private String generatePhotoTempName(){
        return new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.TRADITIONAL_CHINESE).format(new Date());
    }

    /**
     * Deletes the full image and thumbnail of every certificate still in TEMP status, the photos
     * added on this screen but not saved; a successful add turns them SAVED before finishing, so
     * their files stay.
     */
    @Override
    public void onDestroy() {

        for(int i = 0; i< medicalCertlist.size(); i++){

            AEMedicalCert medicalCert = medicalCertlist.get(i);

            if(medicalCert.getStatus() == AEConfig.MED_CERT_STATUS_TEMP){
                File file = new File(directoryMedicalCertThumbnail+medicalCert.getImage());

                if(file.exists())
                    Log.i("thumbnail delete",file.delete()+"");

                file = new File(directoryMedicalCert+medicalCert.getImage());

                if(file.exists())
                    Log.i("compressed delete",file.delete()+"");
            }
        }

        super.onDestroy();
    }

    /**
     * Creates a cache file, exposes it through FileProvider and asks the camera to write the
     * full-size photo there; nothing happens if no camera app resolves the intent or the file
     * cannot be created.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                // getUriForFile needs a FileProvider registered under this authority whose paths
                // cover the cache directory, otherwise it throws.
                photoURI = FileProvider.getUriForFile(this,
                        "hk.edu.cuhk.aic.fileprovider",
                        photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO_FOR_MED_CERT);
            }
        }
    }

    /**
     * createTempFile inserts a random part between the prefix and .jpg, so the cache file name
     * differs from tempPhotoName, which holds only the timestamp and names the stored copies.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = generatePhotoTempName();

        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir =getCacheDir();

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        tempPhotoName = timeStamp+".jpg";

        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showHideAddMedicalCertButton() {
        this.btnAddMedicalCert.setVisibility(medicalCertlist.size() >= MAX_MEDICAL_CERT? View.GONE: View.VISIBLE);
    }

    /**
     * Offers camera or album; the chosen index goes to onPhotoSourceChosen.
     */
    public void uploadMedicalCert(View v) {
        final CharSequence[] select = {"Take photo", "Select from album"};
        AlertDialog.Builder builder = new AlertDialog.Builder(AEPracticalAddAttendanceActivity.this);
        builder.setTitle("Add Medical Cert." );
        builder.setItems(select, (dialog, item) -> onPhotoSourceChosen(dialog, item));
        builder.setPositiveButton("Cancel", (dialog, which) -> {
        });
        builder.create().show();
    }

    /**
     * Reveals the first hidden row, one per tap. If that row is the last in the list, the button
     * passed in is hidden since no row is left to show; with no hidden row nothing changes.
     */
    public void addAttendance(View v) {

        for(int i = 0; i< listAttendanceRow.size(); i++){

            LinearLayout row = listAttendanceRow.get(i);
            if(row.getVisibility() == View.GONE) {
                row.setVisibility(View.VISIBLE);

                if(i+1<listAttendanceRow.size()) {
                    return;
                }else{
                    v.setVisibility(View.GONE);
                    return;
                }


            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ae_practical_add_attendance);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        btnAddAttendanceRow = (Button)findViewById(R.id.btnAddAttendanceRow);
        btnAddMedicalCert = (Button)findViewById(R.id.btnAddMedicalCert);


        inflater = getLayoutInflater();
        // The lists are filled here before the setup calls below, which loop over them.
        listAttendanceRow = new ArrayList<LinearLayout>();
        lsAttendanceDate = new ArrayList<EditText>();
        lsAttendanceTime = new ArrayList<EditText>();
        lsAttendanceHospital = new ArrayList<EditText>();
        lsAttendanceDoctor = new ArrayList<EditText>();

        cacheDirectoryMedicalCert = getCacheDir()+File.separator+AEConfig.DIRECTORY_MEDICAL_CERT;
        // Full images and thumbnails are stored under the app's files directory, while camera
        // shots land in the cache first.
        directoryMedicalCert = getFilesDir()+File.separator+AEConfig.DIRECTORY_MEDICAL_CERT;
        directoryMedicalCertThumbnail = getFilesDir()+File.separator+AEConfig.DIRECTORY_MEDICAL_CERT_THUMBNAIL;

        medicalCertDAO = new AEMedicalCertDAO();
        // Existing certificates are loaded before initRecyclerView hands this list to the adapter.
        medicalCertlist = medicalCertDAO.getAllRecord();

        spinnerAdapterHospital = ArrayAdapter.createFromResource(AEPracticalAddAttendanceActivity.this,R.array.ae_practical_hospital, R.layout.spinner_ae_procedure_hosiptal);

        spinnerAdapterMedCertPeriod = ArrayAdapter.createFromResource(AEPracticalAddAttendanceActivity.this,R.array.ae_teaching_attachment_med_cert_period, R.layout.spinner_ae_teaching_attachment_hospital);
        // Shared by every certificate spinner; item 0 is the default period for a new certificate.
        spinnerAdapterMedCertPeriod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The order of these rows defines index i for every row method; the date, time, hospital
        // and doctor lists below follow the same order.
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance1));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance2));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance3));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance4));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance5));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance6));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance7));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance8));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance9));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance10));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance11));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance12));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance13));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance14));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance15));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance16));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance17));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance18));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance19));
        listAttendanceRow.add((LinearLayout) findViewById(R.id.rowAttendance20));

        // add edittext byId
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance1Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance2Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance3Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance4Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance5Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance6Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance7Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance8Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance9Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance10Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance11Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance12Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance13Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance14Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance15Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance16Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance17Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance18Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance19Date));
        lsAttendanceDate.add((EditText) findViewById(R.id.etAttendance20Date));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance1Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance2Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance3Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance4Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance5Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance6Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance7Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance8Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance9Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance10Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance11Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance12Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance13Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance14Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance15Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance16Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance17Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance18Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance19Time));
        lsAttendanceTime.add((EditText) findViewById(R.id.etAttendance20Time));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance1Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance2Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance3Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance4Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance5Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance6Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance7Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance8Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance9Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance10Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance11Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance12Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance13Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance14Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance15Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance16Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance17Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance18Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance19Hospital));
        lsAttendanceHospital.add((EditText) findViewById(R.id.etAttendance20Hospital));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance1Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance2Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance3Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance4Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance5Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance6Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance7Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance8Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance9Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance10Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance11Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance12Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance13Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance14Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance15Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance16Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance17Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance18Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance19Doctor));
        lsAttendanceDoctor.add((EditText) findViewById(R.id.etAttendance20Doctor));

        tvTotalHour = (TextView)findViewById(R.id.tvTotalHour);

        this.btnSave = (Button)findViewById(R.id.btnSave);




        // Listeners react to focus, not to text, so setting text in loadAttendanceRecord
        // afterwards does not open any dialog.
        setupEditTextDate();
        setupEditTextTime();
        setupEditTextHospital();
        initRecyclerView();
        setupSaveButton();

        loadAttendanceRecord();

        // The first row is shown even when nothing was loaded, so at least one row is available to
        // fill.
        listAttendanceRow.get(0).setVisibility(View.VISIBLE);
        // Saved certificates count toward the limit of three as well.
        showHideAddMedicalCertButton();

    }
}

/*
 * Shows three dropdowns whose options and scores come from the SELECTION_INDEX table, one dropdown
 * for each TYPE value 1, 2 and 3, and displays the sum of the scores of the three chosen options.
 * loadType fills both the option names for a spinner and a parallel score array, so the position a
 * spinner reports indexes straight into its array. onCreate loads all three types before any
 * selection listener can call totalScore. Each of the three listeners recomputes the same total.
 */
package com.garderio.verybasic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Calculate2GCSActivity extends AppCompatActivity {
    public Spinner spinner1;
    public Spinner spinner2;
    public Spinner spinner3;
    /**
     * Score arrays filled by loadType; entry n holds the SCORE of the row whose NAME sits at
     * position n of the matching spinner.
     */
    public int[] type1Value;
    public int[] type2Value;
    public int[] type3Value;
    public TextView answerText;

    /**
     * Sums the scores at the three current spinner positions; for example, chosen rows scoring 4,
     * 1 and 3 give 8. Each array must already have been loaded for its type.
     */
    public int totalScore(){
        return type1Value[spinner1.getSelectedItemPosition()] + type2Value[spinner2.getSelectedItemPosition()] + type3Value[spinner3.getSelectedItemPosition()];
    }

    /**
     * Runs one query for the given TYPE and returns the NAME values in cursor order. It also sizes
     * and fills the score array for that type, so names and scores stay aligned by index. Types
     * other than 1, 2 or 3 still return names but fill no array. On a database error a toast shows
     * the message and whatever names were read are returned.
     */
    public final List<String> loadType(String type){
        List<String> result = new ArrayList<String>();

        try (SQLiteDatabase myDB = DatabaseHelper.openLocalDatabase()) {

            String SelectType = "Select * from SELECTION_INDEX where TYPE = '"+type +"'";

            final Cursor cur = myDB.rawQuery(SelectType, null);

            if(type.equalsIgnoreCase("1")){
                // Sized to the row count before reading so the loop below can write by position.
                type1Value = new int[cur.getCount()];
            }else if(type.equalsIgnoreCase("2")){
                type2Value = new int[cur.getCount()];
            }else if(type.equalsIgnoreCase("3")){
                type3Value = new int[cur.getCount()];
            }


            int arrayCount = 0;
            while(cur.moveToNext()){
                result.add(cur.getString(cur.getColumnIndex("NAME")));

                if(type.equalsIgnoreCase("1")){
                    type1Value[arrayCount] = Integer.parseInt(cur.getString(cur.getColumnIndex("SCORE")));

                }else if(type.equalsIgnoreCase("2")){
                    type2Value[arrayCount] = Integer.parseInt(cur.getString(cur.getColumnIndex("SCORE")));

                }else if(type.equalsIgnoreCase("3")){
                    type3Value[arrayCount] = Integer.parseInt(cur.getString(cur.getColumnIndex("SCORE")));

                }
                // One counter indexes both the returned list and the score array, keeping them in
                // step.
                arrayCount++;
            }
            cur.close();
        }catch(SQLiteException se){
            Toast.makeText(this, se.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculate2_gcs);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.menu_calculator);

        spinner1 = (Spinner) findViewById(R.id.spinner1);
        spinner2 = (Spinner) findViewById(R.id.spinner2);
        spinner3 = (Spinner) findViewById(R.id.spinner3);
        answerText = (TextView) findViewById(R.id.ca2Ans1);

        // Spinner Drop down elements
        List<String> spinnerInfo1 = loadType("1");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerInfo1);

        // Drop down layout style - list view with radio button
        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Spinner Drop down elements
        List<String> spinnerInfo2 = loadType("2");

        // Creating adapter for spinner

        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerInfo2);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Each type is loaded before its adapter is built, so all three score arrays exist by the
        // time the listeners below run.
        List<String> spinnerInfo3 = loadType("3");


        ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerInfo3);

        dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner1.setAdapter(dataAdapter1);
        spinner2.setAdapter(dataAdapter2);
        spinner3.setAdapter(dataAdapter3);

        // A spinner also reports its initial selection once it is laid out, so the total appears
        // without user action; every later change re-sums all three spinners.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Locale.US keeps the number in plain ASCII digits whatever the device locale is.
                answerText.setText(String.format(Locale.US,"%d",totalScore()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                answerText.setText(String.format(Locale.US,"%d",totalScore()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                answerText.setText(String.format(Locale.US,"%d",totalScore()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow acts like the back button; every item still goes on to the
        // superclass handler.
        switch(item.getItemId()){
            case android.R.id.home:
                super.onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}

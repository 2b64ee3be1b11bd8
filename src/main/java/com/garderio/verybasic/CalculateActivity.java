/*
 * Runs a single-input calculator whose formulas, labels and limits are read from a local database.
 * onCreate maps the fid extra to a calculator key through findCalculatorId, then loadCalculator
 * copies that row into the fields and labels, and the limits loaded there build the range hint
 * shown for the chosen unit. When the button or Enter is pressed, calculate checks the input
 * against the bType limits and substitutes it into the formulas picked by the unit radio button.
 * It then evaluates them with a BeanShell Interpreter, clamps the results by typeOfBound and shows
 * one value or a range.
 */
package com.garderio.verybasic;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bsh.EvalError;
import bsh.Interpreter;

import app.db.DatabaseHelper;

import java.util.Locale;

public class CalculateActivity extends AppCompatActivity {

    public TextView title, questionDesc, inputDesc, tvRange, ansDesc, ansDesc2, answerDesc;
    public EditText etInput;
    public RadioGroup rgUnit;
    public RadioButton rbtnKpa, rbtnMmhg;
    public Button btnCalculate;
    public ScrollView mScrollView;
    public LinearLayout callAnswer;

    /**
     * Row values from loadCalculator: equation1 and equation3 serve the kPa choice, equation2 and
     * equation4 the mmHg choice, and variableName is the text replaced by the input inside them.
     */
    public String equation1, equation2, equation3, equation4, variableName, VariableNameDesc, Answer1Name, equationDesc, ans1Message;
    /**
     * numOfAns decides how many equations run and whether the answer is shown as one value or a
     * range; typeOfBound decides how results are clamped.
     */
    public int numOfAns, typeOfBound;
    /**
     * Start empty because onCreate appends the comparison sign and limit to them.
     */
    public String rangeTextKPa = "", rangeTextmmHg = "";
    /**
     * Clamp limits for results; each stays 0 when its column is empty or holds the text null.
     */
    public float boundValue, boundValue2;
    /**
     * Input validation mode: 1 and 2 compare against b1 for kPa or b2 for mmHg, 3 and 4 compare
     * against b3 for either unit, and any other value accepts every number.
     */
    public int bType;
    public float b1, b2, b3;

    /**
     * Shows the range hint for the newly checked unit; any other id leaves the text unchanged.
     */
    private void onUnitChecked(RadioGroup group, int checkedId) {
        if (checkedId == rbtnKpa.getId()){
            tvRange.setText(rangeTextKPa);
        }

        if (checkedId == rbtnMmhg.getId()){

            tvRange.setText(rangeTextmmHg);
        }


    }

    /**
     * Treats Enter as pressing Calculate and consumes the key; other keys pass on to the EditText.
     */
    private boolean onKey(View v, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_ENTER){
            btnCalculate.performClick();
            return true;
        }
        return false;
    }

    private void onClick(View v) {
        // handle clicking the button
        hideKeyboard();
        calculate();
    }

    private void scrollToBottom() {
        mScrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Joins CALCULATORINDEX with FILE_CALCULATOR on CAL_INDEX to find the calculator linked to the
     * given FID. If several rows match, the last one read wins; with no match, or on a database
     * error (shown as a toast), null is returned.
     */
    public final String findCalculatorId(String fid){
        String id = null;
        try (SQLiteDatabase myDB = DatabaseHelper.openLocalDatabase()) {
            String selectIdQuery = "Select C.CAL_INDEX as id from CALCULATORINDEX C, FILE_CALCULATOR FC where  FID = ?" +
                    " and FC.CAL_INDEX= C.CAL_INDEX";
            final Cursor cursor = myDB.rawQuery(selectIdQuery, new String[]{String.valueOf(fid)});

            while(cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndex("id"));
            }

            cursor.close();
        }catch(SQLiteException se){
            Toast.makeText(this, se.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        return id;
    }

    public final void hideKeyboard(){
        View view = this.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // getCurrentFocus is null when no view has focus, and then there is no window token to
        // pass, so nothing is hidden.
        if (view != null && imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Copies the calculator row with the given CAL_INDEX into the fields and shows its
     * descriptions in the labels. Fields keep their previous values if no row matches; if several
     * match, the last one wins.
     */
    public final void loadCalculator(String id){


        try (SQLiteDatabase myDB = DatabaseHelper.openLocalDatabase()) {
            String selectIdQuery = "Select * from CALCULATORINDEX where CAL_INDEX = ?";
            // String.valueOf turns a null id into the text null, which is then used as the bound
            // key.
            final Cursor cursor = myDB.rawQuery(selectIdQuery, new String[]{String.valueOf(id)});

            while(cursor.moveToNext()) {
                equation1 = cursor.getString(cursor.getColumnIndex("EQUATION1"));
                equation2 = cursor.getString(cursor.getColumnIndex("EQUATION2"));
                equation3 = cursor.getString(cursor.getColumnIndex("EQUATION3"));
                equation4 = cursor.getString(cursor.getColumnIndex("EQUATION4"));
                variableName = cursor.getString(cursor.getColumnIndex("VAR1"));
                VariableNameDesc = cursor.getString(cursor.getColumnIndex("VAR1_NAME"));
                Answer1Name = cursor.getString(cursor.getColumnIndex("ANS1_NAME"));
                equationDesc = cursor.getString(cursor.getColumnIndex("EQUATION_DESC"));
                // NUMOFANS, TYPEOFBOUND and BTYPE are read as text and parsed as integers.
                numOfAns = Integer.parseInt(cursor.getString(cursor.getColumnIndex("NUMOFANS")));
                typeOfBound = Integer.parseInt(cursor.getString(cursor.getColumnIndex("TYPEOFBOUND")));
                String boundValueStr = cursor.getString(cursor.getColumnIndex("BOUNDVALUE"));
                String boundValue2Str = cursor.getString(cursor.getColumnIndex("BOUNDVALUE2"));
                ans1Message = cursor.getString(cursor.getColumnIndex("MESSAGE"));

                bType = Integer.parseInt(cursor.getString(cursor.getColumnIndex("BTYPE")));
                String boundValue1Str = cursor.getString(cursor.getColumnIndex("BVALUE1"));
                String boundValue2Str2 = cursor.getString(cursor.getColumnIndex("BVALUE2"));
                String boundValue3Str = cursor.getString(cursor.getColumnIndex("BVALUE3"));

                // Optional limits: each is parsed only when present, non-empty and not the literal
                // text null; otherwise its float field keeps its default of 0.
                if(boundValueStr != null && !TextUtils.isEmpty(boundValueStr) && !boundValueStr.equalsIgnoreCase("null")){
                    boundValue = Float.parseFloat(boundValueStr);
                }

                if(boundValue2Str != null && !TextUtils.isEmpty(boundValue2Str) && !boundValue2Str.equalsIgnoreCase("null")){
                    boundValue2 = Float.parseFloat(boundValue2Str);
                }

                if(boundValue1Str != null && !TextUtils.isEmpty(boundValue1Str) && !boundValue1Str.equalsIgnoreCase("null")){
                    b1 = Float.parseFloat(boundValue1Str);
                }

                if(boundValue2Str2 != null && !TextUtils.isEmpty(boundValue2Str2) && !boundValue2Str2.equalsIgnoreCase("null")){
                    b2 = Float.parseFloat(boundValue2Str2);
                }

                if(boundValue3Str != null && !TextUtils.isEmpty(boundValue3Str) && !boundValue3Str.equalsIgnoreCase("null")){
                    b3 = Float.parseFloat(boundValue3Str);
                }


                // Labels are filled inside the loop, so they must already be bound by findViewById
                // before this method is called.
                questionDesc.setText(equationDesc);
                inputDesc.setText(VariableNameDesc);
                ansDesc.setText(Answer1Name);
                ansDesc2.setText(ans1Message);
            }

            cursor.close();
        }catch(SQLiteException se){
            Toast.makeText(this, se.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Validates the input, evaluates the equations for the checked unit, clamps the results and
     * then shows or hides the answer area. Any failed check sets an error on the input and hides
     * the answer.
     */
    public void calculate(){

        // Captured once for the typeOfBound 3 clamp below.
        final boolean kpaChecked = rgUnit.getCheckedRadioButtonId() == rbtnKpa.getId();
        String equationStr1 = null;
        String equationStr2 = null;
        float inputValue = 0;

        boolean valid = false;
        if(!TextUtils.isEmpty(etInput.getText().toString())){
            try {
                inputValue = Float.parseFloat(etInput.getText().toString());
                // bType 1: the input must be strictly above the unit's limit; with b1 = 8, an
                // input of 8 is rejected and 8.1 is accepted. If neither unit is checked, the
                // input passes.
                if(bType == 1){
                    if(rgUnit.getCheckedRadioButtonId() == rbtnKpa.getId()){
                        if(inputValue>b1){
                            valid = true;
                        }else{
                            etInput.setError("The input is invalid");
                        }
                    }else if(rgUnit.getCheckedRadioButtonId() == rbtnMmhg.getId()){
                        if(inputValue>b2){
                            valid = true;
                        }else{
                            etInput.setError("The input is invalid");
                        }
                    }else{
                        valid = true;
                    }
                }else if(bType == 2){
                    if(rgUnit.getCheckedRadioButtonId() == rbtnKpa.getId()){
                        if(inputValue<b1){
                            valid = true;
                        }else{
                            etInput.setError("The input is invalid");
                        }
                    }else if(rgUnit.getCheckedRadioButtonId() == rbtnMmhg.getId()){
                        if(inputValue<b2){
                            valid = true;
                        }else{
                            etInput.setError("The input is invalid");
                        }
                    }else{
                        valid = true;
                    }
                }else if(bType == 3){
                    // bType 3 and 4 ignore the unit and use b3: type 3 accepts values above it,
                    // type 4 values below it.
                    if(!(inputValue<=b3)){
                        valid = true;
                    }else{
                        etInput.setError("The input is invalid");
                    }
                }else if(bType ==4){
                    if(!(inputValue>=b3)){
                        valid = true;
                    }else{
                        etInput.setError("The input is invalid");
                    }

                }else{
                    valid = true;
                }
            }catch ( java.lang.NumberFormatException ex){
                etInput.setError("The input is not number");
            }

        }else{
            etInput.setError("The input is empty");
        }


        // The checked unit picks the equation pair; with no unit checked both stay null.
        if(rgUnit.getCheckedRadioButtonId() == rbtnKpa.getId()){
            equationStr1 = equation1;
            equationStr2 = equation3;
        }else if (rgUnit.getCheckedRadioButtonId() == rbtnMmhg.getId()){
            equationStr1 = equation2;
            equationStr2 = equation4;
        }

        if(valid){
            float ansValue1 = 0;
            float ansValue2 = 0;

            if(numOfAns >=1 ){
                if(equationStr1 != null){
                    // Every occurrence of variableName is replaced by the float's text. For
                    // example, with name x and input 7.5, x*2+1 becomes 7.5*2+1, which evaluates
                    // to 16.0.
                    equationStr1 = equationStr1.replace(variableName,""+inputValue);
                }

                // A fresh Interpreter starts with no variables, so result cannot carry over from
                // another evaluation; an evaluation error is only logged, leaving the answer at 0.
                Interpreter interpreter = new Interpreter();
                try {
                    interpreter.eval("result = " + equationStr1);
                    // get returns an Object, so the value goes through its text form to become a
                    // float.
                    ansValue1 = Float.parseFloat(interpreter.get("result").toString());
                } catch (EvalError evalError) {
                    Log.e("startCal", evalError.toString());
                }
            }

            if(numOfAns >=2 ){
                if(equationStr2 != null){
                    equationStr2 = equationStr2.replace(variableName,""+inputValue);
                }

                Interpreter interpreter = new Interpreter();
                try {
                    interpreter.eval("result = " + equationStr2);
                    ansValue2 = Float.parseFloat(interpreter.get("result").toString());
                } catch (EvalError evalError) {
                    Log.e("startCal", evalError.toString());
                }
            }

            // typeOfBound 1 sets a floor: results at or below boundValue become boundValue. Both
            // values are clamped even when only the first is shown.
            if(typeOfBound == 1){
                if(ansValue1 <= boundValue){
                    ansValue1 = boundValue;
                }

                if(ansValue2 <= boundValue){
                    ansValue2 = boundValue;
                }
            }
            // typeOfBound 2 caps results at boundValue; for example, 16.0 with boundValue 10 is
            // shown as 10.00.
            if(typeOfBound == 2){
                if(ansValue1 >= boundValue){
                    ansValue1 = boundValue;
                }

                if(ansValue2 >= boundValue){
                    ansValue2 = boundValue;
                }
            }

            // typeOfBound 3 caps like type 2 but uses boundValue for kPa and boundValue2
            // otherwise.
            if(typeOfBound == 3){

                float bound = 0;
                if(kpaChecked){
                    bound = boundValue;
                }else{
                    bound = boundValue2;
                }

                if(ansValue1 >= bound){
                    ansValue1 = bound;
                }

                if(ansValue2 >= bound){
                    ansValue2 = bound;
                }
            }

            // numOfAns 1 shows one value with two decimals; any other count shows ansValue1 to
            // ansValue2.
            if(numOfAns == 1){
                answerDesc.setText(String.format(Locale.US, "%.2f",
                        ansValue1));
            }else{
                answerDesc.setText(String.format(Locale.US, "%.2f to %.2f",
                        ansValue1, ansValue2));
            }

            callAnswer.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the now-visible answer has been laid out,
            // letting the scroll reach it.
            mScrollView.post(CalculateActivity.this::scrollToBottom);
        }else{
            callAnswer.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculate);

        Intent intent = getIntent();
        String desc = intent.getStringExtra("title");
        String fid = intent.getStringExtra("fid");

        setTitle(desc);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        title = (TextView) findViewById(R.id.tvTitle);
        questionDesc = (TextView) findViewById(R.id.caQuestionDesc);
        inputDesc = (TextView) findViewById(R.id.caInputDesc);
        tvRange = (TextView) findViewById(R.id.caTvRange);
        ansDesc = (TextView) findViewById(R.id.caAnsDesc);
        ansDesc2 = (TextView) findViewById(R.id.caAnsDesc2);
        answerDesc = (TextView) findViewById(R.id.tvAnswer);
        etInput = (EditText) findViewById(R.id.caEtInput);
        rgUnit = (RadioGroup) findViewById(R.id.caRgUnit);
        rbtnKpa = (RadioButton) findViewById(R.id.caRbtnKpa);
        rbtnMmhg = (RadioButton) findViewById(R.id.caRbtnMmhg);
        btnCalculate = (Button) findViewById(R.id.caBtnCalculate);
        callAnswer = (LinearLayout) findViewById(R.id.callAnswer);

        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        title.setText(desc);


        // The calculator must be loaded before the range text below, which reads bType and b1 to
        // b3.
        String id = findCalculatorId(fid);
        loadCalculator(id);

        // Hidden until calculate produces a valid result.
        callAnswer.setVisibility(View.GONE);


        // The range hint is built from bType. For example, bType 1 with b1 = 8 and b2 = 60 gives
        // >8.0 kPa and >60.0 mmHg. bType 3 or 4 gives the same mmol/l text for both units, and
        // other values leave both empty.
        if(bType == 1 || bType == 3){
            rangeTextKPa += ">";
            rangeTextmmHg += ">";
        }

        if(bType == 2 || bType == 4){
            rangeTextKPa += "<";
            rangeTextmmHg += "<";
        }

        if(bType == 1 || bType == 2){
            rangeTextKPa += ""+b1+" kPa";
            rangeTextmmHg += ""+b2+" mmHg";
        }

        if(bType == 3 || bType ==4){
            rangeTextKPa += ""+b3+" mmol/l";
            rangeTextmmHg += ""+b3+" mmol/l";
        }

        // The listener is set before kPa is checked, so that the check can show the kPa range
        // hint.
        rgUnit.setOnCheckedChangeListener(this::onUnitChecked);
        rbtnKpa.setChecked(true);

        etInput.setOnKeyListener(this::onKey);
        btnCalculate.setOnClickListener(this::onClick);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves as back; the item is still passed to the superclass.
        switch(item.getItemId()){
            case android.R.id.home:
                super.onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}

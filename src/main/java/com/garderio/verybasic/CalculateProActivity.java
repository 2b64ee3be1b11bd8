/*
 * Runs a three-step calculator screen. Its formulas and input limits come from one row of a local
 * SQLite table, and the BeanShell interpreter evaluates them. onCreate wires the views, selects
 * kPa and loads row "1" through loadCalculator, which fills the equation, variable-name and bound
 * fields. Step 1 puts two validated inputs into the unit's first formula, evaluates it and fills
 * the step-2 and step-3 answer fields; step 2 puts one more input into the unit's second formula.
 * currentStep and showStep keep one step layout in view at a time, cross-fading between them, and
 * Back walks the steps in reverse.
 */
package com.garderio.verybasic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Html;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.db.DatabaseHelper;

import bsh.EvalError;
import bsh.Interpreter;

import java.util.ArrayList;
import java.util.Locale;

public class CalculateProActivity extends AppCompatActivity {

    public LinearLayout step1Layout, step2Layout, step3Layout;
    public LinearLayout back1Layout, back2Layout;
    public TextView step1Label1, step1Label2, step1Label3;
    public TextView step2ResultLabel,questionDesc;
    public EditText step1Input1, step1Input2, step1Input3, step2Input, step2Answer1, step2Answer2;
    public TextView step3Answer2, step3Answer4, rangeLabel;
    public Button step1CalcButton, step2CalcButton;
    public RadioGroup unitGroup;
    public RadioButton kpaButton, mmhgButton;

    /**
     * Step layouts by step index 0 to 2; showStep and currentStep index into this list.
     */
    public ArrayList<LinearLayout> stepLayouts;
    /**
     * Back bars for steps 1 and 2, so the bar of step n sits at index n - 1; step 0 has none.
     */
    public ArrayList<LinearLayout> backLayouts;
    /**
     * Index of the step the user is on; it is set before each showStep call so the Back key can
     * step back from it.
     */
    public int currentStep = 0;
    /**
     * Formula text after substitution in step 1; each step-1 click resets it from equation1 or
     * equation2, so earlier substitutions never carry over.
     */
    public String currentEquation = "";
    /**
     * Second formula, chosen in step 1 by unit (equation3 or equation4); step 2 substitutes into
     * it, so a step-1 click must set it first.
     */
    public String currentEquation2 = "";
    /**
     * Name in the formula that the second step-1 input replaces; the VAR1 column overwrites it
     * when a row loads.
     */
    public String variableName = "x";
    public String equation1;
    public String equation2;
    public String equation3;
    public String equation4;
    public String var2Name;
    public String var3Name;
    /**
     * Inclusive bounds for the second step-1 input, read from VAR1_UP and VAR1_DOWN; they stay
     * null when the column is empty or holds the text null.
     */
    public Float var1Upper;
    public Float var1Lower;
    /**
     * Inclusive bounds for the third step-1 input when mmHg is chosen; kPa uses a fixed 1 to 20
     * range instead.
     */
    public Float var22Upper;
    public Float var22Lower;

      @Override
      public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculate_pro);
        setTitle(getIntent().getStringExtra("title"));
        if (getSupportActionBar() != null) {
          getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        step1Layout = findViewById(R.id.cp_step1_ll);
        step2Layout = findViewById(R.id.cp_step2_ll);
        step3Layout = findViewById(R.id.cp_step3_ll);
        back1Layout = findViewById(R.id.cp_back1);
        back2Layout = findViewById(R.id.cp_back2);
        step1Label1 = findViewById(R.id.cp_step1_tvVar1);
        step1Label2 = findViewById(R.id.cp_step1_tvVar2);
        step1Label3 = findViewById(R.id.cp_step1_tvVar3);
        step2ResultLabel = findViewById(R.id.cp_step2_ans_tvVar1);
        step1Input1 = findViewById(R.id.cp_step1_etVar1);
        step1Input2 = findViewById(R.id.cp_step1_etVar2);
        step1Input3 = findViewById(R.id.cp_step1_etVar3);
        step2Input = findViewById(R.id.cp_step2_etVar3);
        step2Answer1 = findViewById(R.id.cp_step2_ans_etVar1);
        step2Answer2 = findViewById(R.id.cp_step2_ans_etVar2);
        step3Answer2 = findViewById(R.id.cp_step3_tvAns2);
        step3Answer4 = findViewById(R.id.cp_step3_tvAns4);
        step1CalcButton = findViewById(R.id.cp_step1_BtnCalculate);
        step2CalcButton = findViewById(R.id.cp_step2_BtnCalculate);
        unitGroup = findViewById(R.id.cp_step1_RgUnit);
        kpaButton = findViewById(R.id.cp_step1_RbtnKpa);
        mmhgButton = findViewById(R.id.cp_step1_RbtnMmhg);
        rangeLabel = findViewById(R.id.cp_step1_rangeVar3);
        questionDesc = findViewById(R.id.cp_step1_QuestionDesc);

        // Registered before kpaButton is checked, so the listener fills the range label on first
        // show.
        unitGroup.setOnCheckedChangeListener((radioGroup, i) -> onUnitChanged(radioGroup, i));
        kpaButton.setChecked(true);

        step1Label1.setText(Html.fromHtml(getString(R.string.unit_html_PaO2)));
        step1Label2.setText(Html.fromHtml(getString(R.string.unit_html_FiO2)));
        step1Label3.setText(Html.fromHtml(getString(R.string.unit_html_PaCO2)));
        step2ResultLabel.setText(Html.fromHtml(getString(R.string.unit_html_PAO2)));

        stepLayouts = new ArrayList<LinearLayout>();
        stepLayouts.add(step1Layout);
        stepLayouts.add(step2Layout);
        stepLayouts.add(step3Layout);

        backLayouts = new ArrayList<LinearLayout>();
        backLayouts.add(back1Layout);
        backLayouts.add(back2Layout);

        back1Layout.setOnClickListener(view -> onBackToStep1(view));
        back2Layout.setOnClickListener(view -> onBackToStep2(view));
        step1CalcButton.setOnClickListener(view -> onStep1Calculate(view));
        step1Input3.setOnKeyListener((view, i, keyEvent) -> onStep1KeyDown(view, i, keyEvent));
        step2CalcButton.setOnClickListener(view -> onStep2Calculate(view));
        step2Input.setOnKeyListener((view, i, keyEvent) -> onStep2KeyDown(view, i, keyEvent));

        // currentStep is 0 here; if the first layout is already visible, this only hides the other
        // steps and every back bar, without animating.
        showStep(currentStep);
        this.loadCalculator("1");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Calls the superclass directly, so the Up arrow leaves the screen from any step instead
        // of stepping back like onBackPressed below.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Fills the formula, name and bound fields from the CALCULATOR_PRO_INDEX row whose
     * CALPRO_INDEX equals the given index, and shows its description. With several matching rows
     * the last one wins; with none, the fields keep their current values. A bound is parsed only
     * when its text is non-null, non-empty and not the word null. SQLite errors appear as a long
     * toast, and try-with-resources closes the database.
     */
    public final void loadCalculator(String calculatorIndex) {
        try (SQLiteDatabase db = DatabaseHelper.openLocalDatabase()) {
            Cursor dbCursor = db.rawQuery("Select * from CALCULATOR_PRO_INDEX where CALPRO_INDEX = ?", new String[]{calculatorIndex});

            while (dbCursor.moveToNext()) {
                equation1 = dbCursor.getString(dbCursor.getColumnIndex("EQUATION1"));
                equation2 = dbCursor.getString(dbCursor.getColumnIndex("EQUATION2"));
                equation3 = dbCursor.getString(dbCursor.getColumnIndex("EQUATION3"));
                equation4 = dbCursor.getString(dbCursor.getColumnIndex("EQUATION4"));
                variableName = dbCursor.getString(dbCursor.getColumnIndex("VAR1"));
                var2Name = dbCursor.getString(dbCursor.getColumnIndex("VAR2"));
                var3Name = dbCursor.getString(dbCursor.getColumnIndex("VAR3"));

                String var1Upper_ = dbCursor.getString(dbCursor.getColumnIndex("VAR1_UP"));
                String var1Lower_ = dbCursor.getString(dbCursor.getColumnIndex("VAR1_DOWN"));
                if (var1Upper_ != null && !TextUtils.isEmpty(var1Upper_) && !var1Upper_.equalsIgnoreCase("null")) {
                    var1Upper = Float.parseFloat(var1Upper_);
                }
                if (var1Lower_ != null && !TextUtils.isEmpty(var1Lower_) && !var1Lower_.equalsIgnoreCase("null")) {
                    var1Lower = Float.parseFloat(var1Lower_);
                }

                String var22Upper_ = dbCursor.getString(dbCursor.getColumnIndex("VAR22_UP"));
                String var22Lower_ = dbCursor.getString(dbCursor.getColumnIndex("VAR22_DOWN"));
                if (var22Upper_ != null && !TextUtils.isEmpty(var22Upper_) && !var22Upper_.equalsIgnoreCase("null")) {
                    var22Upper = Float.parseFloat(var22Upper_);
                }
                if (var22Lower_ != null && !TextUtils.isEmpty(var22Lower_) && !var22Lower_.equalsIgnoreCase("null")) {
                    var22Lower = Float.parseFloat(var22Lower_);
                }

                // VAR3 bounds are parsed but their values are not kept
                String var3Upper_ = dbCursor.getString(dbCursor.getColumnIndex("VAR3_UP"));
                String var3Lower_ = dbCursor.getString(dbCursor.getColumnIndex("VAR3_DOWN"));
                if (var3Upper_ != null && !TextUtils.isEmpty(var3Upper_) && !var3Upper_.equalsIgnoreCase("null")) {
                    Float.parseFloat(var3Upper_);
                }
                if (var3Lower_ != null && !TextUtils.isEmpty(var3Lower_) && !var3Lower_.equalsIgnoreCase("null")) {
                    Float.parseFloat(var3Lower_);
                }

                String description = dbCursor.getString(dbCursor.getColumnIndex("EQUATION_DESC"));
                this.questionDesc.setText(description);

            }
            // Closed by hand because only the database is in the try-with-resources header.
            dbCursor.close();
        } catch (SQLiteException error) {
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the animator's current value as alpha to a step layout and, for steps after the
     * first, to that step's back bar at index step - 1.
     */
    private void fadeStep(LinearLayout layout, final int step, ValueAnimator valueAnimator) {
        float progress = (Float) valueAnimator.getAnimatedValue();
        layout.setAlpha(progress);
        if (step > 0) {
            backLayouts.get(step - 1).setAlpha(progress);
        }
    }

    /**
     * Switches the screen to the given step. If its layout is already visible, every other step
     * layout and every back bar is hidden at once. Otherwise the first visible layout is taken as
     * the old step. It and its back bar fade from 1 to 0 over 150 ms, then are hidden and reset to
     * full alpha. The target layout and its back bar then appear at alpha 0 and fade in over 200
     * ms.
     */
    public void showStep(final int step) {
        if (step >= 0 && step <= stepLayouts.size()) {
            if (stepLayouts.get(step).getVisibility() == LinearLayout.VISIBLE) {
                for (int i = 0; i < stepLayouts.size(); i++) {
                    if (i != step) {
                        stepLayouts.get(i).setVisibility(LinearLayout.GONE);
                    }
                    if (i > 0) {
                        backLayouts.get(i - 1).setVisibility(LinearLayout.GONE);
                    }
                }
            } else {
                final LinearLayout layout = stepLayouts.get(step);
                int visibleStep = -1;

                for (int i = 0; i < stepLayouts.size(); i++) {
                    if (stepLayouts.get(i).getVisibility() == LinearLayout.VISIBLE) {
                        visibleStep = i;
                        break;
                    }
                }

                final int prevStep = visibleStep;
                // Expects one step layout to be visible here; its index also selects which back
                // bar fades with it.
                final LinearLayout oldLayout = stepLayouts.get(prevStep);
                ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        fadeStep(oldLayout, prevStep, valueAnimator);
                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        oldLayout.setVisibility(LinearLayout.GONE);
                        // Alpha is reset while hidden, so the layout is at full opacity if a later
                        // showStep makes it visible without animating.
                        oldLayout.setAlpha(1.0f);
                        if (prevStep > 0) {
                            backLayouts.get(prevStep - 1).setVisibility(LinearLayout.GONE);
                            backLayouts.get(prevStep - 1).setAlpha(1.0f);
                        }

                        // Set to 0 before it becomes visible, so the new step does not flash at
                        // full opacity before the fade-in starts.
                        layout.setAlpha(0.0f);
                        layout.setVisibility(LinearLayout.VISIBLE);
                        if (step > 0) {
                            backLayouts.get(step - 1).setAlpha(0.0f);
                            backLayouts.get(step - 1).setVisibility(LinearLayout.VISIBLE);
                        }

                        ValueAnimator fadeInAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                        fadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                fadeStep(layout, step, valueAnimator);
                            }
                        });
                        fadeInAnimator.setDuration(200);
                        fadeInAnimator.start();
                    }
                });
                animator.setDuration(150);
                animator.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back one layout, e.g. from step 2 to step 1; only at step 0 does Back leave the
        // activity.
        if (currentStep > 0) {
            currentStep--;
            showStep(currentStep);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Updates the range hint for the third step-1 input. The kPa text matches the fixed 1 to 20
     * bounds used in onStep1Calculate. The mmHg text is fixed, while the bounds it is checked
     * against come from VAR22_UP and VAR22_DOWN.
     */
    private void onUnitChanged(RadioGroup radioGroup, int i) {
        if (i == kpaButton.getId())
            this.rangeLabel.setText("1 - 20 kPa");
        if (i == mmhgButton.getId())
            this.rangeLabel.setText("7.5 - 150 mmHg");
    }

    private void onBackToStep1(View view) {
        currentStep = 0;
        showStep(currentStep);
    }

    private void onBackToStep2(View view) {
        currentStep = 1;
        showStep(currentStep);
    }

    /**
     * Validates the three step-1 inputs, puts the second and third into the formula for the
     * checked unit, evaluates it and moves to step 2. Every input is checked before deciding, so
     * all invalid fields show an error at once, and any error keeps the user on step 1.
     */
    private void onStep1Calculate(View view) {
        Interpreter interpreter = new Interpreter();
        boolean dataIsValid = true;
        float var3Up = 0.0f;
        float var3Down = 0.0f;

        // kPa picks the first and third formulas with a fixed 1 to 20 range for the third input;
        // mmHg picks the second and fourth with the loaded VAR22 bounds.
        if (unitGroup.getCheckedRadioButtonId() == kpaButton.getId()) {
            currentEquation = this.equation1;
            currentEquation2 = this.equation3;
            var3Up = 20.0f;
            var3Down = 1.0f;
        } else if (unitGroup.getCheckedRadioButtonId() == mmhgButton.getId()) {
            currentEquation = this.equation2;
            currentEquation2 = this.equation4;
            var3Up = var22Upper;
            var3Down = var22Lower;
        }

        // Validate the input 1
        try {
            // The first input is only checked to be a number; it is never substituted, but it is
            // subtracted from the result below.
            Float.parseFloat(step1Input1.getText().toString());
        } catch (NumberFormatException err) {
            step1Input1.setError("The input is not number");
            dataIsValid = false;
        }

        // if empty
        if (TextUtils.isEmpty(step1Input1.getText().toString())) {
            step1Input1.setError("The input is empty");
            dataIsValid = false;
        }

        // Validate the input 2
        if (step1Input2.getText().toString().equalsIgnoreCase(".") || step1Input2.getText().toString().equalsIgnoreCase("-") || step1Input2.getText().toString().equalsIgnoreCase("-.")) {
            step1Input2.setError("The input is invalid");
            dataIsValid = false;
        }

        // if empty
        if (!TextUtils.isEmpty(step1Input2.getText().toString())) {
            try {
                // check range
                Float fio2 = Float.parseFloat(step1Input2.getText().toString());
                // Bounds are inclusive: with bounds 1 and 5, both 1 and 5 pass and 5.01 fails.
                // String.replace then puts the text exactly as typed in place of every literal
                // occurrence of variableName.
                if (fio2 <= var1Upper && fio2 >= var1Lower) {
                    currentEquation = currentEquation.replace(variableName, step1Input2.getText().toString());
                } else {
                    step1Input2.setError("The input is invalid");
                    dataIsValid = false;
                }
            } catch (NumberFormatException err) {
                step1Input2.setError("The input is not number");
                dataIsValid = false;
            }
        } else {
            step1Input2.setError("The input is empty");
            dataIsValid = false;
        }

        // Validate the input 3
        if (!TextUtils.isEmpty(step1Input3.getText().toString())) {
            try {
                Float paco2 = Float.parseFloat(step1Input3.getText().toString());
                if (paco2 <= var3Up && paco2 >= var3Down) {
                    // The third input replaces every literal occurrence of var2Name in the
                    // formula, which already holds the second input.
                    currentEquation = this.currentEquation.replace(this.var2Name, step1Input3.getText().toString());
                } else {
                    step1Input3.setError("The input is invalid");
                    dataIsValid = false;
                }
            } catch (NumberFormatException err) {
                step1Input3.setError("The input is not number");
                dataIsValid = false;
            }
        } else {
            step1Input3.setError("The input is empty");
            dataIsValid = false;
        }

        if (dataIsValid) {
            hideKeyboard();

            try {
                // BeanShell assigns the formula's value to result; the cast below needs that value
                // to be a boxed Double.
                interpreter.eval("result = " + currentEquation);
                step2Answer1.setText(String.format(Locale.US, "%.2f", (double) interpreter.get("result")));

                // Show the difference to input 1 in step 2 and step 3
                Float difference = Float.parseFloat(interpreter.get("result").toString()) - Float.parseFloat(step1Input1.getText().toString());
                step2Answer2.setText(String.format(Locale.US, "%.2f", difference));
                step3Answer2.setText(String.format(Locale.US, "%.2f", difference));
            } catch (EvalError err) {
                // An evaluation error is only logged; the screen still moves to step 2, and the
                // answer fields are not set by this click.
                Log.e("step1 click", err.toString());
            }

            currentStep = 1;
            showStep(currentStep);
        }
    }
    /**
     * Turns Enter key events on the third step-1 field into a Calculate click and consumes them;
     * other keys return false for default handling.
     */
    private boolean onStep1KeyDown(View view, int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_ENTER) {
            step1CalcButton.performClick();
            return true;
        }
        return false;
    }

    /**
     * Checks only that the step-2 input is not empty. It puts that text in place of var3Name in
     * the second formula chosen in step 1, evaluates it into the step-3 answer field and moves to
     * step 3. As in step 1, an evaluation error is logged and the step still moves on.
     */
    private void onStep2Calculate(View view) {
        Interpreter interpreter = new Interpreter();
        boolean dataIsValid = false;
        String equation = "";

        if (!TextUtils.isEmpty(step2Input.getText().toString())) {
            dataIsValid = true;
            equation = currentEquation2.replace(var3Name, step2Input.getText().toString());
        } else {
            dataIsValid = false;
            step2Input.setError("The input is empty");
        }

        if (dataIsValid) {
            hideKeyboard();
            try {
                interpreter.eval("result = " + equation);
                step3Answer4.setText(String.format(Locale.US, "%.2f", (double) interpreter.get("result")));
            } catch (EvalError err) {
                Log.e("step2 click", err.toString());
            }

            currentStep = 2;
            showStep(currentStep);
        }
    }

    /**
     * Same Enter handling as onStep1KeyDown, for the step-2 field and its Calculate button.
     */
    private boolean onStep2KeyDown(View view, int i, KeyEvent keyEvent) {
        if (i == KeyEvent.KEYCODE_ENTER) {
            step2CalcButton.performClick();
            return true;
        }
        return false;
    }

    /**
     * Hides the soft keyboard using the focused view's window token; with no focused view, nothing
     * happens.
     */
    public final void hideKeyboard() {
        View view = this.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

/*
 * Exercises the three calculator screens on the sample material. The plain calculator is checked
 * for its input errors, its range label and its answers in each unit. It is then reopened after
 * the test rewrites the bound columns of CALCULATORINDEX, to reach BTYPE 1, 2 and 4 and
 * TYPEOFBOUND 1 to 3. The score calculator's total is checked as spinners change, and the step
 * calculator is walked through validation, two computed steps and going back.
 */
package com.garderio.verybasic;

import static com.garderio.verybasic.BrowseTest.browse;
import static com.garderio.verybasic.BrowseTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import app.db.DatabaseHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /** Types the input, taps Calculate and returns the answer shown, or the input's error. */
    private static String calculate(CalculateActivity calc, String input) {
        // The old error is cleared first, so a stale message from the previous call is never
        // returned.
        calc.etInput.setError(null);
        calc.etInput.setText(input);
        calc.btnCalculate.performClick();
        // A visible callAnswer means a result was shown; otherwise the input's error is returned,
        // as "null" if there is none.
        if (calc.callAnswer.getVisibility() == View.VISIBLE) {
            return calc.answerDesc.getText().toString();
        }
        return String.valueOf(calc.etInput.getError());
    }

    private static CalculateActivity openCalculator(Intent intent, String... rowChange) {
        if (rowChange.length > 0) {
            try (SQLiteDatabase db = DatabaseHelper.openLocalDatabase()) {
                // The update rewrites every CALCULATORINDEX row with the eight values in column
                // order, and the activity is built afterwards so that it reads them.
                db.execSQL("update CALCULATORINDEX set NUMOFANS = ?, TYPEOFBOUND = ?, BOUNDVALUE = ?, BOUNDVALUE2 = ?,"
                        + " BTYPE = ?, BVALUE1 = ?, BVALUE2 = ?, BVALUE3 = ?", rowChange);
            }
        }
        return Robolectric.buildActivity(CalculateActivity.class, intent).setup().get();
    }

    @Test
    public void theCalculatorRefusesBadInputAndShowsTheRangeForTheCheckedUnit() throws Exception {
        CalculateActivity calc = openCalculator(open(browse(4), "Expected PaCO2"));
        assertEquals("Expected PaCO2", calc.title.getText().toString());
        assertEquals("Expected PaCO2 in metabolic acidosis (Winter's formula)", calc.questionDesc.getText().toString());
        assertEquals("Bicarbonate (mmol/l)", calc.inputDesc.getText().toString());
        assertEquals(">0.0 mmol/l", calc.tvRange.getText().toString());

        assertEquals("The input is empty", calculate(calc, ""));
        assertEquals("The input is not number", calculate(calc, "-"));
        assertEquals("The input is invalid", calculate(calc, "0"));
        // 24 gives 42 to 46 mmHg (1.5 × 24 + 8, plus or minus 2), and in kPa those values divided
        // by 7.5, which is 5.60 to 6.13.
        assertEquals("5.60 to 6.13", calculate(calc, "24"));
        calc.rbtnMmhg.setChecked(true);
        // The range belongs to the bicarbonate input in mmol/l, so switching the answer unit
        // leaves it unchanged.
        assertEquals(">0.0 mmol/l", calc.tvRange.getText().toString());
        assertEquals("42.00 to 46.00", calculate(calc, "24"));
    }

    @Test
    public void boundTypesCheckTheInputAndBoundsClampTheAnswers() throws Exception {
        Intent intent = open(browse(4), "Expected PaCO2");
        // bType 1: above 2 kPa or 15 mmHg; one answer, raised to at least 43
        CalculateActivity calc = openCalculator(intent, "1", "1", "43", "", "1", "2", "15", "");
        assertEquals(">2.0 kPa", calc.tvRange.getText().toString());
        // The bound is strict: an input of exactly 2 is refused.
        assertEquals("The input is invalid", calculate(calc, "2"));
        assertEquals("43.00", calculate(calc, "2.5"));
        calc.rbtnMmhg.setChecked(true);
        assertEquals(">15.0 mmHg", calc.tvRange.getText().toString());
        assertEquals("The input is invalid", calculate(calc, "10"));
        assertEquals("43.00", calculate(calc, "24"));
        // 25 gives 43.50, which is above the floor of 43, so it is shown as computed.
        assertEquals("43.50", calculate(calc, "25"));

        // bType 2: below; two answers capped at 44
        calc = openCalculator(intent, "2", "2", "44", "", "2", "30", "40", "");
        calc.rbtnMmhg.setChecked(true);
        assertEquals("<40.0 mmHg", calc.tvRange.getText().toString());
        // The below bound is strict as well, so 40 is refused; 24 gives 42 to 46, and the upper
        // answer is capped at 44.
        assertEquals("The input is invalid", calculate(calc, "40"));
        assertEquals("42.00 to 44.00", calculate(calc, "24"));

        // bType 4: below b3 whatever the unit; bound type 3 caps with BOUNDVALUE while kPa is checked, else BOUNDVALUE2
        calc = openCalculator(intent, "2", "3", "6", "45", "4", "", "", "30");
        assertEquals("<30.0 mmol/l", calc.tvRange.getText().toString());
        assertEquals("The input is invalid", calculate(calc, "30"));
        // With kPa checked, 5.60 to 6.13 is capped at BOUNDVALUE 6, which gives 6.00; in mmHg, 42
        // to 46 is capped at BOUNDVALUE2 45.
        assertEquals("5.60 to 6.00", calculate(calc, "24"));
        calc.rbtnMmhg.setChecked(true);
        assertEquals("42.00 to 45.00", calculate(calc, "24"));
    }

    @Test
    public void theScoreCalculatorTotalsTheThreeSelections() throws Exception {
        Calculate2GCSActivity gcs = Robolectric.buildActivity(Calculate2GCSActivity.class,
                open(browse(4), "Glasgow Coma Scale")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, gcs.spinner1.getCount());
        assertEquals(5, gcs.spinner2.getCount());
        assertEquals(6, gcs.spinner3.getCount());
        assertEquals("Eyes open spontaneously", gcs.spinner1.getSelectedItem());
        // The first item of each spinner scores its spinner's count, so the default selections
        // give 4 + 5 + 6 = 15.
        assertEquals("15", gcs.answerText.getText().toString());

        gcs.spinner1.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Index i scores count − i, so index 3 of the first spinner gives 1 and the total drops
        // from 15 to 12.
        assertEquals("12", gcs.answerText.getText().toString());
        gcs.spinner3.setSelection(4);
        gcs.spinner2.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 of the second spinner gives 4 and index 4 of the third gives 2, so the total is
        // 1 + 4 + 2 = 7.
        assertEquals("7", gcs.answerText.getText().toString());
    }

    /**
     * Clicks the button, then advances the looper by 500 ms so that delayed switches between step
     * layouts have run.
     */
    private static void step(CalculateProActivity pro, View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The input's error as text, or "null" when it has none.
     */
    private static String error(EditText input) {
        return String.valueOf(input.getError());
    }

    @Test
    public void theStepCalculatorValidatesComputesTwoStepsAndGoesBack() throws Exception {
        CalculateProActivity pro = Robolectric.buildActivity(CalculateProActivity.class,
                open(browse(4), "A-a gradient")).setup().get();
        assertEquals("Alveolar-arterial oxygen gradient", pro.questionDesc.getText().toString());
        assertEquals("1 - 20 kPa", pro.rangeLabel.getText().toString());
        pro.mmhgButton.setChecked(true);
        // The mmHg range is the kPa range times 7.5: 1–20 kPa becomes 7.5–150 mmHg. The test then
        // switches back so the inputs below are read in kPa.
        assertEquals("7.5 - 150 mmHg", pro.rangeLabel.getText().toString());
        pro.kpaButton.setChecked(true);

        step(pro, pro.step1CalcButton);
        // All three inputs report their errors at once, so validation does not stop at the first
        // failure.
        assertEquals("The input is empty", error(pro.step1Input1));
        assertEquals("The input is empty", error(pro.step1Input2));
        assertEquals("The input is empty", error(pro.step1Input3));
        pro.step1Input1.setText("10");
        pro.step1Input2.setText("1.5");
        pro.step1Input3.setText("25");
        step(pro, pro.step1CalcButton);
        // 1.5 and 0.25 are out of range for the second and third inputs while 10 passes the first,
        // and the screen stays on step 1.
        assertEquals("The input is invalid", error(pro.step1Input2));
        assertEquals("The input is invalid", error(pro.step1Input3));
        assertEquals(View.VISIBLE, pro.step1Layout.getVisibility());
        assertEquals(View.GONE, pro.step2Layout.getVisibility());

        pro.step1Input2.setText("0.21");
        pro.step1Input3.setText("5");
        step(pro, pro.step1CalcButton);
        assertEquals(View.GONE, pro.step1Layout.getVisibility());
        assertEquals(View.VISIBLE, pro.step2Layout.getVisibility());
        assertEquals("13.70", pro.step2Answer1.getText().toString());
        // The second answer is the first answer minus the first input: 13.70 − 10 = 3.70.
        assertEquals("3.70", pro.step2Answer2.getText().toString());

        step(pro, pro.step2CalcButton);
        assertEquals("The input is empty", error(pro.step2Input));
        pro.step2Input.setText("40");
        step(pro, pro.step2CalcButton);
        assertEquals(View.VISIBLE, pro.step3Layout.getVisibility());
        assertEquals("1.86", pro.step3Answer4.getText().toString());
        // Step 3 repeats step 2's 3.70 next to its new answer.
        assertEquals("3.70", pro.step3Answer2.getText().toString());

        // Going back moves one step at a time: onBackPressed goes from step 3 to step 2, and
        // back1Layout goes from step 2 to step 1.
        pro.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, pro.step2Layout.getVisibility());
        assertEquals(View.GONE, pro.step3Layout.getVisibility());
        step(pro, pro.back1Layout);
        assertEquals(View.VISIBLE, pro.step1Layout.getVisibility());
        assertEquals(View.GONE, pro.step2Layout.getVisibility());
    }
}

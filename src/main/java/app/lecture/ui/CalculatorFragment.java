/*
 * Restricts the lecture list to FILETYPE_INDEX 4 to 6, the three calculator labels, each still
 * subject to calculatorLevelLimit in loadCategories.
 */
package app.lecture.ui;

import android.os.Bundle;

import com.garderio.verybasic.R;

public class CalculatorFragment extends LectureListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        filterClause = "and (FILETYPE_INDEX = '4' or FILETYPE_INDEX = '5' or FILETYPE_INDEX = '6') ";
        iconResId = R.drawable.ic_calculator_normal;
        super.onCreate(savedInstanceState);
    }
}

/*
 * Restricts the lecture list to FILETYPE_INDEX '2' (the Algorithm label), setting both fields
 * before super.onCreate so that onCreateView sees them.
 */
package app.lecture.ui;

import android.os.Bundle;

import com.garderio.verybasic.R;

public class AlgorithmFragment extends LectureListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        filterClause = "and FILETYPE_INDEX = '2' ";
        iconResId = R.drawable.ic_algorithm_normal;
        super.onCreate(savedInstanceState);
    }

}

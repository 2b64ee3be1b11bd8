/*
 * Restricts the lecture list to FILETYPE_INDEX '1', the Quick Ref. label that onChildClick opens
 * in ViewPdfActivity.
 */
package app.lecture.ui;

import android.os.Bundle;

import com.garderio.verybasic.R;

public class QuickRefFragment extends LectureListFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        filterClause = "and FILETYPE_INDEX = '1' ";
        iconResId = R.drawable.ic_quick_ref_normal;
        super.onCreate(savedInstanceState);
    }
}

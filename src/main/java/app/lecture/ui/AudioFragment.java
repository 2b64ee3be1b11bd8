/*
 * Restricts the lecture list to FILETYPE_INDEX '3', the Audio label opened by PlaySoundActivity,
 * with the audio placeholder icon.
 */
package app.lecture.ui;

import android.os.Bundle;

import com.garderio.verybasic.R;

public class AudioFragment extends LectureListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        filterClause = "and FILETYPE_INDEX = '3' ";
        iconResId = R.drawable.ic_audio_normal;
        super.onCreate(savedInstanceState);
    }
}

/*
 * Drives the flowchart screen through Robolectric on the sample material that BrowseTest puts in
 * place. The first test opens "Adult choking" from the Algorithm tab, clicks choices, and checks
 * the transcript built in upperLayout, which buttons show, the back button and the audio player's
 * state. settle advances the main looper after each step so that delayed work has run before the
 * asserts. The second test edits the flowchart row before the screen is built, to reach the
 * five-choice case.
 */
package com.garderio.verybasic;

import static com.garderio.verybasic.BrowseTest.browse;
import static com.garderio.verybasic.BrowseTest.open;
import static com.garderio.verybasic.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import app.core.AppConfig;
import app.db.DatabaseHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlgorithmTest {

    /**
     * Advances the main looper's clock by 500 ms and runs everything queued or delayed within that
     * span; a plain idle would leave the delayed posts pending.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void choicesAddStepsBackRemovesThemAndTheFileButtonOpensTheLinkedItem() throws Exception {
        Intent intent = open(browse(2), "Adult choking");
        // Registers a 3000 ms duration for this path so the shadow media player can prepare and
        // play it; the shadow player has no media info for a source that is not registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppConfig.dataDirectory + "f1.mp3"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<AlgorithmActivity> screen = Robolectric.buildActivity(AlgorithmActivity.class, intent).setup();
        AlgorithmActivity chart = screen.get();
        settle();
        // The expected transcripts build on each other: each step appends the chosen answer and
        // the next node's lines to the previous transcript.
        String first = "Choking adult\nIs the cough effective?\n";
        assertEquals(first, texts(chart.upperLayout));
        assertEquals("Yes No", chart.choiceButton1.getText() + " " + chart.choiceButton2.getText());
        assertEquals(View.GONE, chart.choiceButton3.getVisibility());
        assertEquals(View.INVISIBLE, chart.fileButton.getVisibility());
        assertFalse(chart.backButton.isEnabled());
        assertTrue(chart.mediaPlayer.isPlaying());

        chart.choiceButton2.performClick();
        settle();
        String second = first + "No\nSevere obstruction\nUp to 5 back blows, then up to 5 abdominal thrusts.\n";
        assertEquals(second, texts(chart.upperLayout));
        assertEquals("Relieved Unconscious", chart.choiceButton1.getText() + " " + chart.choiceButton2.getText());
        assertTrue(chart.backButton.isEnabled());
        // Audio plays on the first question only, so moving to the next node is expected to stop
        // it.
        assertFalse(chart.mediaPlayer.isPlaying());

        chart.choiceButton2.performClick();
        settle();
        assertEquals(second + "Unconscious\nStart CPR & call for a defibrillator.\n", texts(chart.upperLayout));
        // At an end node with no choices, button 1 is expected to stay INVISIBLE while button 2 is
        // GONE, and the file button appears.
        assertEquals(View.INVISIBLE, chart.choiceButton1.getVisibility());
        assertEquals(View.GONE, chart.choiceButton2.getVisibility());
        assertEquals(View.VISIBLE, chart.fileButton.getVisibility());
        chart.fileButton.performClick();
        // The file button is expected to start ViewPdfActivity for fid 102, which BrowseTest's
        // table lists as Defibrillation energy.
        Intent linked = shadowOf(chart).getNextStartedActivity();
        assertEquals(ViewPdfActivity.class.getName(), linked.getComponent().getClassName());
        assertEquals("102", linked.getStringExtra("fid"));

        chart.backButton.performClick();
        settle();
        assertEquals(second, texts(chart.upperLayout));
        // Back removes the last step's views: the child count drops to three here and to one after
        // the next back, which leaves only the first question.
        assertEquals(3, chart.upperLayout.getChildCount());
        // onBackPressed acts like the back button while steps remain; only at the first question
        // does it finish the activity, as checked further down.
        chart.onBackPressed();
        settle();
        assertEquals(first, texts(chart.upperLayout));
        assertEquals(1, chart.upperLayout.getChildCount());
        assertFalse(chart.backButton.isEnabled());
        assertTrue(chart.mediaPlayer.isPlaying());

        chart.choiceButton1.performClick();
        settle();
        assertEquals(first + "Yes\nEncourage coughing.\nWatch for deterioration.\n", texts(chart.upperLayout));
        chart.onBackPressed();
        settle();
        chart.onBackPressed();
        assertTrue(chart.isFinishing());
        // Tearing the screen down is expected to release the player, which leaves its shadow in
        // state END.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(chart.mediaPlayer).getState());
    }

    @Test
    public void aQuestionWithFiveChoicesShowsFiveButtons() throws Exception {
        Intent intent = open(browse(2), "Adult choking");
        try (SQLiteDatabase db = DatabaseHelper.openLocalDatabase()) {
            // The update runs before the activity is built, so the screen reads the five-choice
            // row when it loads the question it shows first.
            db.execSQL("update FLOWCHARTINDEX set CHOICE3 = 'Maybe', CHOICE4 = 'Later', CHOICE5 = 'Never', NUMBEROFCHOICE = '5' where FC_INDEX = '1'");
        }

        AlgorithmActivity chart = Robolectric.buildActivity(AlgorithmActivity.class, intent).setup().get();

        // Every button in choiceButtons is expected to be visible, while the sixth button stays
        // INVISIBLE.
        for (Button choice : chart.choiceButtons) {
            assertEquals(View.VISIBLE, choice.getVisibility());
        }
        assertEquals("Never", chart.choiceButton5.getText().toString());
        assertEquals(View.INVISIBLE, chart.choiceButton6.getVisibility());
    }
}

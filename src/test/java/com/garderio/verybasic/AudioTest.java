/*
 * Checks the sound player screen on the sample "Heart sounds: normal" item. The first test checks
 * that the track opens paused with a 0:20 total, that the play button toggles playing and its
 * icon, that forward and back move by 5 seconds and stop at the ends, and that the seek bar maps
 * its progress to a position. The second test swaps in a fid with no file, then checks the alert
 * and that its OK button closes the screen.
 */
package com.garderio.verybasic;

import static com.garderio.verybasic.BrowseTest.browse;
import static com.garderio.verybasic.BrowseTest.open;
import static com.garderio.verybasic.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.core.AppConfig;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * Reads back which drawable resource the play button last received, so the icon can be checked
     * without comparing bitmaps.
     */
    private static int icon(PlaySoundActivity player) {
        return shadowOf(player.playButton.getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the view with the given id, runs the posted work, then returns the position in ms so
     * each seek step can be asserted in one line.
     */
    private static int press(PlaySoundActivity player, int id) {
        player.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return player.mediaPlayer.getCurrentPosition();
    }

    @Test
    public void theTrackOpensPausedAndPlaysPausesMovesAndSeeks() throws Exception {
        Intent intent = open(browse(3), "Heart sounds: normal");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + AppConfig.dataDirectory + "104.mp3"),
                new ShadowMediaPlayer.MediaInfo(20000, 0));
        PlaySoundActivity player = Robolectric.buildActivity(PlaySoundActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("Heart sounds: normal", player.getTitle());
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_play, icon(player));
        assertEquals("0:00", player.currentDurationLabel.getText().toString());
        assertEquals("0:20", player.totalDurationLabel.getText().toString());

        press(player, R.id.btnPlay);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_pause, icon(player));
        press(player, R.id.btnPlay);
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_play, icon(player));

        // Forward adds 5000 ms and backward subtracts it, clamped at zero: 0 → 5000 → 10000 → 5000
        // → 0 → 0.
        assertEquals(5000, press(player, R.id.btnForward));
        assertEquals(10000, press(player, R.id.btnForward));
        assertEquals(5000, press(player, R.id.btnBackward));
        assertEquals(0, press(player, R.id.btnBackward));
        assertEquals(0, press(player, R.id.btnBackward));

        player.progressBar.setProgress(90);
        // The listener is called by hand, as it would be at the end of a drag; 90 is expected to
        // land at 18000 ms, which is 90 percent of 20000, shown as 0:18.
        player.onStopTrackingTouch(player.progressBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(18000, player.mediaPlayer.getCurrentPosition());
        assertEquals("0:18", player.currentDurationLabel.getText().toString());
        // From 18000 ms, forward stops at the 20000 ms end rather than going to 23000.
        assertEquals(20000, press(player, R.id.btnForward));
    }

    @Test
    public void aMissingFileSaysSoAndOkCloses() throws Exception {
        // The fid is overridden with 997, and the screen is expected to show the not-found alert
        // for it.
        Intent intent = open(browse(3), "Heart sounds: normal").putExtra("fid", "997");
        PlaySoundActivity player = Robolectric.buildActivity(PlaySoundActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("File not found"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }
}

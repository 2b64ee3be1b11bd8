/*
 * Plays one MP3 from the app data directory, chosen by the "fid" intent extra, with play/pause,
 * five-second skip buttons and a seek bar. onCreate builds a one-entry songsList and loads it
 * through playSong, which resets, prepares and starts the MediaPlayer and then starts
 * updateTimeTask. That task reposts itself on handler every 100 ms to refresh the time labels and
 * the 0–100 progress bar. Dragging the seek bar pauses that loop, seeks, and restarts it. When the
 * track ends it is reloaded paused at the start, and onDestroy releases and nulls the player,
 * which stops the loop and makes the buttons return early.
 */
package com.garderio.verybasic;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.db.TimeFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PlaySoundActivity extends AppCompatActivity implements
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

    public ImageButton playButton;
    public ImageButton forwardButton;
    public ImageButton backwardButton;
    public SeekBar progressBar;
    public TextView songTitleLabel;
    public TextView currentDurationLabel;
    public TextView totalDurationLabel;
    public MediaPlayer mediaPlayer;
    public TimeFormatter songTimeUtils;
    public String songId;

    public int seekForwardTime = 5000; // 5000 milliseconds	
    public int seekBackwardTime = 5000; // 5000 milliseconds	
    /**
     * Index into songsList; onCompletion sets it back to 0 and onActivityResult sets it from the
     * returned extra.
     */
    public int currentSongIndex = 0;
    public Handler handler = new Handler();
    public ArrayList<HashMap<String, String>> songsList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_sound);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        songId = getIntent().getStringExtra("fid");
        setTitle(getIntent().getStringExtra("title"));

        playButton = (ImageButton) findViewById(R.id.btnPlay);
        forwardButton = (ImageButton) findViewById(R.id.btnForward);
        backwardButton = (ImageButton) findViewById(R.id.btnBackward);

        progressBar = (SeekBar) findViewById(R.id.songProgressBar);
        songTitleLabel = (TextView) findViewById(R.id.songTitle);
        songTitleLabel.setVisibility(View.GONE);
        currentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        totalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);

        mediaPlayer = new MediaPlayer();
        songTimeUtils = new TimeFormatter();

        // Listeners
        progressBar.setOnSeekBarChangeListener(this);
        mediaPlayer.setOnCompletionListener(this);

        // The track is located only from the extra, as dataDirectory + songId + ".mp3"; if the
        // file is missing, a non-cancelable dialog appears whose OK button finishes the activity.
        File file = new File(AppConfig.dataDirectory + songId + ".mp3");
        if (file.exists()) {
            HashMap<String, String> song = new HashMap<>();
            // Dropping the last four characters strips ".mp3", so a file named abc.mp3 gets the
            // title "abc".
            song.put("songTitle", file.getName().substring(0, (file.getName().length() - 4)));
            song.put("songPath", "file://" + AppConfig.dataDirectory
                    + songId + ".mp3");
            songsList.add(song);

            if (mediaPlayer != null) {

                // playSong(0) prepares and starts playback so the duration and the progress loop
                // are set up; the immediate pause then leaves the track loaded at its start with
                // the play icon showing.
                playSong(0);
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.btn_play);
            } else {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PlaySoundActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Player cannot be created.");
                builder.setPositiveButton(android.R.string.ok, (di, which) -> onPlayerErrorClick(di, which));
                builder.setCancelable(false);
                builder.create().show();
            }
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PlaySoundActivity.this);
            builder.setTitle("Error");
            builder.setMessage("File not found");
            builder.setPositiveButton(android.R.string.ok, (di, which) -> onFileNotFoundClick(di, which));
            builder.setCancelable(false);
            builder.create().show();
        }


        playButton.setOnClickListener(view -> togglePlayPause(view));

        forwardButton.setOnClickListener(view -> seekForward(view));

        backwardButton.setOnClickListener(view -> seekBackward(view));

    }

    private void onPlayerErrorClick(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void onFileNotFoundClick(DialogInterface dialogInterface, int i) {
        finish();
    }

    /**
     * Decides by the player's live state rather than a stored flag, so after each click the icon
     * matches what the player is doing.
     */
    private void togglePlayPause(View v) {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.btn_play);
            }
        } else {
            // Resume song
            if (mediaPlayer != null) {
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.btn_pause);
            }
        }
    }

    private void seekForward(View v) {
        if (mediaPlayer == null) {
            return;
        }
        // Clamped to the track length: at 58000 ms of a 60000 ms track, 58000 + 5000 exceeds
        // 60000, so it seeks to 60000 instead.
        int currentPosition = mediaPlayer.getCurrentPosition();
        // check if seekForward time is lesser than song duration   	
        if (currentPosition + seekForwardTime <= mediaPlayer.getDuration()) {
            // forward song
            mediaPlayer.seekTo(currentPosition + seekForwardTime);
        } else {
            // forward to end position   	
            mediaPlayer.seekTo(mediaPlayer.getDuration());
        }
    }

    private void seekBackward(View v) {
        if (mediaPlayer == null) {
            return;
        }
        // Clamped at zero: at 3000 ms, 3000 - 5000 is negative, so it seeks to 0.
        int currentPosition = mediaPlayer.getCurrentPosition();
        // check if seekBackward time is greater than 0 sec  
        if (currentPosition - seekBackwardTime >= 0) {
            // backward song  
            mediaPlayer.seekTo(currentPosition - seekBackwardTime);
        } else {
            // backward to starting position  
            mediaPlayer.seekTo(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 100 with extras selects a track; an index past the one-entry list makes
        // songsList.get throw inside playSong, where the exception is caught and logged.
        if (resultCode == 100 && data.getExtras() != null) {
            currentSongIndex = data.getExtras().getInt("songIndex");

            // play selected song            
            playSong(currentSongIndex);
        }
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        // Reloads the first track and pauses it, so finishing returns the player to the start,
        // paused, with the play icon, ready to replay.
        playSong(0);
        currentSongIndex = 0;
        mediaPlayer.pause();
        playButton.setImageResource(R.drawable.btn_play);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the field after release ends updateTimeTask's repost loop and turns the button
        // handlers into early returns.
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts like Back, and the call still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stopping the refresh loop while the thumb is dragged keeps the task from overwriting the
        // position the user is choosing.
        handler.removeCallbacks(updateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(updateTimeTask);
        int totalDuration = mediaPlayer.getDuration();
        // Progress is on the 0–100 scale set in playSong, so songTimeUtils turns that value and
        // the total duration into the millisecond position passed to seekTo.
        int currentPosition = songTimeUtils.percentToMillis(seekBar.getProgress(), totalDuration);

        // forward or backward to certain seconds  
        mediaPlayer.seekTo(currentPosition);

        // update timer progress again  
        updateProgressBar();
    }

    public void playSong(int songIndex) {

        try {
            // reset returns the player to its idle state, which setDataSource requires when a
            // track is already loaded, as on the calls from onCompletion.
            mediaPlayer.reset();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mediaPlayer.setDataSource(songsList.get(songIndex).get("songPath"));
            } else {
                String path = songsList.get(songIndex).get("songPath");
                if (path == null) {
                    throw new Exception();
                } else {
                    path = path.substring(6);
                }

                File file = new File(path);
                // The stream closes when this block ends, after the descriptor has been handed
                // over; a failure here logs and returns before prepare, so the player stays idle
                // and the UI is unchanged.
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    mediaPlayer.setDataSource(inputStream.getFD());
                } catch (Exception e) {
                    Log.e("playSong", e.toString());
                    return;
                }
            }
            // prepare is synchronous, so the duration is known before start and before the
            // progress loop first reads it.
            mediaPlayer.prepare();
            mediaPlayer.start();
            // Displaying Song title
            String songTitle = songsList.get(songIndex).get("songTitle");
            songTitleLabel.setText(songTitle);

            // Changing Button Image to pause image
            playButton.setImageResource(R.drawable.btn_pause);

            // set Progress bar values
            progressBar.setProgress(0);
            // A maximum of 100 makes the bar a percentage scale, matching what updateTimeTask
            // writes and onStopTrackingTouch reads.
            progressBar.setMax(100);

            // Updating progress bar
            updateProgressBar();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            String msg = e.toString();
            Log.e("Play song", msg);
        } catch (Exception e) {
            String msg = e.toString();
            Log.e("Play song", msg);
        }
    }

    public void updateProgressBar() {
        // Only schedules the first run; updateTimeTask reposts itself after that.
        handler.postDelayed(updateTimeTask, 100);
    }


    public Runnable updateTimeTask = new Runnable() {
        public void run() {
            // This check is the loop's exit: once onDestroy nulls the player, the task returns
            // without reposting.
            if (mediaPlayer == null) return;
            long totalDuration = mediaPlayer.getDuration();
            long currentDuration = mediaPlayer.getCurrentPosition();

            // Displaying Total Duration time
            totalDurationLabel.setText(songTimeUtils.formatDuration(totalDuration));
            // Displaying time completed playing
            currentDurationLabel.setText(songTimeUtils.formatDuration(currentDuration));

            // Updating progress bar
            int progress = (songTimeUtils.percentage(currentDuration, totalDuration));
            // The value from songTimeUtils.percentage is written into the 0–100 range that
            // playSong set on the bar.
            progressBar.setProgress(progress);
            // Running this task again after 100 milliseconds
            handler.postDelayed(this, 100);
        }
    };

}

/*
 * Plays the video named by the intent's "video_url" extra, first looking for a copy in the app's
 * private "media_vault" directory and otherwise downloading it there through MediaDownloader
 * before playing it. Once the VideoView is prepared, one main-thread Handler runs two tasks: a 250
 * ms poll that moves the seek bar and time label, and a hide task that removes the controls 3.5 s
 * after the last interaction while playing. The isTracking flag, set while the user drags the seek
 * bar, keeps the poll from moving the thumb under the finger. onPause pauses playback and cancels
 * both tasks, and onDestroy clears the handler and stops playback.
 */
package com.calvofen.app.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvofen.app.R;
import com.calvofen.app.utils.MediaDownloader;

import java.io.File;
import java.util.Locale;

public class VideoPlayerActivity extends AppCompatActivity {

    private VideoView videoView;
    private View layoutLoading, layoutControls;
    private TextView tvLoadingStatus, tvCurrentTime, tvTotalTime;
    private SeekBar seekBar;
    private ImageView ivPlayPause, ivCenterPlayPause, ivClose;
    
    /**
     * Main-looper handler shared by the progress poll and the hide timer, so both run on the UI
     * thread and each can be cancelled with removeCallbacks.
     */
    private Handler updateHandler = new Handler(Looper.getMainLooper());
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch; while set, the poll leaves the
     * seek bar and label alone.
     */
    private boolean isTracking = false;
    private final int HIDE_DELAY_MS = 3500;

    /**
     * Reposts itself every 250 ms whether or not the video is playing, so it runs until onPause or
     * onDestroy removes it. The bar's max is the duration in ms, so the position can be written
     * straight into the progress.
     */
    private final Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView != null && videoView.isPlaying() && !isTracking) {
                int current = videoView.getCurrentPosition();
                seekBar.setProgress(current);
                tvCurrentTime.setText(formatTime(current));
            }
            updateHandler.postDelayed(this, 250);
        }
    };

    /**
     * Kept as one field instance so removeCallbacks can cancel exactly this pending hide.
     */
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        initViews();
        setupClickListeners();
        setupSeekBar();

        String videoUrl = getIntent().getStringExtra("video_url");
        String messageId = getIntent().getStringExtra("message_id");

        if (videoUrl == null) {
            Toast.makeText(this, "Video URL is missing", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Vault check
        File vaultDir = new File(getFilesDir(), "media_vault");
        // The message id names the cached file when present, otherwise the URL's hashCode does, so
        // reopening the same URL finds the same file; for example, message id "m1" gives "m1.mp4",
        // and a negative hash gives a name with a leading minus.
        String filename = (messageId != null ? messageId : String.valueOf(videoUrl.hashCode())) + ".mp4";
        File vaultFile = new File(vaultDir, filename);

        if (vaultFile.exists()) {
            playVideo(vaultFile.getAbsolutePath());
        } else {
            downloadAndPlay(videoUrl, filename);
        }
    }

    private void initViews() {
        videoView = findViewById(R.id.videoView);
        layoutLoading = findViewById(R.id.layoutLoading);
        tvLoadingStatus = findViewById(R.id.tvLoadingStatus);
        layoutControls = findViewById(R.id.layoutControls);
        seekBar = findViewById(R.id.seekBar);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        ivPlayPause = findViewById(R.id.ivPlayPause);
        ivCenterPlayPause = findViewById(R.id.ivCenterPlayPause);
        ivClose = findViewById(R.id.ivClose);
    }

    private void setupClickListeners() {
        ivClose.setOnClickListener(v -> finish());

        // One listener serves the bottom and centre buttons; the timer reset after the toggle
        // schedules a hide when playback starts and cancels it when pausing, so paused controls
        // stay up.
        View.OnClickListener playToggle = v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
                updatePlayPauseUI(false);
            } else {
                videoView.start();
                updatePlayPauseUI(true);
            }
            resetControlsTimer();
        };

        ivPlayPause.setOnClickListener(playToggle);
        ivCenterPlayPause.setOnClickListener(playToggle);

        // A tap on the video flips the overlay; showing it goes through showControls, which also
        // restarts the hide timer.
        videoView.setOnClickListener(v -> {
            if (layoutControls.getVisibility() == View.VISIBLE) {
                hideControls();
            } else {
                showControls();
            }
        });
    }

    private void setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label here, because the poll sets the label itself when it
                // moves the bar.
                if (fromUser) {
                    tvCurrentTime.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTracking = true;
                // The pending hide is cancelled so the controls cannot disappear mid-drag.
                updateHandler.removeCallbacks(hideControlsRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTracking = false;
                // The seek happens only on release, in ms, since the bar's range equals the
                // duration.
                videoView.seekTo(seekBar.getProgress());
                resetControlsTimer();
            }
        });
    }

    private void downloadAndPlay(String url, String filename) {
        layoutLoading.setVisibility(View.VISIBLE);
        tvLoadingStatus.setText("Downloading video...");
        
        // Both callbacks switch to the UI thread with runOnUiThread before touching views, so this
        // works whichever thread the downloader calls back on.
        MediaDownloader.downloadToVault(this, url, filename, new MediaDownloader.DownloadCallback() {
            @Override
            public void onSuccess(File vaultFile) {
                runOnUiThread(() -> playVideo(vaultFile.getAbsolutePath()));
            }

            @Override
            public void onFailure(Exception e) {
                runOnUiThread(() -> {
                    layoutLoading.setVisibility(View.GONE);
                    Toast.makeText(VideoPlayerActivity.this, "Failed to download video: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        });
    }

    private void playVideo(String path) {
        layoutLoading.setVisibility(View.GONE);
        videoView.setVideoPath(path);
        
        // Duration is only known after preparation, so the bar's max, total time, autoplay and the
        // progress poll all start here.
        videoView.setOnPreparedListener(mp -> {
            layoutLoading.setVisibility(View.GONE);
            seekBar.setMax(videoView.getDuration());
            tvTotalTime.setText(formatTime(videoView.getDuration()));
            videoView.start();
            updatePlayPauseUI(true);
            showControls();
            updateHandler.post(updateProgressRunnable);
        });

        // Sets the bar and label to the full duration, because the poll stops updating once
        // isPlaying turns false and could leave them a little short of the end.
        videoView.setOnCompletionListener(mp -> {
            updatePlayPauseUI(false);
            seekBar.setProgress(videoView.getDuration());
            tvCurrentTime.setText(formatTime(videoView.getDuration()));
            showControls();
        });

        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener; the activity stays open.
        videoView.setOnErrorListener((mp, what, extra) -> {
            layoutLoading.setVisibility(View.GONE);
            Toast.makeText(this, "Error playing video", Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    /**
     * While playing, the centre button is hidden; while paused, both buttons show the play icon.
     */
    private void updatePlayPauseUI(boolean isPlaying) {
        if (isPlaying) {
            ivPlayPause.setImageResource(android.R.drawable.ic_media_pause);
            ivCenterPlayPause.setVisibility(View.GONE);
        } else {
            ivPlayPause.setImageResource(android.R.drawable.ic_media_play);
            ivCenterPlayPause.setImageResource(android.R.drawable.ic_media_play);
            ivCenterPlayPause.setVisibility(View.VISIBLE);
        }
    }

    private void showControls() {
        layoutControls.setVisibility(View.VISIBLE);
        if (!videoView.isPlaying()) {
            ivCenterPlayPause.setVisibility(View.VISIBLE);
        }
        resetControlsTimer();
    }

    private void hideControls() {
        layoutControls.setVisibility(View.GONE);
        ivCenterPlayPause.setVisibility(View.GONE);
    }

    /**
     * Cancels any pending hide first so repeated calls never stack, then reschedules only while
     * playing.
     */
    private void resetControlsTimer() {
        updateHandler.removeCallbacks(hideControlsRunnable);
        if (videoView.isPlaying()) {
            updateHandler.postDelayed(hideControlsRunnable, HIDE_DELAY_MS);
        }
    }

    /**
     * Integer division splits the value, e.g. 3,725,000 ms is 3725 s, giving 1 h 2 min 5 s and
     * "1:02:05"; 65,000 ms has no hours and gives "1:05".
     */
    private String formatTime(int millis) {
        int seconds = (millis / 1000) % 60;
        int minutes = (millis / (1000 * 60)) % 60;
        int hours = (millis / (1000 * 60 * 60)) % 24;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here and updating the icons means the user returns to a paused player with the
        // centre play button ready.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            updatePlayPauseUI(false);
        }
        updateHandler.removeCallbacks(updateProgressRunnable);
        updateHandler.removeCallbacks(hideControlsRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The poll restarts only when the loading overlay is not on screen; during a download it
        // waits for onPrepared.
        if (videoView != null && !layoutLoading.isShown()) {
            updateHandler.post(updateProgressRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler.
        updateHandler.removeCallbacksAndMessages(null);
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}

/*
 * Tests VideoPlayerActivity, which keeps videos in the app's media_vault folder as
 * <message_id>.mp4. A video already in the vault plays from there without using the URL. Otherwise
 * the URL is downloaded into that file first, then played. A missing URL or a failed download
 * shows a toast and finishes the screen. A download cut off partway leaves no vault file. The
 * controls hide after a few seconds of playback but stay while paused.
 */
package com.calvofen.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private File vault;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The vault folder that both the tests and the activity use.
        vault = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media_vault");
    }

    // A vault video plays at once; play/pause, seek and the controls' auto-hide work.
    @Test
    public void vaultVideoPlaysPausesAndSeeks() throws Exception {
        vault.mkdirs();
        File kept = new File(vault, "m1.mp4");
        Files.write(kept.toPath(), new byte[] {1, 2, 3});
        // The URL's port is not expected to answer; the assert below shows the kept vault file is
        // played instead.
        VideoPlayerActivity activity = start("http://127.0.0.1:9/none.mp4", "m1");
        VideoView videoView = activity.findViewById(R.id.videoView);
        ShadowVideoView video = shadowOf(videoView);
        assertEquals(kept.getAbsolutePath(), video.getVideoPath());

        // A 65000 ms duration is 65 seconds, shown as 1 minute 5 seconds, "1:05".
        video.setDuration(65000);
        // The prepared callback is invoked by hand with a null player, since nothing prepares the
        // video here.
        video.getOnPreparedListener().onPrepared(null);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        ImageView playPause = activity.findViewById(R.id.ivPlayPause);
        assertEquals("1:05", ((TextView) activity.findViewById(R.id.tvTotalTime)).getText().toString());
        assertTrue(videoView.isPlaying());
        View controls = activity.findViewById(R.id.layoutControls);
        // After 4 seconds of playback the controls are hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, controls.getVisibility());

        // Tapping the video brings the controls back so the play/pause button can be clicked.
        videoView.performClick();
        playPause.performClick();
        assertFalse(videoView.isPlaying());
        // Pausing swaps the button to the platform play icon.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("paused controls stay", View.VISIBLE, controls.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivCenterPlayPause).getVisibility());

        // Drives the seek bar's listener as a drag would: start tracking, set the progress, stop
        // tracking, which seeks to 30000 ms.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(30000);
        drag.onStopTrackingTouch(seekBar);
        assertEquals(30000, videoView.getCurrentPosition());

        playPause.performClick();
        assertTrue(videoView.isPlaying());
        // Once playing resumes, 4 idle seconds hide the controls again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("playing controls hide", View.GONE, controls.getVisibility());
    }

    @Test
    public void videoNotInVaultIsDownloadedFirst() throws Exception {
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // 300000 bytes from a fixed seed give known content to compare byte for byte after
        // download.
        byte[] bytes = new byte[300000];
        new Random(1).nextBytes(bytes);
        Files.write(source.toPath(), bytes);
        // The file is uploaded to Firebase Storage so its download URL can serve it.
        StorageReference ref = FirebaseStorage.getInstance().getReference().child("videos/clip.mp4");
        UploadTask upload = ref.putFile(Uri.fromFile(source));
        TestSupport.waitFor("the upload", upload::isComplete);

        VideoPlayerActivity activity = start(ref.getDownloadUrl().getResult().toString(), "m2");
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        // The download runs asynchronously; the video path is set only when it finishes.
        TestSupport.waitFor("the download", () -> video.getVideoPath() != null);
        File downloaded = new File(vault, "m2.mp4");
        assertEquals(downloaded.getAbsolutePath(), video.getVideoPath());
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void missingUrlOrFailedDownloadClosesWithMessage() throws Exception {
        // A null URL fails straight away, with no download attempt.
        VideoPlayerActivity missing = start(null, "m3");
        assertEquals("Video URL is missing", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());

        // Nothing is expected to listen on port 1, so the download fails and the toast gives the
        // prefix plus the error.
        VideoPlayerActivity failed = start("http://127.0.0.1:1/none.mp4", "m4");
        TestSupport.waitFor("the failed download", failed::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to download video: "));

        // a download cut off partway leaves no file in the vault to pass for the video
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends a 200 status with length 0, which for HttpServer means a chunked body of unknown
        // length. It writes 1000 bytes, then throws to abort the response partway.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            throw new IOException("cut off");
        });
        server.start();
        try {
            // Port 0 let the server pick a free port, which is read back to build the URL.
            VideoPlayerActivity cut = start("http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4", "m5");
            TestSupport.waitFor("the cut-off download", cut::isFinishing);
            assertFalse(new File(vault, "m5.mp4").exists());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Starts the player with the video URL and message id extras; the id names the vault file.
     */
    private static VideoPlayerActivity start(String url, String messageId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("video_url", url).putExtra("message_id", messageId);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }
}

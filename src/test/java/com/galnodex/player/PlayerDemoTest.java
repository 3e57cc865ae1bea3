/*
 * Plays a network video in the player demo using Robolectric's media shadows, and checks the
 * cover, the control bar, pause and resume, a seek and the end of playback. The shadows are primed
 * for the URL before the activity is built, so the player finds a 640x360 clip without fetching
 * anything. The test advances the main looper by hand to reach the end of the clip.
 */
package com.galnodex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnodex.MediaSync.AppRun;
import com.galnodex.MediaSync.HostMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlayerDemoTest {
    static final String URL = "https://stream7.iqilu.com/10339/upload_transcode/202002/18/20200218114723HDu3hhxqIT.mp4";

    @Test
    public void theDemoPlaysPausesAndSeeks() throws Exception {
        // the media decoder knows the stream: 10 s, 640x360
        DataSource stream = DataSource.toDataSource(URL, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(stream, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(stream, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(stream, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        // MediaInfo(10000, 0) gives a 10000 ms duration, which the total time shows as 00:10, and
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 0));

        MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaPlayerView player = demo.findViewById(R.id.player_main);
        MediaPlayerSurfaceView video = player.GetVideoView();
        View cover = player.findViewById(R.id.img_cover);
        View slider = player.findViewById(R.id.sliderview_main);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The surface is handed over only after IsFinish reads false; the test then waits for
        // playback and the visible control bar.
        AppRun.WaitFor("the player waiting for its surface", 5000, () -> !video.IsFinish());
        HostMediaStore.ShowSurface(video);
        AppRun.WaitFor("the video playing", 5000, () -> video.IsPlaying() && slider.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals("00:10", ((TextView) slider.findViewById(R.id.tv_totaltime)).getText().toString());

        // The play-state view toggles: one tap pauses, the next resumes, and each state is checked
        // at once without waiting.
        AppRun.Click(slider.findViewById(R.id.img_playstatus));
        assertFalse(video.IsPlaying());
        AppRun.Click(slider.findViewById(R.id.img_playstatus));
        assertTrue(video.IsPlaying());

        SeekBar bar = slider.findViewById(R.id.seekbar);
        // The bar's own listener is driven in the order a drag produces: start, user progress,
        // stop. The 6000 is in ms, since the position must then reach 6000 and the play time read
        // 00:06.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 6000, true);
        drag.onStopTrackingTouch(bar);
        AppRun.WaitFor("the new position", 2000, () -> video.GetCurPosition() >= 6000);
        assertEquals("00:06", ((TextView) slider.findViewById(R.id.tv_playtime)).getText().toString());

        // Advancing the main looper 5 s from 6 s into the 10 s clip passes its end. After that,
        // the bar must be back at 0, playback stopped and the time at 00:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppRun.WaitFor("the end", 5000, () -> bar.getProgress() == 0 && !video.IsPlaying());
        assertEquals("00:00", ((TextView) slider.findViewById(R.id.tv_playtime)).getText().toString());
    }
}

/*
 * Shows the player view from the layout, sets its cover image and starts streaming a fixed remote
 * video when the activity is created.
 */
package com.galnodex.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    MediaPlayerView mMediaPlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mMediaPlayerView = (MediaPlayerView) findViewById(R.id.player_main);
        mMediaPlayerView.GetCoverImageView().setImageResource(R.drawable.ic_launcher_background);
        mMediaPlayerView.Play("https://stream7.iqilu.com/10339/upload_transcode/202002/18/20200218114723HDu3hhxqIT.mp4");
    }

    /**
     * Waits 20 seconds on a worker thread, then on the UI thread changes the player's background
     * color and shrinks its video surface to 100 by 100 pixels.
     */
    void ResizeView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(20000);
                    // Views may only be changed on the UI thread, hence the hop back through
                    // runOnUiThread.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMediaPlayerView.setBackgroundColor(Color.parseColor("#ff00ff"));
                            MediaPlayerSurfaceView mediaPlayerSurfaceView = mMediaPlayerView.GetVideoView();
                            // The existing params object is edited and then assigned again so that
                            // setLayoutParams triggers a new layout.
                            ViewGroup.LayoutParams layoutParams = mediaPlayerSurfaceView.getLayoutParams();
                            layoutParams.width = 100;
                            layoutParams.height = 100;
                            mediaPlayerSurfaceView.setLayoutParams(layoutParams);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}

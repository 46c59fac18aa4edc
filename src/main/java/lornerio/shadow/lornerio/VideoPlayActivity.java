/*
 * Makes a VideoView in code the whole content, attaches playback controls and starts playing the
 * file path from the URI_VIDEO extra at once; no layout resource or other state is involved.
 */
package lornerio.shadow.lornerio;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the video file whose path comes in the extra URI_VIDEO.
 */
public class VideoPlayActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("URI_VIDEO"));
        videoView.start();
    }
}

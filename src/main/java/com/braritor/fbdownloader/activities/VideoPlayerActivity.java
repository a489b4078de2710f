/*
 * Builds a full-screen video view in code, adds playback controls and starts playing the given
 * file as soon as the activity is created.
 */
package com.braritor.fbdownloader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video file whose absolute path comes in the extra "videofilename".
 */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        // Attached before playback starts, so the user can pause and seek from the first frame.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("videofilename"));
        videoView.start();
    }
}

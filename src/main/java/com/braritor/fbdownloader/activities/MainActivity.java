package com.braritor.fbdownloader.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.braritor.fbdownloader.R;

/**
 * The launcher: the downloading screen above the list of downloaded videos.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}

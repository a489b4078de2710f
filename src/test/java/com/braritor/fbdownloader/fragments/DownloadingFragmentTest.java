/*
 * Sends progress broadcasts to the downloading screen's receiver and checks the views it redraws:
 * each video gives a text then a bar, 100 reads as done, and a stop drops the video.
 */
package com.braritor.fbdownloader.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braritor.fbdownloader.R;
import com.braritor.fbdownloader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadingFragmentTest {

    /** Sends a report as DownloaderService does: to the receiver class that the manifest names. */
    static void report(MainActivity activity, String video, int progress, boolean doStop) {
        activity.sendBroadcast(new Intent(activity, DownloadingFragment.CustomBroadcastReceiver.class)
                .putExtra("progress", "" + progress).putExtra("video", video).putExtra("doStop", doStop));
        // Delivery is queued on the main looper; idling it runs onReceive and the redraw before
        // the assertions read the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsShowOnTheDownloadingScreen() {
        // progressByVideo is static and outlives each test, so leftover entries would add rows and
        // shift every child index below.
        DownloadingFragment.progressByVideo.clear();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup screen = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_downloading).getView();

        report(activity, "v1", 40, false);
        report(activity, "v2", 10, false);
        assertEquals("v1 40%", ((TextView) screen.getChildAt(0)).getText().toString());
        assertEquals(40, ((ProgressBar) screen.getChildAt(1)).getProgress());
        // Each video takes two children, text then bar, so v2's text sits at index 2.
        assertEquals("v2 10%", ((TextView) screen.getChildAt(2)).getText().toString());

        report(activity, "v1", 100, false);
        assertEquals("v1 done", ((TextView) screen.getChildAt(0)).getText().toString());

        report(activity, "v1", 0, true);
        // After v1's stop only v2's text and bar remain, moved up to indexes 0 and 1.
        assertEquals(2, screen.getChildCount());
        assertEquals("v2 10%", ((TextView) screen.getChildAt(0)).getText().toString());
    }
}

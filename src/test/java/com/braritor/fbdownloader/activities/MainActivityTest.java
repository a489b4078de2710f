/*
 * Checks under Robolectric that launching the main activity inflates both screens, the downloading
 * fragment and the video-list fragment, found by their container ids, along with the list's
 * recycler view and the refresh button.
 */
package com.braritor.fbdownloader.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.braritor.fbdownloader.R;
import com.braritor.fbdownloader.fragments.DownloadingFragment;
import com.braritor.fbdownloader.fragments.VideoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheDownloadingScreenAndTheVideoList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_downloading) instanceof DownloadingFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_video) instanceof VideoFragment);
        assertNotNull(activity.findViewById(R.id.recycler_view));
        // isShown is true only when the button and every ancestor are visible, so a hidden
        // enclosing layout would also fail this check.
        assertTrue(activity.findViewById(R.id.imgRefresh).isShown());
    }
}

/*
 * Checks the video list read from the FacebookDownloader folder on external storage: files come
 * newest first by modification time, the refresh button rereads the folder, row 0 carries an ad
 * view that hides once its load fails, and tapping a row opens the player on that file's absolute
 * path.
 */
package com.braritor.fbdownloader.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.braritor.fbdownloader.R;
import com.braritor.fbdownloader.activities.MainActivity;
import com.braritor.fbdownloader.activities.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {

    /**
     * Creates an empty file in the download folder, making the folder if needed; only its
     * modification time matters to the ordering.
     */
    static File addVideo(String name, long modified) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "FacebookDownloader/" + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    static RecyclerView list(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Tall enough to lay out every row.
        list.measure(0, 0);
        // A RecyclerView creates view holders only during layout, so without this
        // findViewHolderForAdapterPosition returns null.
        list.layout(0, 0, 480, 2000);
        return list;
    }

    static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void listsFilesNewestFirstWithAnAdSlotOnRowZero() throws Exception {
        // Neither creation order (old, new, mid) nor alphabetical order (mid, new, old) matches
        // the expected new, mid, old, so only sorting by modification time passes.
        addVideo("old.mp4", 1000000000000L);
        addVideo("new.mp4", 1600000000000L);
        addVideo("mid.mp4", 1300000000000L);
        RecyclerView list = list(Robolectric.setupActivity(MainActivity.class));

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("new.mp4", ((TextView) row(list, 0, R.id.text_video_name)).getText().toString());
        assertEquals("mid.mp4", ((TextView) row(list, 1, R.id.text_video_name)).getText().toString());
        assertEquals("old.mp4", ((TextView) row(list, 2, R.id.text_video_name)).getText().toString());

        // Row 0 holds an ad slot until the load fails; row 1 has none.
        VideoFragment.CustomViewHolder holder = (VideoFragment.CustomViewHolder) list.findViewHolderForAdapterPosition(0);
        // Binding again starts a fresh ad load whose failure callback waits on the main looper, so
        // the ad view is still visible here.
        list.getAdapter().onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.adView.getVisibility());
        // Running the queued callback delivers the failure, which must hide the ad view.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, holder.adView.getVisibility());
        assertEquals(View.GONE, row(list, 1, R.id.adView).getVisibility());
    }

    @Test
    public void refreshRereadsTheFolder() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = list(activity);
        // The list starts empty, so the file added next appears only if the refresh click rereads
        // the folder.
        assertEquals(0, list.getAdapter().getItemCount());

        addVideo("late.mp4", 1600000000000L);
        activity.findViewById(R.id.imgRefresh).performClick();
        // Laid out again so the new row gets a view holder.
        list = list(activity);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("late.mp4", ((TextView) row(list, 0, R.id.text_video_name)).getText().toString());
    }

    @Test
    public void tappingARowPlaysItsFile() throws Exception {
        File video = addVideo("play.mp4", 1600000000000L);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Robolectric records the activity the click starts instead of launching it.
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), intent.getStringExtra("videofilename"));

        // Built from the very intent the list sent, so this covers the hand-off from tap to
        // playback.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        ViewGroup content = player.findViewById(android.R.id.content);
        // The player's content view is the VideoView itself, the content frame's only child.
        ShadowVideoView videoView = shadowOf((VideoView) content.getChildAt(0));
        assertEquals(video.getAbsolutePath(), videoView.getVideoPath());
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
    }
}

/*
 * Runs DownloaderService against a local HTTP server with a fixed 3000-byte body, holding
 * AsyncTask work on a paused executor so each test chooses when the download runs. The tests check
 * the written file, resuming by range, progress broadcasts, notification 100, toasts, the
 * DownloadModel queue, stopping, and that an id escaping the folder writes nothing.
 */
package com.braritor.fbdownloader.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.braritor.fbdownloader.fragments.DownloadingFragment;
import com.braritor.fbdownloader.utils.Ad;
import com.braritor.fbdownloader.utils.DownloadModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {
    /**
     * Filled in setUp with the pattern (byte) i, so a wrong offset or a lost chunk changes the
     * compared bytes.
     */
    static final byte[] VIDEO = new byte[3000];

    HttpServer server;
    String link;
    /**
     * Range header of each request in arrival order, null when absent; shows whether and how the
     * service resumed.
     */
    final List<String> ranges = new ArrayList<>();
    /**
     * AsyncTask work waits here until runAll, so assertions can run while a download is pending.
     */
    final PausedExecutorService executor = new PausedExecutorService();
    ServiceController<DownloaderService> service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < VIDEO.length; i++) VIDEO[i] = (byte) i;
        // Port 0 lets the system pick a free port, read back below to build the link.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Keeps only the digits, so "bytes=1200-" gives 1200; only an open-ended "from-" range
            // is understood.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // No Range gives the whole body with 200; a range gives the rest from that offset with
            // 206.
            exchange.sendResponseHeaders(range == null ? 200 : 206, VIDEO.length - from);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(VIDEO, from, VIDEO.length - from);
            }
        });
        server.start();
        link = "http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4";
        // Set before any start so the service's AsyncTasks queue on the paused executor instead of
        // running.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // These are static and outlive a test, so each is reset before a fresh service is created.
        DownloaderService.downloadLink = null;
        DownloaderService.videoId = null;
        DownloadModel.downloadList.clear();
        Ad.interstitialAd = null;
        service = Robolectric.buildService(DownloaderService.class).create();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    void start(Intent intent) {
        // Passes flags 0 and start id 1 to onStartCommand.
        service.withIntent(intent).startCommand(0, 1);
    }

    void start(String link, String id) {
        start(new Intent().putExtra("link", link).putExtra("id", id));
    }

    /**
     * Runs the queued download on this thread, then idles the main looper so the toasts,
     * notification and next start it posts happen before asserting.
     */
    void finishDownload() {
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File video(String id) {
        return new File(Environment.getExternalStorageDirectory(), "FacebookDownloader/" + id + ".mp4");
    }

    static Notification notification100() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with id 100 is posted, which the error and stop tests rely on.
        return shadowOf(manager).getNotification(100);
    }

    @Test
    public void downloadWritesTheServedBytesAndReportsProgress() throws Exception {
        start(link, "v1");
        assertTrue(ShadowToast.showedToast("Downloading Started"));
        assertNotNull(Ad.interstitialAd);
        assertNotNull(notification100());
        finishDownload();

        assertArrayEquals(VIDEO, Files.readAllBytes(video("v1").toPath()));
        assertEquals("Download completed", notification100().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ShadowToast.showedToast("Video downloaded"));
        List<String> progress = new ArrayList<>();
        for (Intent i : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertEquals(DownloadingFragment.CustomBroadcastReceiver.class.getName(), i.getComponent().getClassName());
            assertEquals("v1", i.getStringExtra("video"));
            progress.add(i.getStringExtra("progress"));
        }
        // More than two reports means progress came in steps, not just a start and an end; the
        // last must be 100.
        assertTrue(progress.size() > 2);
        assertEquals("100", progress.get(progress.size() - 1));
    }

    @Test
    public void failedDownloadReportsAnError() {
        start(link, "v4");
        // Stopping the server after the start but before the paused task runs makes the connection
        // fail.
        server.stop(0);
        finishDownload();

        assertTrue(ShadowToast.showedToast("Error while downloading"));
        assertFalse(ShadowToast.showedToast("Video downloaded"));
        assertNull(notification100());
    }

    @Test
    public void resumeAsksForTheRestAndAppendsIt() throws Exception {
        // A partial file of 1200 bytes must lead the service to ask only for the rest and append
        // it.
        video("v2").getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video("v2"))) {
            out.write(VIDEO, 0, 1200);
        }
        start(link, "v2");
        finishDownload();

        // Exactly one request, carrying the resume range, shows the whole file was not fetched
        // again.
        assertEquals(Arrays.asList("bytes=1200-"), ranges);
        assertArrayEquals(VIDEO, Files.readAllBytes(video("v2").toPath()));
    }

    @Test
    public void startsWhileBusyAreQueuedOnceAndTheFirstStartsNext() {
        start(link, "a");
        start(link, "a");
        start(link + "?b", "b");
        start(link + "?b", "b");
        // Four starts leave two entries, one per distinct link and id, oldest first.
        assertEquals(Arrays.asList(link + ",a", link + "?b,b"), DownloadModel.downloadList);

        finishDownload();

        // The finished download leaves the queue; the one behind it starts.
        assertEquals(Arrays.asList(link + "?b,b"), DownloadModel.downloadList);
        // Robolectric records the service's start of the next entry instead of running it, so the
        // test delivers it by hand.
        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(link + "?b", next.getStringExtra("link"));
        assertEquals("b", next.getStringExtra("id"));
        start(next);
        // Starting the queued download takes it off the list.
        assertTrue(DownloadModel.downloadList.isEmpty());
    }

    @Test
    public void stopCancelsTheRunningDownload() {
        start(link, "v3");
        start(link, "v3");
        start(link + "?q", "q");
        // A start carrying only doStop stops the running download.
        start(new Intent().putExtra("doStop", true));
        finishDownload();

        // The stopped video's queued entry goes; the other one stays.
        assertEquals(Arrays.asList(link + "?q,q"), DownloadModel.downloadList);
        assertNull(notification100());
        // The stopped video's partly written file is not kept.
        assertFalse(video("v3").exists());
        Intent last = null;
        for (Intent i : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) last = i;
        // The last broadcast is the stop report that DownloadingFragment's receiver uses to drop
        // the video's row.
        assertTrue(last.getBooleanExtra("doStop", false));
        assertNull(DownloaderService.videoId);

        // With nothing running, a second stop only shows a toast.
        start(new Intent().putExtra("doStop", true));
        assertTrue(ShadowToast.showedToast("No Video is downloading"));
    }

    @Test
    public void idLeavingTheDownloadFolderWritesNothing() {
        // The ".." would resolve outside the folder; no file there and no request at all means the
        // id is rejected before connecting.
        start(link, "../x");
        finishDownload();

        assertFalse(new File(Environment.getExternalStorageDirectory(), "x.mp4").exists());
        assertTrue(ranges.isEmpty());
    }
}

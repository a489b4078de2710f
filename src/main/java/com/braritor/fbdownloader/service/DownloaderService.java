/*
 * Downloads one video at a time from a link into an .mp4 file named by the video id, in a folder
 * on external storage. Progress is shown in notification 100 and broadcast as a percentage to
 * DownloadingFragment.CustomBroadcastReceiver. The static downloadLink and videoId are non-null
 * while a download runs. onStartCommand uses them to decide whether to start a task, stop the
 * current one, or queue a "link,id" entry in DownloadModel.downloadList. When the task ends,
 * whether finished, failed or cancelled, it clears both fields, removes its queue entry and, if
 * entries remain, restarts the service with the first one. The task's steps run in order:
 * onPreExecute builds the notification, downloadFile runs in the background, updateProgress
 * reports each chunk, and then either showResult or onCancelled runs.
 */
package com.braritor.fbdownloader.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.braritor.fbdownloader.fragments.DownloadingFragment;
import com.braritor.fbdownloader.utils.Ad;
import com.braritor.fbdownloader.utils.DownloadModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloaderService extends Service {
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    DownloadTask downloadTask;
    Handler handler;
    /**
     * Static, so they outlive a single task; together they mark which download is running.
     */
    static String downloadLink;
    static String videoId;
    /**
     * Holds the existing file's size, which is used as the start of the resume range.
     */
    long downloadedBytes;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started; binding to it throws.
        throw new UnsupportedOperationException("Not yet Implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        handler = new Handler();

        // With START_STICKY the system may restart the service with a null intent, and that case
        // does nothing.
        if (intent != null) {
            String link = intent.getStringExtra("link");
            String id = intent.getStringExtra("id");
            boolean doStop = intent.getBooleanExtra("doStop", false);
            // A stop request applies only while a download is marked as running; a start request
            // runs at once only when nothing is marked.
            if (doStop && (downloadLink != null || videoId != null)) {
                //Clear the current running operation
                Intent i = new Intent(getApplicationContext(), DownloadingFragment.CustomBroadcastReceiver.class);
                i.putExtra("progress", "" + 0);//dummy
                i.putExtra("video", videoId);
                i.putExtra("doStop", true);
                sendBroadcast(i);
                // The notification is removed first; cancel(true) then leads to onCancelled
                // instead of showResult.
                downloadTask.cancelNotification();
                downloadTask.cancel(true);

            } else if (!doStop && (downloadLink == null || videoId == null)) {
                // The statics are set before execute, so onPreExecute and later requests see this
                // download as running.
                downloadLink = link;
                videoId = id;
                downloadTask = new DownloadTask();
                downloadTask.execute(new String[]{downloadLink});

                Ad.showInterstitial(getBaseContext());

            } else if (doStop) {
                // A stop request with nothing running only shows a message.
                Toast.makeText(DownloaderService.this, "No Video is downloading", Toast.LENGTH_SHORT).show();
            } else {
                // A download is already running: queue this one unless it is already queued
                boolean alreadyPresent = false;
                for (String s : DownloadModel.downloadList) {
                    // An entry counts as queued if its link or its id is the same.
                    if (s.startsWith(link + ",") || s.endsWith("," + id)) {
                        alreadyPresent = true;
                    }
                }
                if (!alreadyPresent)
                    DownloadModel.downloadList.add(link + "," + id);


            }
        }
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**
     * The parameters are String[] with the link first, progress is Integer[] percentages, and the
     * result is null, or "failed" when the download failed.
     */
    public class DownloadTask extends AsyncTask {
        private AsyncTask<String, Integer, String> updateTask = null;

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because execute received a String[] as the whole varargs array.
            return downloadFile((String[]) objects);

        }

        protected String downloadFile(String... link) {
            try {
                OutputStream output;
                // The folder is created with mkdir, so its parent must already exist.
                String path = Environment.getExternalStorageDirectory() + File.separator + "FacebookDownloader" + File.separator;
                File directory = new File(path);
                if (!directory.exists())
                    directory.mkdir();

                File pathfile = new File(path, "/" + videoId + ".mp4");
                // An id that resolves outside the folder, such as one containing "../", returns
                // null without downloading.
                if (!pathfile.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                    return null;
                }

                // After createNewFile the file exists, so the resume branch below is the one
                // normally taken.
                pathfile.createNewFile();

                URL url = new URL(link[0]);
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                if (pathfile.exists()) {
                    downloadedBytes = pathfile.length();

                    // Asks only for the missing bytes; for example, a 5000-byte partial file sends
                    // "bytes=5000-", and the output appends to it. A new empty file sends
                    // "bytes=0-".
                    connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                    output = new BufferedOutputStream(new FileOutputStream(pathfile, true)); // appends to the existing file
                } else {
                    output = new BufferedOutputStream(new FileOutputStream(pathfile));
                }

                connection.connect();
                // This is the length the server reports for this response, or -1 if unknown.
                int lengthOfFile = connection.getContentLength();

                InputStream input = new BufferedInputStream(connection.getInputStream());

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked once per chunk and ends the loop without writing
                    // that chunk.
                    if (isCancelled()) {
                        return null;
                    }
                    total += count;
                    // publishing the progress
                    int percent = lengthOfFile > 0 ? (int) ((total * 100) / lengthOfFile) : 0;
                    // total counts only this call's bytes, and the long arithmetic avoids
                    // overflow. For example, 512000 bytes of 1024000 gives 50. An unknown length
                    // always reports 0.
                    publishProgress(new Integer[]{percent});

                    output.write(data, 0, count);
                    // Each 1 KB chunk is followed by at least 50 ms of sleep, so the loop reads at
                    // most about 20 KB per second.
                    Thread.sleep(50);
                }
                output.flush();
                output.close();
                input.close();
                return null;
            } catch (Exception e) {
                // A failure is printed and ends in the non-null result below, so showResult reports
                // an error.
                e.printStackTrace();
            }
            // Reached only through the catch block.
            return "failed";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Show a progress notification for the download
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creates notification 100 at 0 percent; later updates and completion reuse the same
            // id.
            notificationBuilder = new NotificationCompat.Builder(DownloaderService.this);
            notificationBuilder.setProgress(100, 0, false);
            notificationBuilder.setContentTitle("Facebook Downloader").setContentText("Download in progress").setSmallIcon(android.R.drawable.stat_sys_download);
            notificationManager.notify(100, notificationBuilder.build());

            notificationBuilder.setProgress(100, 0, false);
            notificationManager.notify(100, notificationBuilder.build());

            // The started download is no longer queued
            if (DownloadModel.downloadList.contains(downloadLink + "," + videoId))
                DownloadModel.downloadList.remove(downloadLink + "," + videoId);
            Toast.makeText(DownloaderService.this, "Downloading Started", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // The cast works because publishProgress received an Integer[].
            updateProgress((Integer[]) values);
        }

        protected void updateProgress(Integer... values) {

            if (notificationBuilder != null) {
                // values[0] is the percentage from downloadFile, 0 to 100 when the length is
                // known.
                notificationBuilder.setProgress(100, values[0], false);
            }
            if (notificationManager != null && notificationBuilder != null)
                notificationManager.notify(100, notificationBuilder.build());

            // The receiver matches the update to its row by the "video" id.
            Intent i = new Intent(getApplicationContext(), DownloadingFragment.CustomBroadcastReceiver.class);
            i.putExtra("progress", "" + values[0]);
            i.putExtra("video", videoId);
            sendBroadcast(i);
        }

        @Override
        protected void onPostExecute(Object o) {
            // AsyncTask calls this only when the task was not cancelled.
            showResult((String) o);
        }

        protected void showResult(String s) {
            super.onPostExecute(s);
            // A non-null result means failure; cancelNotification then nulls both fields, which
            // sends control to the error toast below.
            if (s != null)
                cancelNotification();

            // The fields are null only after cancelNotification (after a failure), which is what
            // selects the error message.
            if (notificationBuilder != null && notificationManager != null) {
                // setProgress(0, 0, false) removes the bar; auto-cancel lets a tap dismiss the
                // notification.
                notificationBuilder.setContentText("Download completed");
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setAutoCancel(true);
                notificationManager.notify(100, notificationBuilder.build());

                Toast.makeText(DownloaderService.this, "Video downloaded", Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(DownloaderService.this, "Error while downloading", Toast.LENGTH_SHORT).show();
            }

            //Report progress 100 for this video
            Intent i = new Intent(getApplicationContext(), DownloadingFragment.CustomBroadcastReceiver.class);
            // Sent for success and failure alike, so the receiver sees 100 in both cases.
            i.putExtra("progress", "" + 100);
            i.putExtra("video", videoId);
            sendBroadcast(i);

            //if the download is still in the list of downloads, remove that entry
            boolean alreadyPresent = false;
            int index = 0;
            // Breaking on the first match before removal avoids changing the list while it is
            // being iterated.
            for (String s1 : DownloadModel.downloadList) {
                if (s1.startsWith(downloadLink + ",") || s1.endsWith("," + videoId)) {
                    alreadyPresent = true;
                    break;
                }
                index++;
            }
            if (alreadyPresent) {
                DownloadModel.downloadList.remove(index);
            }

            // The statics are cleared before restarting, so the next onStartCommand takes the
            // start branch instead of queueing.
            videoId = null;
            downloadLink = null;

            // Start the next queued download
            if (DownloadModel.downloadList.size() > 0) {
                // The first queued entry is split back into link and id and sent as a new start
                // request; its onPreExecute then removes it from the queue.
                stopSelf();
                Intent startIntent = new Intent(DownloaderService.this, DownloaderService.class);
                startIntent.putExtra("link", DownloadModel.downloadList.get(0).split(",")[0]);
                startIntent.putExtra("id", DownloadModel.downloadList.get(0).split(",")[1]);
                startService(startIntent);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // After a stop request, cancelNotification has already nulled these, so this cancel is
            // skipped.
            if (notificationBuilder != null && notificationManager != null) {
                notificationManager.cancel(100);
            }

            boolean alreadyPresent = false;
            int index = 0;
            // Removes this download's queue entry, if any, in the same way as showResult.
            for (String s1 : DownloadModel.downloadList) {
                if (s1.startsWith(downloadLink + ",") || s1.endsWith("," + videoId)) {
                    alreadyPresent = true;
                    break;
                }
                index++;
            }
            if (alreadyPresent) {
                DownloadModel.downloadList.remove(index);
            }

            //Report progress 0 and the stop for this video
            Intent i = new Intent(getApplicationContext(), DownloadingFragment.CustomBroadcastReceiver.class);
            i.putExtra("progress", "" + 0);//dummy
            i.putExtra("video", videoId);
            i.putExtra("doStop", true);
            sendBroadcast(i);


            // Cleared after the broadcast, which still needs videoId.
            videoId = null;
            downloadLink = null;

            // As after a normal end, the next queued download is started.
            if (DownloadModel.downloadList.size() > 0) {
                stopSelf();
                Intent startIntent = new Intent(DownloaderService.this, DownloaderService.class);
                startIntent.putExtra("link", DownloadModel.downloadList.get(0).split(",")[0]);
                startIntent.putExtra("id", DownloadModel.downloadList.get(0).split(",")[1]);
                startService(startIntent);
            }
        }

        /**
         * Nulling both fields makes later progress updates skip the notification and marks a
         * failure for showResult.
         */
        public void cancelNotification() {
            if (notificationManager != null) {
                notificationManager.cancel(100);
                notificationManager = null;
                notificationBuilder = null;
            }

        }

    }
}

/*
 * Downloads a file into the public Downloads directory on the IntentService worker thread and
 * reports its progress as notifications. startDownload packs the URL and title into an intent.
 * onHandleIntent accepts only that action and hands off to handleDownload, which creates the
 * directory if needed and runs a FileDownloader with a DownloadNotifier as its listener. Each
 * DownloadNotifier takes its own id from a static counter and turns listener calls into one
 * updating progress notification. The completion or failure notice is posted under that id times
 * 100, so it stays separate from the progress notification.
 */
package com.fenmemex.mobilecore.client;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import com.fenmemex.mobilecore.NotificationUtils;
import com.fenmemex.mobilecore.R;

import java.io.File;

public class DownloadFileService extends IntentService {

    public static final String LOCK_NAME_STATIC = "com.fenmemex.mobilecore.client.downloadfile.static";
    private static final String ACTION_DOWNLOAD = "com.fenmemex.mobilecore.client.action.FOO";
    private static final String EXTRA_URL = "com.fenmemex.mobilecore.client.extra.URL";
    private static final String EXTRA_TITLE = "com.fenmemex.mobilecore.client.extra.TITLE";
    private static final String CHANNEL_DOWNLOAD = "channel_download";
    /**
     * Pre-incremented, so the first download uses 3 for progress and 300 for its result.
     */
    private static int lastNotificationId = 2;

    public DownloadFileService() {
        super("DownloadFileService");
    }

    public static void startDownload(Context context, String url, String title) {
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DOWNLOAD.equals(action)) {
                final String url = intent.getStringExtra(EXTRA_URL);
                final String title = intent.getStringExtra(EXTRA_TITLE);
                handleDownload(url, title);
            }
        }
    }

    private void handleDownload(String url, String title) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists()) dir.mkdirs();
        FileDownloader fe = new FileDownloader(new DownloadNotifier(title), true);
        fe.download(url, dir, this);
    }

    /**
     * Holds one download's notification state; the builder is created in onStart, so
     * onProgressUpdate must come after onStart or builder is still null.
     */
    private class DownloadNotifier implements DownloadFileListener {
        private NotificationCompat.Builder builder;
        private NotificationManager notificationManager;
        private String title;
        private int notificationId;

        DownloadNotifier(String title) {
            this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            this.notificationId = getNewNotificationId();
            this.title = title;
        }

        @Override
        public void onStart(long length) {
            // The bar starts indeterminate with length as its maximum; onProgressUpdate switches
            // it to a determinate bar.
            builder = NotificationUtils.builder(DownloadFileService.this, CHANNEL_DOWNLOAD);
            builder.setOnlyAlertOnce(true)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                    .setProgress((int) length, 0, true);
            notificationManager.notify(notificationId, builder.build());
        }

        @Override
        public void onProgressUpdate(long progress, long total) {
            // Each update re-posts the same id, and setOnlyAlertOnce from onStart keeps these
            // updates from alerting again.
            builder.setProgress((int) total, (int) progress, false);
            notificationManager.notify(notificationId, builder.build());
        }

        @Override
        public void onScanMedia(File file) {
            // The progress notification is removed once the file is handed to the media scanner.
            notificationManager.cancel(notificationId);
            broadcastScanMedia(DownloadFileService.this, file);
        }

        @Override
        public void onCompleted(Uri fileUri, String mimeType) {
            PendingIntent pendingIntent = preparePendingIntent(fileUri, mimeType);
            // onCompleted does not cancel the progress id itself; the result goes under
            // notificationId * 100.
            showCompletedNotification(notificationId, title, pendingIntent, notificationManager);
        }

        @Override
        public void onFailed(String reason) {
            // Cancels the progress notification before posting the failure under the separate id.
            notificationManager.cancel(notificationId);
            showFailedNotification(notificationId, title, reason, notificationManager);
        }
    }

    private void showCompletedNotification(int notificationId, String title, PendingIntent pendingIntent, NotificationManager manager) {
        NotificationCompat.Builder builder = NotificationUtils.builder(this, CHANNEL_DOWNLOAD);
        // Tapping the notice opens the file through the pending intent and dismisses the notice.
        builder.setSmallIcon(R.drawable.ic_check)
                .setContentTitle(title)
                .setContentText(getString(R.string.download_complete))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(notificationId * 100, builder.build());
    }

    private void showFailedNotification(int notificationId, String title, String reason, NotificationManager manager) {
        NotificationCompat.Builder builder = NotificationUtils.builder(this, CHANNEL_DOWNLOAD);
        builder.setSmallIcon(R.drawable.ic_error_outline_white_24dp)
                .setContentTitle(title)
                .setContentText(reason)
                .setAutoCancel(true);
        manager.notify(notificationId * 100, builder.build());
    }

    private PendingIntent preparePendingIntent(Uri fileUri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, mimeType);
        // Lets the app that handles ACTION_VIEW read the file's Uri.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Request code 0 is shared by every download, but PendingIntent matching compares the
        // intent's data and type, so each file gets its own entry; FLAG_UPDATE_CURRENT refreshes a
        // matching one.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called from the DownloadNotifier constructor on the worker thread, where intents are handled
     * one at a time.
     */
    private int getNewNotificationId() {
        return ++lastNotificationId;
    }

    public static Uri broadcastScanMedia(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
        return uri;
    }

}

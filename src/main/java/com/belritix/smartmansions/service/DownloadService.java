/*
 * Handles one download at a time on IntentService's worker thread. onHandleIntent reads the
 * extras, registers for the stop broadcast, copies the URL to the file with download, unpacks it
 * with unzip and reports each stage through the ResultReceiver. The stop flag is written by the
 * broadcast receiver on the main thread and read by the worker loop. An IOException at any step
 * deletes the downloaded file and ends with code 3, and the stop receiver is unregistered in
 * finally.
 */
package com.belritix.smartmansions.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.utils.FileLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a tour archive (extra "fileftpurl", any URL that URLConnection opens: http, ftp, file)
 * to the file "filepath", unzips it into the folder "savepath" and deletes the downloaded file.
 * Results go to the ResultReceiver "receiver": 0 started, 1 progress ("progress" = {downloaded,
 * total}; "process" = a status text while unzipping), 2 done, 3 error. A broadcast with action
 * "stop" cancels the download, which then ends with 3.
 */
public class DownloadService extends IntentService {
    private static final String TAG = "DownloadService";
    private static final int BUFFER_SIZE = 8192;
    /**
     * Reset at the start of each intent, so a stop sent for an earlier download does not cancel
     * the next one.
     */
    private volatile boolean stopped;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLog.d(TAG, "stop received");
            stopped = true;
        }
    };

    public DownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("fileftpurl");
        String filePath = intent.getStringExtra("filepath");
        String savePath = intent.getStringExtra("savepath");
        // Every outcome is sent to this receiver with no null check, so the extra has to be
        // present.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        File downloadFile = new File(filePath);
        stopped = false;
        // Registered per intent and unregistered in finally, so a stop only reaches a download in
        // progress.
        registerReceiver(stopReceiver, new IntentFilter("stop"));
        try {
            receiver.send(0, new Bundle());
            long total = download(url, downloadFile, receiver);
            // A stopped download returns normally with a partial file. Throwing here sends it to
            // the same cleanup and code 3 as a failure.
            if (stopped) {
                throw new IOException("download stopped");
            }
            Bundle unzipping = new Bundle();
            // Both entries are the downloaded byte count, for example {"30000", "30000"}, so the
            // progress reads complete while unzipping.
            unzipping.putStringArray("progress", new String[]{String.valueOf(total), String.valueOf(total)});
            unzipping.putString("process", getString(R.string.download_unzip_status_text));
            receiver.send(1, unzipping);
            unzip(downloadFile, new File(savePath));
            // The archive is deleted only after every entry was written.
            downloadFile.delete();
            receiver.send(2, new Bundle());
        } catch (IOException e) {
            FileLog.d(TAG, "download of " + url + " failed: " + e);
            downloadFile.delete();
            receiver.send(3, new Bundle());
        } finally {
            unregisterReceiver(stopReceiver);
        }
    }

    /**
     * Copies the URL's content to the file, reporting the progress after every block.
     *
     * @return the number of bytes downloaded
     */
    private long download(String url, File file, ResultReceiver receiver) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.connect();
        // getContentLength is an int and is -1 when the length is not known, so the total sent can
        // be -1.
        int total = connection.getContentLength();
        long downloaded = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            // The read comes before the stop check, so after a stop at most one more block of up
            // to 8192 bytes is read and dropped.
            while ((count = in.read(buffer)) != -1 && !stopped) {
                out.write(buffer, 0, count);
                downloaded += count;
                Bundle progress = new Bundle();
                // Values are sent as strings. For a 30000-byte archive, after three full blocks
                // this sends {"24576", "30000"}.
                progress.putStringArray("progress", new String[]{String.valueOf(downloaded), String.valueOf(total)});
                receiver.send(1, progress);
            }
        } finally {
            out.close();
            in.close();
        }
        return downloaded;
    }

    /**
     * Unpacks every entry of the archive under the folder, keeping the entries' paths.
     */
    private void unzip(File archive, File folder) throws IOException {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are used as paths under folder: "room1/a.mp3" lands in
                // folder/room1/a.mp3.
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are created here as well, because a file entry can come before its
                // folder entry or without one.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int count;
                    // zip.read returns -1 at the end of the current entry, not of the archive, so
                    // this copies exactly one entry.
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }
}

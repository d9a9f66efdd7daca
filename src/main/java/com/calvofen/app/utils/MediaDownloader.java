/*
 * Downloads a URL into a media_vault folder in app-private storage on a shared pool of three
 * background threads, and posts the result to the callback on the main thread. A file that already
 * has the given name counts as done without any network access. A partial file is deleted on
 * failure, so that existence check never hands back a truncated download.
 */
package com.calvofen.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaDownloader {
    /**
     * Shared by every call, so at most three downloads run at once and the rest wait in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Both onSuccess and onFailure are posted to the main looper, so callers may touch UI inside
     * them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface DownloadCallback {
        void onSuccess(File file);
        void onFailure(Exception e);
    }

    public static void downloadToVault(Context context, String urlString, String fileName, DownloadCallback callback) {
        executor.execute(() -> {
            try {
                // Ensure vault exists
                File vaultDir = new File(context.getFilesDir(), "media_vault");
                // exists is checked first because mkdirs returns false for a directory that is
                // already there, which would otherwise count as a failure.
                if (!vaultDir.exists()) {
                    if (!vaultDir.mkdirs()) {
                        throw new Exception("Failed to create vault directory");
                    }
                }

                File targetFile = new File(vaultDir, fileName);
                // A file already in the vault is returned as it is, with no size or content check.
                if (targetFile.exists()) {
                    mainHandler.post(() -> callback.onSuccess(targetFile));
                    return;
                }

                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // 15 seconds to connect and 15 seconds of silence between reads; either timeout
                // throws and ends in onFailure.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.connect();

                // getInputStream throws for HTTP error statuses, and the catch below then deletes
                // the target file and rethrows.
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.flush();
                } catch (Exception e) {
                    // A download that fails partway leaves no file to pass for a finished one
                    targetFile.delete();
                    throw e;
                } finally {
                    // Runs on success and on failure alike, after try-with-resources has already
                    // closed both streams.
                    connection.disconnect();
                }

                mainHandler.post(() -> callback.onSuccess(targetFile));
            } catch (Exception e) {
                // Every exception, including the one rethrown above, reaches the callback here.
                mainHandler.post(() -> callback.onFailure(e));
            }
        });
    }
}
